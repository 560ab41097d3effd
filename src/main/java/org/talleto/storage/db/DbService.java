package org.talleto.storage.db;

import org.jfrog.storage.DbType;

/**
 * The database the storage layer runs on, and the ids it hands out.
 */
public interface DbService {

    /**
     * @return a new id, never handed out before (ids of nodes, events and error entries)
     */
    long nextId();

    DbType getDatabaseType();
}
