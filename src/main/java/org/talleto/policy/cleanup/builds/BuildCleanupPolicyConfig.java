package org.talleto.policy.cleanup.builds;

import org.talleto.policy.PolicyConfig;

/**
 * The settings of a build cleanup policy.
 */
public class BuildCleanupPolicyConfig implements PolicyConfig {
}
