package org.talleto.repo;

/**
 * A path inside a repository.
 */
public interface RepoPath {

    /**
     * @return {@code <repoKey>/<path>}, or the repository key alone for the repository's root
     */
    String toPath();
}
