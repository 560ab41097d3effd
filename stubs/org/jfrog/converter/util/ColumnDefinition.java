// Stand-in for the maker's library class org.jfrog.converter.util.ColumnDefinition.
package org.jfrog.converter.util;

import lombok.Builder;
import lombok.Getter;

/**
 * A column to add: a String default is quoted, a Number is written as is, null means no default.
 */
@Getter
@Builder
public class ColumnDefinition {
    private final String tableName;
    private final String columnName;
    private final DbColumnType type;
    private final int size;
    private final boolean notNull;
    private final Object defaultValue;
}
