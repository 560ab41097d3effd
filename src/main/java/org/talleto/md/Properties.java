package org.talleto.md;

import java.util.Collection;

/**
 * The properties of an item: each key holds one or more values.
 */
public interface Properties {

    /**
     * @return the first value of the key, null when the key has none
     */
    String getFirst(String key);

    /**
     * @return the values of the key, empty when it has none
     */
    Collection<String> get(String key);

    /**
     * Adds a value (null allowed) to the key.
     *
     * @return true when the properties changed
     */
    boolean put(String key, String value);
}
