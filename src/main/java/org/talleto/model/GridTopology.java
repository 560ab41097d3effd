package org.talleto.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * How the sites of a grid are connected, with the sites beyond the grid's own.
 */
@Value
@Builder
public class GridTopology {
    String gridTopologyId;
    TopologyType topologyType;
    List<String> additionalSites;
    long creationDate;
    long modificationDate;

    public enum TopologyType {
        FULL_MESH, HUB_AND_SPOKE
    }
}
