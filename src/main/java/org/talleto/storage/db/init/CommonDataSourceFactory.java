package org.talleto.storage.db.init;

import org.jfrog.storage.JFrogDataSource;
import org.talleto.common.config.db.ArtifactoryDbProperties;

/**
 * Builds the pooled data sources of the database settings.
 */
public final class CommonDataSourceFactory {

    private static final int MAIN_POOL_SIZE = 20;
    private static final int SMALL_POOL_SIZE = 2;

    private CommonDataSourceFactory() {
    }

    /**
     * @param smallPool true for a data source of a single component (a lock) that needs few connections
     */
    public static JFrogDataSource createDataSource(ArtifactoryDbProperties dbProperties, boolean smallPool) {
        return new JFrogDataSource(dbProperties.getConnectionUrl(), dbProperties.getUsername(),
                dbProperties.getPassword(), smallPool ? SMALL_POOL_SIZE : MAIN_POOL_SIZE);
    }
}
