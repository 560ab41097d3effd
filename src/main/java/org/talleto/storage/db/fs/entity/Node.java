package org.talleto.storage.db.fs.entity;

import lombok.Value;

/**
 * A row of the {@code nodes} table: a file or a folder of a repository.
 */
@Value
public class Node {
    long nodeId;
    /** true for a file (node_type 1), false for a folder (node_type 0) */
    boolean file;
    String repo;
    String path;
    String name;
    short depth;
    long created;
    String createdBy;
    long modified;
    String modifiedBy;
    long updated;
    long length;
    String sha1Actual;
    String sha1Original;
    String md5Actual;
    String md5Original;
    String sha2;
}
