package org.talleto.storage.db.version.converter;

import java.sql.Connection;
import java.util.function.BiPredicate;

import org.jfrog.storage.DbType;

/**
 * Removes the archive index tables. The work is the conversion script.
 */
public class ArchiveIndexCleanupDBConvertor extends ScriptFileDbConverter {

    @SafeVarargs
    public ArchiveIndexCleanupDBConvertor(String file, BiPredicate<Connection, DbType>... conditions) {
        super(file, conditions);
    }
}
