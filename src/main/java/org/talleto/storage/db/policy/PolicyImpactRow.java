/*
 * Immutable row pairing a policy key and retention type with a count of bytes processed.
 */
package org.talleto.storage.db.policy;

public record PolicyImpactRow(String policyKey, String retentionType, long bytesProcessed) {}
