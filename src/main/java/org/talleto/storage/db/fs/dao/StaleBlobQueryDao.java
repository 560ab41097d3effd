/*
 * Finds stale blob nodes: rows in one repo named with the sha256__ prefix, created inside a
 * half-open time window, not in a folder ending in /_uploads, and with no node in the same folder
 * named after either of two manifest names. Results can be limited to a path subtree.
 * streamStaleBlobs returns a lazily read stream of Node rows built by NodesDao.
 * getOldestBlobCreated applies the same name, uploads and path filters without the manifest or
 * time checks, giving the earliest creation time as a lower bound for the window.
 */
package org.talleto.storage.db.fs.dao;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.fs.entity.Node;
import org.talleto.storage.db.util.ArtifactoryDbUtils;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.jfrog.common.ResultSetStream;
import org.jfrog.storage.DbType;
import org.jfrog.storage.QueryControls;
import org.jfrog.storage.util.querybuilder.QueryWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Streams blob nodes ({@code sha256__*}) that have no corresponding manifest in the same folder.
 * Optionally limited to a path prefix (e.g. folder subtree).
 */
@Repository
@Slf4j
public class StaleBlobQueryDao extends BaseDao {

    /** Select clause: node columns of the blob row (no path). */
    private static final String BLOB_COLUMNS =
            "b.node_id, b.node_type, b.repo, b.node_path, b.node_name,\n" +
                    "b.depth, b.created, b.created_by, b.modified, b.modified_by,\n" +
                    "b.updated, b.bin_length, b.sha1_actual, b.sha1_original,\n" +
                    "b.md5_actual, b.md5_original, b.sha256";
    /**
     * The underscores are escaped because LIKE treats a bare underscore as any single character,
     * so only names that literally start with sha256__ match.
     */
    private static final String BLOB_NAME_FILTER = "b.node_name LIKE 'sha256^_^_%' ESCAPE '^'";
    private static final String UPLOADS_EXCLUSION = "b.node_path NOT LIKE '%/^_uploads' ESCAPE '^'";
    /**
     * Correlated on the same repo and node_path, so only manifests in the blob's own folder count;
     * its two placeholders take manifestName and then listManifestName.
     */
    private static final String NOT_EXISTS_MANIFEST =
            "NOT EXISTS (SELECT 1 FROM nodes m WHERE m.repo = b.repo AND m.node_path = b.node_path " +
                    "AND (m.node_name = ? OR m.node_name = ?))";
    /** Escaped path prefix filter; parameter value is passed via toPathLikePattern(pathPrefix). */
    private static final String PATH_FILTER = "b.node_path LIKE ? ESCAPE '^'";

    private final DbType dbType;
    private final NodesDao nodesDao;

    @Autowired
    public StaleBlobQueryDao(ArtifactoryJdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties,
            NodesDao nodesDao) {
        super(jdbcHelper);
        // The database type is read once and drives both query dialect and fetch-size support.
        this.dbType = dbProperties.getDbType();
        this.nodesDao = nodesDao;
    }

    /**
     * Stale blobs for the given repo and creation window [createdFrom, createdTo).
     * Limited to pathPrefix if it is not blank (e.g. folder subtree). Caller must close the stream.
     */
    @Nonnull
    public Stream<Node> streamStaleBlobs(String repoKey, long createdFrom, long createdTo,
            @Nullable String pathPrefix, String manifestName, String listManifestName) throws SQLException {
        QueryWriter query = new QueryWriter(dbType);
        query.select(BLOB_COLUMNS)
                .from("nodes b")
                .where("b.repo = ? AND b.created >= ? AND b.created < ? AND " + BLOB_NAME_FILTER + " AND " +
                        UPLOADS_EXCLUSION + " AND " + NOT_EXISTS_MANIFEST +
                        (StringUtils.isNotBlank(pathPrefix) ? " AND " + PATH_FILTER : ""));

        Object[] params;
        // The order of these values must match the placeholders: repo, window bounds, the two
        // manifest names, then the path pattern, which comes last because PATH_FILTER is appended
        // last. This check must agree with the one that built the WHERE clause.
        if (StringUtils.isNotBlank(pathPrefix)) {
            params = new Object[] {repoKey, createdFrom, createdTo, manifestName, listManifestName,
                    toPathLikePattern(pathPrefix)};
        } else {
            params = new Object[] {repoKey, createdFrom, createdTo, manifestName, listManifestName};
        }

        log.debug("Streaming stale blobs for repo '{}' (created [{}, {}), pathPrefix={})", repoKey,
                createdFrom, createdTo, pathPrefix);
        // The result set is not closed here; it stays open until the caller closes the returned
        // stream.
        ResultSet rs = jdbcHelper.executeSelectStreamed(getQueryControls(), query.build(), params);

        // SQL errors raised while the stream reads rows are routed through this future.
        CompletableFuture<SQLException> onException = futureBounceSqlExceptionToStorageException();
        return ResultSetStream.asStream(rs, nodesDao::nodeFromResultSet, onException);
    }

    /**
     * Returns the smallest nodes.created among blob candidates matching the repo, path prefix, blob name
     * pattern and uploads exclusion used by streamStaleBlobs. Returns empty if none exist.
     */
    public OptionalLong getOldestBlobCreated(String repoKey, @Nullable String pathPrefix) throws SQLException {
        QueryWriter query = new QueryWriter(dbType);
        // MIN over zero matching rows still yields one row, holding NULL.
        query.select("MIN(b.created) AS created")
                .from("nodes b")
                .where("b.repo = ? AND " + BLOB_NAME_FILTER + " AND " + UPLOADS_EXCLUSION +
                        (StringUtils.isNotBlank(pathPrefix) ? " AND " + PATH_FILTER : ""));

        Object[] params = StringUtils.isNotBlank(pathPrefix) ?
                new Object[] {repoKey, toPathLikePattern(pathPrefix)} :
                new Object[] {repoKey};

        try (ResultSet rs = jdbcHelper.executeSelect(query.build(), params)) {
            if (rs.next()) {
                long created = rs.getLong("created");
                // getLong returns 0 for NULL, so wasNull tells "no candidates" apart from a real
                // created value of 0.
                if (rs.wasNull()) {
                    return OptionalLong.empty();
                }
                return OptionalLong.of(created);
            }
            return OptionalLong.empty();
        }
    }

    private QueryControls getQueryControls() {
        QueryControls.QueryControlsBuilder builder = QueryControls.builder();
        // A fetch size is set only for database types that support streaming; other types get
        // default controls.
        if (ArtifactoryDbUtils.isSupportsStreaming(dbType)) {
            builder.fetchSize(ConstantValues.nodesStreamingDbFetchPageSize.getInt());
        }
        return builder.build();
    }

    /** Converts a path prefix for a LIKE pattern (ESCAPE '^'). */
    private static String toPathLikePattern(String pathPrefix) {
        // One trailing slash is dropped so "libs/app/" and "libs/app" give the same pattern.
        String normalized = pathPrefix.endsWith("/") ? pathPrefix.substring(0, pathPrefix.length() - 1) : pathPrefix;
        // The escape character is doubled first; otherwise the carets added for % and _ would be
        // escaped again. Example: "a_b" becomes "a^_b".
        String escaped = normalized.replace("^", "^^").replace("%", "^%").replace("_", "^_");
        // Matches only paths below the prefix: "libs/app/%" matches "libs/app/x" but not
        // "libs/app" itself.
        return escaped + "/%";
    }

    private CompletableFuture<SQLException> futureBounceSqlExceptionToStorageException() {
        CompletableFuture<SQLException> onException = new CompletableFuture<>();
        // When the future completes with an SQLException, this callback wraps it in a
        // StorageException that keeps the SQL error as its cause.
        onException.thenAccept(e -> { throw new StorageException("Failed to stream stale blob nodes", e); });
        return onException;
    }
}
