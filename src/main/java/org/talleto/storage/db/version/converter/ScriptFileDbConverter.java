package org.talleto.storage.db.version.converter;

import java.sql.Connection;
import java.util.function.BiPredicate;

import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.model.ChangeLogContext;
import org.jfrog.converter.predefined.CommonScriptFileDbConverter;
import org.jfrog.storage.DbType;

/**
 * Runs the conversion script named {@code file} for the database type, {@code conversion/<db type>/<file>.sql} on
 * the classpath, read when the converter executes. The placeholder {@code skip_version} does nothing.
 */
public class ScriptFileDbConverter extends CommonScriptFileDbConverter {

    static final String SKIP_VERSION = "skip_version";

    final String file;

    public ScriptFileDbConverter(String file) {
        this(file, file);
    }

    @SafeVarargs
    public ScriptFileDbConverter(String file, BiPredicate<Connection, DbType>... conditions) {
        this(file, file, conditions);
    }

    @SafeVarargs
    public ScriptFileDbConverter(String file, String description, BiPredicate<Connection, DbType>... conditions) {
        super(file, description, conditions);
        this.file = file;
    }

    @Override
    protected void executeConverter(ChangeLogContext context) throws DbConverterExecutionException {
        if (!SKIP_VERSION.equals(file)) {
            super.executeConverter(context);
        }
    }
}
