package org.talleto.storage.db.repo.service.mapper;

import org.talleto.model.RepoConfig;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.jfrog.common.JsonUtils;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(uses = RepositoryConfigAttributesMapper.class)
public interface RepositoryConfigMapper {
    /**
     * Besides the column fields, the whole RepoConfig (source ".") also goes into
     * repositoryInfoBlob, converted by the RepoConfig-to-byte[] method below.
     */
    @Mappings({
            @Mapping(source = "repoType", target = "type", qualifiedByName = {
                    "RepositoryConfigAttributesMapper",
                    "repoDetailTypeToLowercaseRepoTypeName" }),
            @Mapping(source = "packageType", target = "packageType", qualifiedByName = {
                    "RepositoryConfigAttributesMapper",
                    "packageTypeToTypeString" }),
            @Mapping(source = "baseConfig", target = "."),//can use target = ".", that means full POJO
            @Mapping(source = "modification", target = "modified"),
            @Mapping(source = "creation", target = "created"),
            @Mapping(source = ".", target = "repositoryInfoBlob")

    })
    DbRepositoryConfig repositoryConfigToDbRepositoryConfig(RepoConfig repositoryConfig);

    /**
     * A null config gives an empty array, never null.
     */
    default byte[] repositoryConfigToDbInfoBlob(RepoConfig repositoryConfig) {
        if (repositoryConfig != null) {
            return JsonUtils.getInstance().valueToByteArray(repositoryConfig);
        }
        return new byte[0];
    }

    /**
     * The JSON blob holds the config, read by RepoConfigBlobReader. The timestamps are then taken
     * from the row columns and override whatever the blob held. A null row, or a row of an unknown
     * package type that the reader skips, gives null.
     */
    default RepoConfig dbInfoBlobToRepositoryConfig(DbRepositoryConfig dbRepositoryConfig) {
        if (dbRepositoryConfig != null) {
            RepoConfig repoConfig = RepoConfigBlobReader.read(dbRepositoryConfig);
            if (repoConfig == null) {
                return null;
            }
            repoConfig.setModification(dbRepositoryConfig.getModified());
            repoConfig.setCreation(dbRepositoryConfig.getCreated());
            return repoConfig;
        }
        return null;
    }
}
