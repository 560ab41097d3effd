package org.talleto.policy;

/**
 * The settings of a policy, stored as JSON; each implementation is a Jackson bean.
 */
public interface PolicyConfig {
}
