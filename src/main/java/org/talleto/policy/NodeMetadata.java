package org.talleto.policy;

/**
 * Times of a node processed by a policy run, in epoch milliseconds; null when unknown.
 */
public record NodeMetadata(Long created, Long modified, Long lastDownloaded) {
}
