/*
 * Both methods register the given cache with Micrometer's global registry under the given name,
 * tagged owner with the simple name of the owner class. They hand back the same cache, so a caller
 * can wrap the cache where it builds it.
 */
package org.talleto.metrics.cache;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.cache.CaffeineCacheMetrics;
import io.micrometer.core.instrument.binder.cache.GuavaCacheMetrics;

/**
 * Publishes the statistics of in-memory caches to the global Micrometer registry.
 */
public final class GlobalCacheMetrics {

    private GlobalCacheMetrics() {
    }

    public static <K, V, C extends com.github.benmanes.caffeine.cache.Cache<K, V>> C monitorCaffeine(C cache,
            String name, Class<?> owner) {
        return CaffeineCacheMetrics.monitor(Metrics.globalRegistry, cache, name, Tags.of("owner", owner.getSimpleName()));
    }

    public static <K, V, C extends com.google.common.cache.Cache<K, V>> C monitorGuava(C cache, String name,
            Class<?> owner) {
        return GuavaCacheMetrics.monitor(Metrics.globalRegistry, cache, name, Tags.of("owner", owner.getSimpleName()));
    }
}
