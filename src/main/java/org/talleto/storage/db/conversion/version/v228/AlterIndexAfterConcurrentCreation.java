/*
 * Script converter that runs its SQL script only when a related index is not marked invalid in the
 * PostgreSQL catalog. executeConverter performs that check unless external conversion scripts are
 * allowed, then delegates to the parent to run the script. An invalid index or any SQL error
 * becomes DbConverterExecutionException tagged with the database version.
 */
package org.talleto.storage.db.conversion.version.v228;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.BiPredicate;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.storage.db.conversion.DbConversionException;
import org.talleto.storage.db.version.converter.ScriptFileDbConverter;
import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.model.ChangeLogContext;
import org.jfrog.storage.DbType;

/**
 *  v228:
 *  Converter to apply index alteration converters ONLY if concurrent creation of those converters was successful
 *
 */
@Slf4j
public class AlterIndexAfterConcurrentCreation extends ScriptFileDbConverter {
    private final String indexToAlter;
    private final String indexToVerify;
    /**
     * Counts indexes with the given name whose indisvalid flag is false in pg_index; any positive
     * count means the index exists but is invalid.
     */
    private final String VERIFICATION_QUERY = "SELECT count(1) FROM pg_class, pg_index WHERE pg_index.indisvalid = false AND pg_index.indexrelid = pg_class.oid and relname = ?";

    @SafeVarargs
    public AlterIndexAfterConcurrentCreation(String indexToAlter, String indexToVerify, String scriptFileName, BiPredicate<Connection, DbType>... predicate) {
        // The script name is passed for both parent arguments, and the predicates go to the parent
        // unchanged.
        super(scriptFileName, scriptFileName, predicate);
        this.indexToAlter = indexToAlter;
        this.indexToVerify = indexToVerify;
    }

    @VisibleForTesting
    boolean isPrerequisiteIndexInvalid(Connection connection) {
        try(PreparedStatement st = connection.prepareStatement(VERIFICATION_QUERY)) {
            st.setString(1, indexToVerify);
            ResultSet rs = st.executeQuery();
            return (rs.next() && rs.getInt(1) > 0);
        } catch (SQLException e) {
            log.debug("An exception occurred in verification for converter: ALTER INDEX " + indexToAlter, e);
            log.error("An exception occurred in verification for converter: ALTER INDEX " + indexToAlter, e.getMessage());
        }
        return false;
    }

    @Override
    protected void executeConverter(ChangeLogContext context) throws DbConverterExecutionException {
        try (Connection conn = context.getConnection()) {
            // When external conversion scripts are allowed, the check is skipped and the script
            // runs directly.
            if (!ConstantValues.allowExternalConversionScripts.getBoolean()) {
                if (isPrerequisiteIndexInvalid(conn)) {
                    String msg = "Could not convert DB: ALTER INDEX " + indexToAlter + " since concurrent index failed to create";
                    log.error("{}", msg);
                    throw new DbConversionException(msg);
                }
            }
            super.executeConverter(context);
        } catch (SQLException | DbConversionException e) {
            throw new DbConverterExecutionException(context.getDbVersion(), e);
        }
    }
}
