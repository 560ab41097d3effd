package org.talleto.api.build;

/**
 * A property of a build: key and value.
 */
public interface BuildProps {

    String getKey();

    String getValue();
}
