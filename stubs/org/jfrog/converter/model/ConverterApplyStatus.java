// Stand-in for the maker's library class org.jfrog.converter.model.ConverterApplyStatus.
package org.jfrog.converter.model;

/**
 * COMPLETED and SKIPPED are final: a version recorded with one of them is not run again. SUSPENDED and FAILED are
 * retried on the next run.
 */
public enum ConverterApplyStatus {
    COMPLETED, SKIPPED, FAILED, SUSPENDED
}
