// Stand-in for the maker's library class org.jfrog.storage.JFrogDataSource.
package org.jfrog.storage;

import java.io.Closeable;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import lombok.experimental.Delegate;

/**
 * A pooled data source backed by HikariCP. Closing it shuts the pool down, which also aborts
 * connections that are still checked out.
 */
public class JFrogDataSource implements DataSource, Closeable {

    private static final Executor NETWORK_TIMEOUT_EXECUTOR = Runnable::run;

    @Delegate(types = DataSource.class)
    private final HikariDataSource delegate;

    public JFrogDataSource(String url, String username, String password, int maxPoolSize) {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(url);
        config.setUsername(username);
        config.setPassword(password);
        config.setMaximumPoolSize(maxPoolSize);
        this.delegate = new HikariDataSource(config);
    }

    /**
     * Executor to pass to {@link java.sql.Connection#setNetworkTimeout}.
     */
    public Executor getNetworkTimeoutExecutor() {
        return NETWORK_TIMEOUT_EXECUTOR;
    }

    @Override
    public void close() {
        delegate.close();
    }
}
