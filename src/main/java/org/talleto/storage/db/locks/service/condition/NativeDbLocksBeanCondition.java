package org.talleto.storage.db.locks.service.condition;

import jakarta.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.addon.ha.lock.DbLockingMechanism;
import org.talleto.storage.db.locks.service.annotation.NativeDbLocksType;
import org.jfrog.storage.DbType;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.annotation.MergedAnnotation;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 *
 * This class is used to determine whether a conditional bean should be created or not.
 * The condition result is evaluated via two parameters:
 *  1. The running setup DB type, determined by the binding configuration reflected by {@link ArtifactoryHome}
 *  2. The {@link DbType} supported type, described by {@link NativeDbLocksType} value.
 */
@Slf4j
public class NativeDbLocksBeanCondition implements Condition {

    @Override
    public boolean matches(@Nonnull ConditionContext context, @Nonnull AnnotatedTypeMetadata metadata) {

        MergedAnnotation<NativeDbLocksType> annotation =
                metadata.getAnnotations().get(NativeDbLocksType.class);

        if (annotation.equals(MergedAnnotation.missing())) {
            //if none is missing explicitly handle
            log.warn("Class: {} was annotated with @Conditional(NativeDbLocksBeanCondition.class) " +
                            "but lacked @NativeDbLocksType with appropriate locking DB type. Skipping bean init.",
                    metadata.getAnnotations().get(Conditional.class).getSource());
            return false;
        }

        DbType lockingDbTypeFromAnnotation = annotation.getEnum("value", DbType.class);
        ArtifactoryDbProperties dbProperties = ArtifactoryHome.get().getDBProperties();
        DbType dbTypeFromSettings = dbProperties.getDbType();
        log.trace("DB type: {}", dbTypeFromSettings);
        return dbTypeFromSettings == lockingDbTypeFromAnnotation &&
                (DbLockingMechanism.get() == DbLockingMechanism.NATIVE
                        || DbLockingMechanism.get() == DbLockingMechanism.AUTO);
    }
}
