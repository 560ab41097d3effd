/*
 * Points the shared traffic statistics DAO at the repo_traffic_hourly table. Inserts, merges,
 * range queries and deletes all run the parent's SQL against that table name, with nothing
 * overridden here.
 */
package org.talleto.storage.db.traffic.stats.dao;

import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.springframework.stereotype.Repository;

/**
 * DAO for repo_traffic_hourly table operations.
 */
@Repository
public class RepoTrafficHourlyDao extends AbstractRepoTrafficStatsDao {

    private static final String TABLE_NAME = "repo_traffic_hourly";

    public RepoTrafficHourlyDao(ArtifactoryJdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
        super(jdbcHelper, dbProperties, TABLE_NAME);
    }

}
