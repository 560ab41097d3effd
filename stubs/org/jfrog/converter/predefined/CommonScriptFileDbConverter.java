// Stand-in for the maker's library class org.jfrog.converter.predefined.CommonScriptFileDbConverter.
package org.jfrog.converter.predefined;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;

import org.jfrog.converter.AbstractDbConverter;
import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.model.ChangeLogContext;
import org.jfrog.storage.DbType;

/**
 * Runs the conversion script {@code conversion/<db type>/<file>.sql} from the classpath, read when the converter
 * executes. Statements end with {@code ;} at the end of a line (outside {@code $$} blocks) and run one at a time on
 * the context's connection, so that {@code CREATE INDEX CONCURRENTLY} works in auto-commit.
 */
public class CommonScriptFileDbConverter extends AbstractDbConverter {

    protected final String file;

    @SafeVarargs
    public CommonScriptFileDbConverter(String file, BiPredicate<Connection, DbType>... conditions) {
        this(file, file, conditions);
    }

    @SafeVarargs
    protected CommonScriptFileDbConverter(String file, String description,
            BiPredicate<Connection, DbType>... conditions) {
        super(description, conditions);
        this.file = file;
    }

    @Override
    protected void executeConverter(ChangeLogContext context) throws DbConverterExecutionException {
        String resource = "conversion/" + context.getDbType().name().toLowerCase(Locale.ROOT) + "/" + file + ".sql";
        String script;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new DbConverterExecutionException("Conversion script not found: " + resource);
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DbConverterExecutionException("Cannot read conversion script " + resource, e);
        }
        try (Statement statement = context.getConnection().createStatement()) {
            for (String sql : statements(script)) {
                statement.execute(sql);
            }
        } catch (SQLException e) {
            throw new DbConverterExecutionException("Conversion script " + resource + " failed: " + e.getMessage(), e);
        }
    }

    private static List<String> statements(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inDollarQuote = false;
        for (String line : script.split("\\R")) {
            String trimmed = line.trim();
            if (current.isEmpty() && (trimmed.isEmpty() || trimmed.startsWith("--"))) {
                continue;
            }
            current.append(line).append('\n');
            if ((line.split("\\$\\$", -1).length - 1) % 2 == 1) {
                inDollarQuote = !inDollarQuote;
            }
            if (!inDollarQuote && trimmed.endsWith(";")) {
                statements.add(current.toString().trim());
                current.setLength(0);
            }
        }
        if (!current.toString().isBlank()) {
            statements.add(current.toString().trim());
        }
        return statements;
    }
}
