package org.talleto.policy.cleanup.builds;

import org.talleto.policy.Policy;

/**
 * A cleanup policy over builds.
 */
public class BuildCleanupPolicy extends Policy<BuildCleanupPolicyConfig> {
}
