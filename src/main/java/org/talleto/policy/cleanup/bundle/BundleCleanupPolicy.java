package org.talleto.policy.cleanup.bundle;

import org.talleto.policy.Policy;

/**
 * A cleanup policy over release bundles.
 */
public class BundleCleanupPolicy extends Policy<BundleCleanupPolicyConfig> {
}
