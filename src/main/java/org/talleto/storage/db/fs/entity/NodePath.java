package org.talleto.storage.db.fs.entity;

import lombok.Value;

/**
 * The place of a node: repository, folder path and name. The root folder of a repository has an empty path and name.
 */
@Value
public class NodePath {
    String repo;
    String path;
    String name;
    boolean file;
}
