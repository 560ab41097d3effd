/*
 * Gathers the identity, owner and timestamp fields of a node through chained setters and builds an
 * immutable Node. Fields never set stay 0, false or null. build computes the depth from the
 * current path and name, so the setters can be called in any order before it.
 */
package org.talleto.storage.db.fs.entity;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds a {@link Node}. The depth is taken from the path and name: 0 for a repository root (empty name), else the
 * number of path segments plus one.
 */
public class NodeBuilder {

    private long nodeId;
    private boolean file;
    private String repo;
    private String path;
    private String name;
    private long created;
    private String createdBy;
    private long modified;
    private String modifiedBy;
    private long updated;

    public NodeBuilder nodeId(long nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    public NodeBuilder file(boolean file) {
        this.file = file;
        return this;
    }

    public NodeBuilder repo(String repo) {
        this.repo = repo;
        return this;
    }

    public NodeBuilder path(String path) {
        this.path = path;
        return this;
    }

    public NodeBuilder name(String name) {
        this.name = name;
        return this;
    }

    public NodeBuilder created(long created) {
        this.created = created;
        return this;
    }

    public NodeBuilder createdBy(String createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public NodeBuilder modified(long modified) {
        this.modified = modified;
        return this;
    }

    public NodeBuilder modifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
        return this;
    }

    public NodeBuilder updated(long updated) {
        this.updated = updated;
        return this;
    }

    public Node build() {
        // The built node has a length of 0 and null checksums; it carries no binary data.
        return new Node(nodeId, file, repo, path, name, depth(), created, createdBy, modified, modifiedBy, updated,
                0, null, null, null, null, null);
    }

    private short depth() {
        // A root folder, with an empty or dot name, has depth 0 whatever its path.
        if (StringUtils.isEmpty(name) || ".".equals(name)) {
            return 0;
        }
        // Dot segments are not counted, and split drops the empty pieces that leading, trailing or
        // doubled slashes would give; a null path counts as empty. For example, path "a/b" with
        // name "c.jar" gives 2 segments and depth 3, and path "." with name "x" gives depth 1.
        int segments = (int) Arrays.stream(StringUtils.split(StringUtils.trimToEmpty(path), '/'))
                .filter(segment -> !".".equals(segment)).count();
        // Cast to short to fit Node's depth field.
        return (short) (segments + 1);
    }
}
