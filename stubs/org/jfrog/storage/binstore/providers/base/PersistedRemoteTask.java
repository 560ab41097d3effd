// Stand-in for the maker's library class org.jfrog.storage.binstore.providers.base.PersistedRemoteTask.
package org.jfrog.storage.binstore.providers.base;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A binary task kept in the database: the task id, the checksum of the binary and the repository it belongs to.
 */
@Getter
@AllArgsConstructor
public class PersistedRemoteTask {
    private final long id;
    private final String sha1;
    private final String repoKey;
}
