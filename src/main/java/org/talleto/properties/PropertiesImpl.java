/*
 * Keeps item properties in a Guava LinkedHashMultimap, so the three methods read and write one
 * insertion-ordered set of values per key.
 */
package org.talleto.properties;

import java.util.Collection;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import org.talleto.md.Properties;

/**
 * Properties kept in insertion order; a key holds each distinct value once.
 */
public class PropertiesImpl implements Properties {

    /**
     * A repeated key/value pair is stored once: putting ("a","1") twice returns true, then false.
     */
    private final SetMultimap<String, String> props = LinkedHashMultimap.create();

    @Override
    public String getFirst(String key) {
        Collection<String> values = props.get(key);
        return values.isEmpty() ? null : values.iterator().next();
    }

    @Override
    public Collection<String> get(String key) {
        return props.get(key);
    }

    @Override
    public boolean put(String key, String value) {
        return props.put(key, value);
    }
}
