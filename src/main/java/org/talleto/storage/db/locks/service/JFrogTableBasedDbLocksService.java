/*
 * A table-based DbLocksService that can also read a single lock row by category and key.
 */
package org.talleto.storage.db.locks.service;

import java.util.Optional;

import org.talleto.storage.db.dao.locks.LockInfo;

public interface JFrogTableBasedDbLocksService extends DbLocksService {
    Optional<LockInfo> getLockInfoFromDbByCategoryAndLockKey(String category, String lockKey);
}
