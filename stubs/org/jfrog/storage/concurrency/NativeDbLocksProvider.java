// Stand-in for the maker's library class org.jfrog.storage.concurrency.NativeDbLocksProvider.
package org.jfrog.storage.concurrency;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.storage.DbProperties;
import org.jfrog.storage.JFrogDataSource;

/**
 * Locks held as PostgreSQL session advisory locks. Each held lock keeps one connection of the provider's own pool
 * until it is freed, and one more connection serves the lock-state queries; a lock is taken by polling
 * {@code pg_try_advisory_lock}, sleeping between attempts from the initial sleep, doubled each time up to the max
 * sleep, until the timeout. While every lock connection is in use a lock counts as taken. The category and key are
 * hashed into the 64-bit advisory lock id.
 */
@Slf4j
public class NativeDbLocksProvider implements LockProvider {

    private static final String TRY_LOCK = "SELECT pg_try_advisory_lock(?)";
    private static final String UNLOCK = "SELECT pg_advisory_unlock(?)";
    private static final String IS_LOCKED = "SELECT count(*) FROM pg_locks WHERE locktype = 'advisory' AND granted"
            + " AND database = (SELECT oid FROM pg_database WHERE datname = current_database())"
            + " AND classid::bigint = ? AND objid::bigint = ? AND objsubid = 1";

    private record LockName(String category, String key) {
    }

    private record HeldLock(long threadId, Connection connection, long sinceMillis) {
    }

    private final JFrogDataSource dataSource;
    private final long initialSleepMillis;
    private final long maxSleepMillis;
    private final Map<LockName, HeldLock> heldLocks = new ConcurrentHashMap<>();
    private final Semaphore lockConnections;

    public NativeDbLocksProvider(NativeDbDatasourceConfig config) {
        DbProperties db = config.dbProperties();
        this.dataSource = new JFrogDataSource(db.getConnectionUrl(), db.getUsername(), db.getPassword(),
                config.poolSize() + 1);
        this.lockConnections = new Semaphore(config.poolSize());
        this.initialSleepMillis = Math.max(1, config.initialSleepMillis());
        this.maxSleepMillis = Math.max(initialSleepMillis, config.maxSleepMillis());
    }

    @Override
    public void tryToLock(String category, String key, long threadId, long timeout, TimeUnit timeUnit)
            throws TimeoutException {
        LockName name = new LockName(category, key);
        HeldLock held = heldLocks.get(name);
        if (held != null && held.threadId() == threadId) {
            throw new IllegalStateException("Lock " + name + " is already held by thread " + threadId
                    + ": re-entrant locking is not supported");
        }
        long deadline = System.nanoTime() + timeUnit.toNanos(timeout);
        long sleep = initialSleepMillis;
        while (!tryOnce(name, threadId)) {
            long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (remaining <= 0) {
                throw new TimeoutException("Timed out after " + timeout + " " + timeUnit + " waiting for lock " + name);
            }
            try {
                Thread.sleep(Math.min(sleep, remaining));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TimeoutException("Interrupted while waiting for lock " + name);
            }
            sleep = Math.min(sleep * 2, maxSleepMillis);
        }
    }

    @Override
    public boolean isLocked(String category, String key, long threadId) {
        LockName name = new LockName(category, key);
        if (heldLocks.containsKey(name)) {
            return true;
        }
        long id = lockId(name);
        try (Connection con = dataSource.getConnection(); PreparedStatement ps = con.prepareStatement(IS_LOCKED)) {
            ps.setLong(1, id >>> 32);
            ps.setLong(2, id & 0xFFFFFFFFL);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1) > 0;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Cannot read the state of lock " + name, e);
        }
    }

    @Override
    public boolean isLockedByMe(String category, String key, long threadId) {
        HeldLock held = heldLocks.get(new LockName(category, key));
        return held != null && held.threadId() == threadId;
    }

    @Override
    public boolean unlock(String category, String key, long threadId) {
        LockName name = new LockName(category, key);
        HeldLock held = heldLocks.get(name);
        if (held == null || held.threadId() != threadId) {
            throw new IllegalStateException("Lock " + name + " is not held by thread " + threadId);
        }
        return release(name, held);
    }

    @Override
    public boolean forceUnlock(String category, String key) {
        LockName name = new LockName(category, key);
        HeldLock held = heldLocks.get(name);
        return held != null && release(name, held);
    }

    /**
     * Frees the locks this provider holds for longer than the lease, except those of the excluded categories.
     */
    public void releaseExpiredLocksExcludingCategories(Set<String> excludedCategories, long maxLockLeaseTimeMinutes) {
        releaseExpired(name -> !excludedCategories.contains(name.category()), maxLockLeaseTimeMinutes);
    }

    /**
     * Frees the locks of the category this provider holds for longer than the lease.
     */
    public void releaseExpiredLocksByCategory(String category, int maxLockLeaseTimeMinutes) {
        releaseExpired(name -> name.category().equals(category), maxLockLeaseTimeMinutes);
    }

    /**
     * Frees every lock of the provider and closes its pool.
     */
    @Override
    public void close() {
        heldLocks.forEach(this::release);
        dataSource.close();
    }

    private void releaseExpired(Predicate<LockName> which, long maxLockLeaseTimeMinutes) {
        long cutoff = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(maxLockLeaseTimeMinutes);
        heldLocks.forEach((name, held) -> {
            if (which.test(name) && held.sinceMillis() <= cutoff && release(name, held)) {
                log.warn("Released lock {} held by thread {} past its lease of {} minutes", name, held.threadId(),
                        maxLockLeaseTimeMinutes);
            }
        });
    }

    private boolean tryOnce(LockName name, long threadId) {
        if (!lockConnections.tryAcquire()) {
            return false;
        }
        Connection con = null;
        boolean locked;
        try {
            con = dataSource.getConnection();
            try (PreparedStatement ps = con.prepareStatement(TRY_LOCK)) {
                ps.setLong(1, lockId(name));
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    locked = rs.getBoolean(1);
                }
            }
        } catch (SQLException e) {
            closeQuietly(con);
            lockConnections.release();
            throw new RuntimeException("Cannot take lock " + name, e);
        }
        if (locked) {
            heldLocks.put(name, new HeldLock(threadId, con, System.currentTimeMillis()));
        } else {
            closeQuietly(con);
            lockConnections.release();
        }
        return locked;
    }

    /**
     * Unlocks on the lock's own connection and gives the connection back; if that fails the connection is aborted,
     * which ends the session and with it the lock.
     */
    private boolean release(LockName name, HeldLock held) {
        if (!heldLocks.remove(name, held)) {
            return false;
        }
        Connection con = held.connection();
        try (PreparedStatement ps = con.prepareStatement(UNLOCK)) {
            ps.setLong(1, lockId(name));
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getBoolean(1);
            }
        } catch (SQLException e) {
            log.warn("Failed to unlock {}: {}; dropping its connection", name, e.getMessage());
            try {
                con.abort(Runnable::run);
            } catch (SQLException ignored) {
                // the connection is gone already
            }
            return false;
        } finally {
            closeQuietly(con);
            lockConnections.release();
        }
    }

    private static long lockId(LockName name) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((name.category() + '\0' + name.key()).getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.wrap(digest).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void closeQuietly(Connection con) {
        if (con != null) {
            try {
                con.close();
            } catch (SQLException e) {
                log.debug("Failed to close connection", e);
            }
        }
    }
}
