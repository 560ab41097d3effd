// Stand-in for the maker's library class org.jfrog.storage.DbProperties.
package org.jfrog.storage;

public class DbProperties {

    private final DbType dbType;
    private final String connectionUrl;
    private final String username;
    private final String password;

    public DbProperties(DbType dbType, String connectionUrl, String username, String password) {
        this.dbType = dbType;
        this.connectionUrl = connectionUrl;
        this.username = username;
        this.password = password;
    }

    public DbType getDbType() {
        return dbType;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isPostgres() {
        return dbType == DbType.POSTGRESQL;
    }
}
