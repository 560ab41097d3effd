/*
 * Immutable four-field row holding a repository key, type, package type and config blob. Equality,
 * hashing and the string form are overridden so the blob is treated by content rather than by
 * reference.
 */
package org.talleto.storage.db.repo.entity;

/**
 * Lightweight (key, type, packageType, config blob) row for callers that do not
 * need the full {@link DbRepositoryConfig}.
 */
public record DbRepoKeyConfigBlob(String repositoryKey, String repoType, String packageType, byte[] configBlob) {
    @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Records are final, so the instanceof pattern check is effectively an exact-type
            // check. Arrays.equals treats two null blobs as equal.
            if (!(o instanceof DbRepoKeyConfigBlob other)) return false;
            return java.util.Objects.equals(repositoryKey, other.repositoryKey)
                    && java.util.Objects.equals(repoType, other.repoType)
                    && java.util.Objects.equals(packageType, other.packageType)
                    && java.util.Arrays.equals(configBlob, other.configBlob);
        }

        @Override
        public int hashCode() {
            // The blob's content hash is passed in as one more field, so rows that are equal under
            // equals share a hash.
            return java.util.Objects.hash(repositoryKey, repoType, packageType,
                    java.util.Arrays.hashCode(configBlob));
        }

        @Override
        public String toString() {
            // The blob is printed byte by byte rather than as an array reference.
            return "DbRepoKeyConfigBlob[repositoryKey=" + repositoryKey
                    + ", repoType=" + repoType
                    + ", packageType=" + packageType
                    + ", configBlob=" + java.util.Arrays.toString(configBlob) + "]";
        }
}
