// Stand-in for the maker's library class org.jfrog.converter.util.DbColumnType.
package org.jfrog.converter.util;

public enum DbColumnType {
    VARCHAR, BIGINT, CHAR, SMALLINT, BLOB
}
