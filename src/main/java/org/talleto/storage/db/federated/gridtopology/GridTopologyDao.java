/*
 * Stores GridTopology records in the grid_topology table through the JDBC helper that the
 * constructor hands to BaseDao. Writes serialize the additional sites list to JSON and store it as
 * UTF-8 bytes. Every read turns rows back into objects through mapRowToTopology, which decodes
 * those bytes. Only the sites and the modification date can change after insert; the id, type and
 * creation date stay as first written.
 */
package org.talleto.storage.db.federated.gridtopology;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.model.GridTopology;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.jfrog.common.JsonUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * DAO layer for Grid topology database operations
 */
@Slf4j
@Repository
public class GridTopologyDao extends BaseDao {

    /**
     * The jdbcHelper used by every method is not declared here, so it comes from BaseDao through
     * this super call.
     */
    @Autowired
    public GridTopologyDao(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper);
    }

    /**
     * Get all grid topologies
     */
    public List<GridTopology> getAllTopologies() throws SQLException {
        // An empty table yields an empty list, never null.
        List<GridTopology> topologies = new ArrayList<>();
        // Each row must be mapped while the result set is open, because the sites column is read
        // as a stream from it; try-with-resources closes it afterwards.
        try (ResultSet rs = jdbcHelper.executeSelect(
                "SELECT * FROM grid_topology\n")) {
            while (rs.next()) {
                topologies.add(mapRowToTopology(rs));
            }
        }
        return topologies;
    }

    /**
     * Get topology by ID
     */
    public GridTopology getTopologyById(String gridTopologyId) throws SQLException {
        try (ResultSet rs = jdbcHelper.executeSelect(
                "SELECT * FROM grid_topology WHERE grid_topology_id = ?\n", gridTopologyId)) {
            // Only the first matching row is mapped; with no match the method returns null, so
            // callers must check.
            if (rs.next()) {
                return mapRowToTopology(rs);
            }
            return null;
        }
    }

    /**
     * Create a new topology
     */
    public void createTopology(GridTopology topology) throws SQLException {
        String additionalSitesJson = JsonUtils.getInstance().valueToString(topology.getAdditionalSites());
        // A null or empty JSON string is stored as SQL NULL rather than zero bytes, which reads
        // back as an empty list.
        byte[] additionalSitesBytes = StringUtils.isEmpty(additionalSitesJson) ? null : additionalSitesJson.getBytes(StandardCharsets.UTF_8);
        // The topology type is stored by enum constant name and read back with valueOf, so
        // renaming a constant makes existing rows unreadable.
        jdbcHelper.executeUpdate(
                "INSERT INTO grid_topology (grid_topology_id, topology_type,\n" +
                "    additional_sites, creation_date, modification_date) VALUES (?, ?, ?, ?, ?)\n",
                topology.getGridTopologyId(),
                topology.getTopologyType().name(),
                additionalSitesBytes,
                topology.getCreationDate(),
                topology.getModificationDate());
    }

    /**
     * Update a topology
     */
    public void updateTopology(GridTopology topology) throws SQLException {
        String additionalSitesJson = JsonUtils.getInstance().valueToString(topology.getAdditionalSites());
        byte[] additionalSitesBytes = StringUtils.isEmpty(additionalSitesJson) ? null : additionalSitesJson.getBytes(StandardCharsets.UTF_8);
        // An id with no matching row changes nothing and raises no error, since the update count
        // is ignored.
        jdbcHelper.executeUpdate(
                "UPDATE grid_topology SET additional_sites = ?, modification_date = ?\n" +
                "    WHERE grid_topology_id = ?\n",
                additionalSitesBytes,
                topology.getModificationDate(),
                topology.getGridTopologyId());
    }

    /**
     * Map ResultSet row to GridTopology
     */
    private GridTopology mapRowToTopology(ResultSet rs) throws SQLException {
        // Parse additionalSites from JSON
        List<String> additionalSites = new ArrayList<>();
        // A NULL column gives a null stream, which leaves the empty list in place.
        InputStream blobStream = rs.getBinaryStream("additional_sites");
        if (blobStream != null) {
            try {
                String additionalSitesJson = IOUtils.toString(blobStream, StandardCharsets.UTF_8);
                // A blob holding only whitespace is treated as no sites, not as malformed JSON.
                if (!additionalSitesJson.trim().isEmpty()) {
                    TypeReference<List<String>> typeRef = new TypeReference<List<String>>() {};
                    additionalSites = JsonUtils.getInstance().readValue(additionalSitesJson, typeRef);
                }
            } catch (Exception e) {
                // On a read or parse failure the row is still returned, with the empty list,
                // because the assignment never ran.
                log.error("Failed to parse additional_sites JSON for topology {}", rs.getString("grid_topology_id"), e);
            }
        }

        // An unknown or null topology_type makes valueOf throw, and that exception is not caught
        // here.
        return GridTopology.builder()
                .gridTopologyId(rs.getString("grid_topology_id"))
                .topologyType(GridTopology.TopologyType.valueOf(rs.getString("topology_type")))
                .additionalSites(additionalSites)
                .creationDate(rs.getLong("creation_date"))
                .modificationDate(rs.getLong("modification_date"))
                .build();
    }

    /**
     * Delete a topology from the database
     *
     * @param gridTopologyId The grid topology ID to delete
     * @throws SQLException If database error occurs
     */
    public void deleteTopology(String gridTopologyId) throws SQLException {
        // Deleting an id that does not exist affects no rows and raises no error.
        jdbcHelper.executeUpdate(
                "DELETE FROM grid_topology WHERE grid_topology_id = ?\n",
                gridTopologyId);
    }
}
