package org.talleto.model;

import lombok.Data;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoDetailsType;

/**
 * The configuration of a repository, stored as JSON in the repository config tables.
 */
@Data
public class RepoConfig {
    private String key;
    private RepoDetailsType repoType;
    private RepoType packageType;
    /** Creation time in epoch milliseconds; 0 when not set. */
    private long creation;
    /** Last modification time in epoch milliseconds; 0 when not set. */
    private long modification;
}
