/*
 * Checks that the program starts on the test database and that a restart keeps the data.
 * RecordingListener is a Spring component whose static counter shows how many times
 * ContextCreationListener beans were called.
 */
package org.talleto.storage.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.stereotype.Component;
import org.talleto.spring.ContextCreationListener;
import org.talleto.storage.db.monitor.SystemStateRecord;
import org.talleto.storage.db.monitor.SystemStatesDao;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

class StartTest extends StorageTestBase {

    @Component
    static class RecordingListener implements ContextCreationListener {
        /**
         * Static, so the count carries across restarts, each of which builds a new listener
         * instance.
         */
        static final AtomicInteger calls = new AtomicInteger();

        @Override
        public void onContextCreated() {
            calls.incrementAndGet();
        }
    }

    @Test
    void startCreatesSchemaAndEveryBeanAndCallsListeners() throws Exception {
        try (ResultSet rs = bean(ArtifactoryJdbcHelper.class).executeSelect(
                "SELECT count(*) FROM information_schema.tables WHERE table_name IN ('configs', 'system_states')")) {
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
        // Asking for every bean by name forces creation of any lazy beans, so a bean that cannot
        // be built fails the test.
        for (String name : context().getBeanDefinitionNames()) {
            context().getBean(name);
        }
        assertTrue(context().isRunning());
        // At least one call, because other test classes may already have restarted the shared
        // program.
        assertTrue(RecordingListener.calls.get() >= 1);
    }

    @Test
    void restartOnTheSameDatabaseKeepsTheData() throws Exception {
        bean(SystemStatesDao.class).upsert("start-test", "kept", 1L, "node1", "test", "payload");
        int listenerCalls = RecordingListener.calls.get();
        try {
            restart();
            // Each restart calls the listener exactly once more.
            assertEquals(listenerCalls + 1, RecordingListener.calls.get());
            List<SystemStateRecord> rows = bean(SystemStatesDao.class).findByUseCaseSince("start-test", 0);
            assertEquals(1, rows.size());
            assertEquals("payload", rows.get(0).data());
        } finally {
            // Removes the row so that other tests sharing the database don't see it.
            bean(SystemStatesDao.class).deleteByUseCaseAndId("start-test", "kept");
        }
    }
}
