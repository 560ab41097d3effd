package org.talleto.storage.db.dao.locks;

import lombok.Value;

/**
 * A lock as table {@code distributed_locks} records it.
 */
@Value
public class LockInfo {
    String category;
    String lockKey;
    String owner;
    long ownerThread;
    String ownerThreadName;
    long acquireTime;
}
