package org.talleto.policy.cleanup.packages;

import org.talleto.policy.PolicyConfig;

/**
 * The settings of a package cleanup policy.
 */
public class PackageCleanupPolicyConfig implements PolicyConfig {
}
