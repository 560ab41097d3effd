/*
 * Chooses once, at construction, which DbLocksService backs every forwarded call: the table-based
 * service, a native service fetched from the application context, or an AutoDbLocksService built
 * from both, depending on DbLockingMechanism.get(). If the native bean cannot be fetched, or
 * selection throws any other exception, the table-based service is used instead. Lombok's
 * @Delegate generates the DbLocksService methods so that they forward to the chosen instance,
 * except for the signatures listed in ExcludedMethods.
 */
package org.talleto.storage.db.locks.service;

import jakarta.annotation.Nonnull;

import java.util.List;

import lombok.experimental.Delegate;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.config.CentralConfigKey;
import org.talleto.descriptor.addon.ha.lock.DbLockingMechanism;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.security.access.AccessService;
import org.talleto.spring.Reloadable;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.jfrog.common.config.diff.DataDiff;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Facade for DbLocksService which decides for running implementation based on the DB type supported mechanism
 * (table based or DB native) and the selected DbLockingMechanism
 *
 * @see DbLockingMechanism
 */
@Slf4j
@Primary
@Service
@Reloadable(beanClass = DbLocksServiceFacade.class, initAfter = AccessService.class, listenOn = CentralConfigKey.none)
public class DbLocksServiceFacade implements DbLocksService {
    /**
     * Assigned only in the constructor, and every generated forwarding method calls through it.
     */
    @Delegate(excludes = ExcludedMethods.class)
    private DbLocksService dbLocksService;

    @Autowired
    public DbLocksServiceFacade(JFrogTableBasedDbLocksService tableBasedDbLocksService) {

        try {
            // A null mechanism would make this switch throw NullPointerException, and the generic
            // catch below would then fall back to the table-based service.
            switch (DbLockingMechanism.get()) {
                case JFROG_TABLE_BASED -> {
                    log.info("Table based DB lock mechanism selected.");
                    dbLocksService = tableBasedDbLocksService;
                }
                case NATIVE -> {
                    dbLocksService = getNativeDbLocksService();
                    log.info("Native DB lock mechanism selected.");
                }
                case AUTO -> {
                    // AUTO looks these beans up in the context at construction time. If a lookup
                    // throws a RuntimeException, the generic catch falls back to the table-based
                    // service.
                    var artifactoryServersCommonService = ContextHelper.get().beanForType(ArtifactoryServersCommonService.class);
                    var centralConfigService = ContextHelper.get().beanForType(CentralConfigService.class);
                    dbLocksService = new AutoDbLocksService(tableBasedDbLocksService, getNativeDbLocksService(),
                            artifactoryServersCommonService, centralConfigService);
                    log.info("Automatic DB lock mechanism selected.");
                }
            }
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException comes only from getNativeDbLocksService, so this branch means
            // NATIVE or AUTO was selected but no native bean could be fetched.
            ArtifactoryDbProperties dbProperties = ArtifactoryHome.get().getDBProperties();
            log.info("No NativeDbLocksService implementation bean exists for DB type: '{}'. Falling back to table based mechanism.", dbProperties.getDbType());
            dbLocksService = tableBasedDbLocksService;
        } catch (Exception e) {
            // Only the exception message is logged here, not the stack trace.
            log.error("Failed to initialize DB locks mechanism due to: {}. Falling back to table based mechanism.", e.getMessage());
            dbLocksService = tableBasedDbLocksService;
        }
    }

    /**
     * Turns any RuntimeException from the bean lookup into a checked ClassNotFoundException, so
     * the constructor can tell an unavailable native bean apart from other failures. The original
     * cause is kept only in the debug log.
     */
    @Nonnull
    private NativeDbLocksService getNativeDbLocksService() throws ClassNotFoundException {
        try {
            return ContextHelper.get().beanForType(NativeDbLocksService.class);
        } catch (RuntimeException e) {
            log.debug("Failed to fetch NativeDbLocksService bean", e);
            throw new ClassNotFoundException();
        }
    }

    private interface ExcludedMethods {
        void init();

        void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> diffs);

        void destroy();

        boolean isInterested();

        void convert();
    }
}
