package org.talleto.addon.jobs;

/**
 * The state of a background job. The states belong to the jobs add-on, which is not part of this project; the
 * storage layer uses the type only.
 */
public enum JobStatus {
}
