package org.talleto.storage.db.version.converter;

import java.sql.Connection;
import java.util.function.BiPredicate;

import org.jfrog.storage.DbType;

/**
 * Cleans the rows of table tasks before its primary key column is added. The work is the conversion script.
 */
public class CleanUpTasksTableDBConvertor extends ScriptFileDbConverter {

    @SafeVarargs
    public CleanUpTasksTableDBConvertor(String file, BiPredicate<Connection, DbType>... conditions) {
        super(file, conditions);
    }
}
