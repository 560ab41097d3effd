// Stand-in for the maker's library class org.jfrog.config.db.DbChannel.
package org.jfrog.config.db;

/**
 * Database access of the configuration service; the project calls none of its members.
 */
public interface DbChannel {
}
