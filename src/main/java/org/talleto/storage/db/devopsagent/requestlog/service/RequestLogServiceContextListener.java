package org.talleto.storage.db.devopsagent.requestlog.service;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.spring.ContextCreationListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Logs that the request log storage is ready, with the configured DB type, once the context is created. */
@Service
@Slf4j
public class RequestLogServiceContextListener implements ContextCreationListener {
    private final ArtifactoryDbProperties dbProperties;

    @Autowired
    public RequestLogServiceContextListener(ArtifactoryDbProperties dbProperties) {
        this.dbProperties = dbProperties;
    }

    /**
     * Runs after context creation and writes a single info line with the DB type; it touches no
     * queue or table.
     */
    public void onContextCreated() {
        log.info("agentic_api.request_logs.ready dbType={}", dbProperties.getDbType());
    }
}
