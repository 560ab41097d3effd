/*
 * Immutable record of one node's outcome in a policy run: its package, repository location, size,
 * checksum, status code, message and metadata.
 */
package org.talleto.storage.db.policy.cleanup;

import lombok.Builder;

import org.talleto.policy.NodeMetadata;

@Builder(toBuilder = true)
public record CleanedNode(String policyKey, int policyRunId, String packageName, String packageVersion, boolean lead, String repo,
                          String nodePath, String nodeName, long binLength, String sha1, Integer status, String message,
                          NodeMetadata metadata) {
}
