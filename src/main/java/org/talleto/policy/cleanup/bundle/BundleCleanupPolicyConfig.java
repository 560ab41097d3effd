package org.talleto.policy.cleanup.bundle;

import org.talleto.policy.PolicyConfig;

/**
 * The settings of a release bundle cleanup policy.
 */
public class BundleCleanupPolicyConfig implements PolicyConfig {
}
