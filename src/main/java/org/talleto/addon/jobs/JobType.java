package org.talleto.addon.jobs;

/**
 * The kind of a background job. The kinds belong to the jobs add-on, which is not part of this project; the
 * storage layer uses the type only.
 */
public enum JobType {
}
