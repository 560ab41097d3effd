// Stand-in for the maker's library class org.jfrog.converter.DbVersion.
package org.jfrog.converter;

/**
 * One step of the schema conversion: its name (recorded in the converter log) and its converter.
 */
public interface DbVersion {

    String version();

    DbConverter converter();
}
