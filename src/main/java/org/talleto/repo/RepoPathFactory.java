package org.talleto.repo;

/**
 * Creates repository paths.
 */
public final class RepoPathFactory {

    private RepoPathFactory() {
    }

    /**
     * @param path {@code <repoKey>/<path>}: the repository key is the part before the first '/'
     */
    public static RepoPath create(String path) {
        int slash = path.indexOf('/');
        return slash < 0 ? new RepoPathImpl(path, "") : new RepoPathImpl(path.substring(0, slash), path.substring(slash + 1));
    }

    private record RepoPathImpl(String repoKey, String path) implements RepoPath {
        @Override
        public String toPath() {
            return path.isEmpty() ? repoKey : repoKey + "/" + path;
        }
    }
}
