// Stand-in for the maker's library class org.jfrog.common.FileUtils.
package org.jfrog.common;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @return the size in the largest whole unit, e.g. "1 KB" for 1024 bytes (commons-io)
     */
    public static String bytesToDisplaySize(long bytes) {
        return org.apache.commons.io.FileUtils.byteCountToDisplaySize(bytes);
    }
}
