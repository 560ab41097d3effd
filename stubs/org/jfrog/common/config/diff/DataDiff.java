// Stand-in for the maker's library class org.jfrog.common.config.diff.DataDiff.
package org.jfrog.common.config.diff;

/**
 * One difference between two versions of a configuration object.
 */
public interface DataDiff<T> {
}
