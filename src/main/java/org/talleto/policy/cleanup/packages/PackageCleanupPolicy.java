package org.talleto.policy.cleanup.packages;

import org.talleto.policy.Policy;

/**
 * A cleanup policy over packages.
 */
public class PackageCleanupPolicy extends Policy<PackageCleanupPolicyConfig> {
}
