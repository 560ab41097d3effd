package org.talleto.storage.db;

/**
 * The database service as the storage layer's own services take it.
 */
public interface InternalDbService extends DbService {
}
