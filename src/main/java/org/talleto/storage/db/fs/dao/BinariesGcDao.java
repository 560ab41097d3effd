/*
 * Queries the binaries table for garbage-collection candidates: rows whose sha1 no node row
 * references through sha1_actual and whose sha1 does not start with the temporary prefix, capped
 * at a batch size. The short findPotentialDeletion reads its two flags from configuration and
 * hands them to the testable overload. That overload builds the query, optionally pages by sha1,
 * and maps each row to a BinaryEntity.
 */
package org.talleto.storage.db.fs.dao;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.jfrog.storage.DbType;
import org.jfrog.storage.util.DbUtils;
import org.jfrog.storage.util.querybuilder.QueryWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class BinariesGcDao extends BaseDao {
    /**
     * Rows whose sha1 starts with this prefix are never returned as deletion candidates, because
     * of the NOT LIKE clause in the query.
     */
    public static final String TEMP_SHA1_PREFIX = "##";

    private final DbType dbType;

    @Autowired
    public BinariesGcDao(ArtifactoryJdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
        super(jdbcHelper);
        this.dbType = dbProperties.getDbType();
    }

    @NonNull
    public Collection<BinaryEntity> findPotentialDeletion(@Nullable String startAfterSha1) throws SQLException {
        return findPotentialDeletion(startAfterSha1,
                ConstantValues.gcSkipOrderBySizeFullGc.getBoolean(),
                ConstantValues.gcSkipOptimizationFullGc.getBoolean());
    }

    @NonNull
    @VisibleForTesting
    public Collection<BinaryEntity> findPotentialDeletion(@Nullable String startAfterSha1,
            boolean gcSkipOrderBySizeFullGc, boolean gcSkipOptimizationFullGc) throws SQLException {
        // Keyset paging applies only when a start sha1 is given, ordering is by sha1 and
        // optimization is on. For example, a non-blank start with flags (true, false) adds "b.sha1
        // > ?", so the next batch resumes after the last sha1 seen. Any other combination ignores
        // startAfterSha1.
        boolean optimizeSearchBySha1 = StringUtils.isNotBlank(startAfterSha1) && gcSkipOrderBySizeFullGc && !gcSkipOptimizationFullGc;
        if (optimizeSearchBySha1) {
            log.trace("Searching for potential deletion candidates with sha1 greater than: {}", startAfterSha1);
        }

        QueryWriter query = new QueryWriter(dbType);
        // Math.max keeps the LIMIT at least 1, so a configured batch size of 0 or a negative value
        // still asks for one row.
        query.select("b.sha1, b.md5, b.bin_length as bin_length, b.sha256")
                .from("binaries b")
                .where((optimizeSearchBySha1 ? "b.sha1 > ? AND " : "") +
                        "b.sha1 NOT LIKE '" + TEMP_SHA1_PREFIX + "%' AND " +
                        "NOT EXISTS (SELECT n.node_id FROM nodes n WHERE n.sha1_actual = b.sha1)")
                .limit(Math.max(1, ConstantValues.gcBinariesToDeleteBatchSize.getLong()));
        // Sha1 order matches the keyset filter above, and bin_length DESC returns the largest
        // binaries first. With optimization skipped, rows come back in no set order.
        if (!gcSkipOptimizationFullGc) {
            query.orderBy(gcSkipOrderBySizeFullGc ? "sha1" : "bin_length DESC");

        } else {
            log.trace("No optimization and order by are applied to the potential deletion search query");
        }

        // The parameter array must match the single placeholder, which is added only in the paging
        // case.
        Object[] params = optimizeSearchBySha1 ? new Object[]{startAfterSha1} : new Object[0];
        List<BinaryEntity> results = Lists.newArrayList();
        ResultSet resultSet = null;
        try {
            resultSet = jdbcHelper.executeSelect(query.build(), params);
            while (resultSet.next()) {
                results.add(binaryFromResultSet(resultSet));
            }
        } finally {
            // Closing in finally releases the result set even when reading or mapping a row
            // throws.
            DbUtils.close(resultSet);
        }

        return results;
    }

    private BinaryEntity binaryFromResultSet(ResultSet rs) throws SQLException {
        return new BinaryEntity(
                rs.getString("sha1"),
                rs.getString("sha256"),
                rs.getString("md5"),
                rs.getLong("bin_length")
        );
    }

    /**
     * The sha2 field holds the sha256 column. toString prints the four values in declared order
     * inside braces.
     */
    public record BinaryEntity(String sha1, String sha2, String md5, long length) implements Serializable {
        public String toString() {
            return "{" + this.sha1 + "," + this.sha2 + "," + this.md5 + "," + this.length + "}";
        }
    }
}
