/*
 * Checks, inserts and reads rows of nodes. Each path and name is mapped through dotIfNullOrEmpty
 * before being written or matched, so a repository root is found with the same values it was
 * stored under. nodeFromResultSet reads columns by name, so any query selecting them can reuse it.
 */
package org.talleto.storage.db.fs.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.talleto.storage.db.fs.entity.Node;
import org.talleto.storage.db.fs.entity.NodePath;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;

/**
 * Rows of the {@code nodes} table. An empty path or name is stored as {@code '.'} (a repository root folder has both).
 */
@Repository
public class NodesDao extends BaseDao {

    private static final String COLUMNS = "node_id, node_type, repo, node_path, node_name, depth, created, "
            + "created_by, modified, modified_by, updated, bin_length, sha1_actual, sha1_original, md5_actual, "
            + "md5_original, sha256";

    @Autowired
    public NodesDao(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper);
    }

    public boolean exists(NodePath path) throws SQLException {
        // Path and name go through the same mapping as in create; otherwise a root folder's empty
        // path and name would not match the stored values.
        return jdbcHelper.executeSelectCount("SELECT COUNT(1) FROM nodes WHERE repo = ? AND node_path = ? AND node_name = ?",
                path.getRepo(), dotIfNullOrEmpty(path.getPath()), dotIfNullOrEmpty(path.getName())) > 0;
    }

    /**
     * @return the number of rows inserted
     */
    public int create(Node node) throws SQLException {
        // One placeholder per column, in the order of COLUMNS, so adding a column means changing
        // the list, the placeholders and the arguments together. Files are stored as node_type 1
        // and folders as 0. Returns the count of rows inserted.
        return jdbcHelper.executeUpdate("INSERT INTO nodes (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                node.getNodeId(), node.isFile() ? 1 : 0, node.getRepo(), dotIfNullOrEmpty(node.getPath()),
                dotIfNullOrEmpty(node.getName()), node.getDepth(), node.getCreated(), node.getCreatedBy(),
                node.getModified(), node.getModifiedBy(), node.getUpdated(), node.getLength(), node.getSha1Actual(),
                node.getSha1Original(), node.getMd5Actual(), node.getMd5Original(), node.getSha2());
    }

    /**
     * Reads a node from the current row of a result set that selects the node columns by name.
     */
    public Node nodeFromResultSet(ResultSet rs) throws SQLException {
        // Any node_type other than 1 is read as a folder. Path and name come back exactly as
        // stored, so a root folder has them as the stored value rather than as empty strings.
        return new Node(rs.getLong("node_id"), rs.getInt("node_type") == 1, rs.getString("repo"),
                rs.getString("node_path"), rs.getString("node_name"), rs.getShort("depth"), rs.getLong("created"),
                rs.getString("created_by"), rs.getLong("modified"), rs.getString("modified_by"),
                rs.getLong("updated"), rs.getLong("bin_length"), rs.getString("sha1_actual"),
                rs.getString("sha1_original"), rs.getString("md5_actual"), rs.getString("md5_original"),
                rs.getString("sha256"));
    }
}
