/*
 * Passes a script file name and any run conditions straight to ScriptFileDbConverter and adds no
 * behavior of its own.
 */
package org.talleto.storage.db.version.converter;

import java.sql.Connection;
import java.util.function.BiPredicate;

import org.jfrog.storage.DbType;

public class LockingDBSqlConverter extends ScriptFileDbConverter {

    @SafeVarargs
    public LockingDBSqlConverter(String fileName, BiPredicate<Connection, DbType>... conditions) {
        super(fileName, conditions);
    }
}
