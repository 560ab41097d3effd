package org.talleto.storage.db.event.service;

import org.springframework.stereotype.Service;

import lombok.extern.slf4j.Slf4j;

/**
 * The node-events service, as far as the repo-key migration of {@code node_events} uses it.
 */
@Slf4j
@Service
public class EventsServiceImpl {

    private static final String MONITOR_MIGRATION_NAME = "eventTableRepoKeyMigration";

    private volatile boolean repoColumnAdded;

    /**
     * @return the id of the repo-key migration in {@code migration_status}
     */
    public String getMonitorMigrationName() {
        return MONITOR_MIGRATION_NAME;
    }

    /**
     * Told once {@code node_events.repo} exists.
     */
    public void updateMonitorMigrationFinished() {
        repoColumnAdded = true;
        log.debug("node_events.repo exists");
    }

    /**
     * Returns once no shift of the event log runs; this layer runs none.
     */
    public void waitForShiftToEnd() {
        log.debug("No event shift running (repo column added: {})", repoColumnAdded);
    }
}
