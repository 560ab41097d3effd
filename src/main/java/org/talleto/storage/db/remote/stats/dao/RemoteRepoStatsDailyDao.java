/*
 * Points the shared remote-repository stats queries and merges at the daily table and registers
 * them as a Spring repository bean; it adds no behaviour of its own.
 */
package org.talleto.storage.db.remote.stats.dao;

import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.springframework.stereotype.Repository;

@Repository
public class RemoteRepoStatsDailyDao extends AbstractRemoteRepoStatsDao {

    private static final String TABLE_NAME = "remote_repo_stats_daily";

    public RemoteRepoStatsDailyDao(ArtifactoryJdbcHelper jdbcHelper,
                                   ArtifactoryDbProperties dbProperties) {
        super(jdbcHelper, dbProperties, TABLE_NAME);
    }
}
