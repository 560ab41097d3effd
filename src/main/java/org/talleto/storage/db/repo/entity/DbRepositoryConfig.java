/*
 * Plain data holder for one stored repository configuration row, including its revision, creation
 * and modification times and the serialized configuration bytes.
 */
package org.talleto.storage.db.repo.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Entity representing a repository configuration.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DbRepositoryConfig {
    private String key;
    private String type;
    private String packageType;
    private long revision;
    private long created;
    private long modified;
    /**
     * The serialized repository configuration
     */
    private byte[] repositoryInfoBlob;

}
