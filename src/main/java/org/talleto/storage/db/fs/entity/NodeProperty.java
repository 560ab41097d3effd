package org.talleto.storage.db.fs.entity;

import lombok.Value;

/**
 * A row of the {@code node_props} table: one key and value of a node's properties.
 */
@Value
public class NodeProperty {
    long propId;
    long nodeId;
    String propKey;
    String propValue;
}
