package org.talleto.storage.db.security.service;

import com.google.common.cache.Cache;

import jakarta.annotation.Nonnull;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Keys are stored lowercased, so lookups ignore case. All three methods must normalize the same
 * way or entries become unreachable.
 */
@UtilityClass
@Slf4j
public class SecurityCacheUtils {

    /**
     * Method which put the user in cache.
     *
     */
    public static void putInCache(@Nonnull String loginIdentifier, Cache<String, Long> usersCache, long modifiedTime){
        log.trace("Inserting loginIdentifier: {} as lowercase in cache: {}, with value: {}", loginIdentifier, usersCache, modifiedTime);
        // A blank identifier is silently ignored: nothing is cached.
        if (isNotBlank(loginIdentifier)) {
            usersCache.put(loginIdentifier.toLowerCase(), modifiedTime);
        }
    }

    /**
     * Method to remove a user from cache.
     *
     */
    public static void invalidateFromCache(@Nonnull String loginIdentifier, Cache<String, Long> usersCache) {
        log.trace("Invalidating loginIdentifier: {} as lowercase in cache: {}", loginIdentifier, usersCache);
        if (isNotBlank(loginIdentifier)) {
            usersCache.invalidate(loginIdentifier.toLowerCase());
        }
    }

    /**
     *  Method which whenever invoked will try to get either group or a user from cache
     *  and return null or group/user.
     *
     */
    public static Long getFromCache(@Nonnull String loginIdentifier, Cache<String, Long> usersCache) {
        log.trace("Getting from cache: {} with loginIdentifier: {} in lowercase", usersCache, loginIdentifier);
        // A blank identifier yields null, the same result as a cache miss.
        if (isNotBlank(loginIdentifier)) {
            return usersCache.getIfPresent(loginIdentifier.toLowerCase());
        }
        return null;
    }
}
