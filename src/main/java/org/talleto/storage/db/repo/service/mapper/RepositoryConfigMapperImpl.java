/*
 * Copies a RepoConfig into a new DbRepositoryConfig row, following the mappings declared on
 * RepositoryConfigMapper: type fields go through the attributes mapper, timestamps are copied, and
 * the whole config is serialised into the JSON blob.
 */
package org.talleto.storage.db.repo.service.mapper;

import org.talleto.model.RepoConfig;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.mapstruct.factory.Mappers;

public class RepositoryConfigMapperImpl implements RepositoryConfigMapper {
	/**
	 * MapStruct's factory finds the implementation by the interface name plus the Impl suffix.
	 */
	private final RepositoryConfigAttributesMapper repositoryConfigAttributesMapper =
			Mappers.getMapper(RepositoryConfigAttributesMapper.class);

	@Override
	public DbRepositoryConfig repositoryConfigToDbRepositoryConfig(RepoConfig repositoryConfig) {
		if (repositoryConfig == null) {
			return null;
		} else {
			DbRepositoryConfig dbRepositoryConfig = new DbRepositoryConfig();
			dbRepositoryConfig.setType(this.repositoryConfigAttributesMapper
					.repoDetailTypeToLowercaseRepoTypeName(repositoryConfig.getRepoType()));
			dbRepositoryConfig.setPackageType(this.repositoryConfigAttributesMapper
					.packageTypeToTypeString(repositoryConfig.getPackageType()));
			dbRepositoryConfig.setModified(repositoryConfig.getModification());
			dbRepositoryConfig.setCreated(repositoryConfig.getCreation());
			dbRepositoryConfig
					.setRepositoryInfoBlob(repositoryConfigToDbInfoBlob(repositoryConfig));
			// The key has no explicit mapping in the interface annotations and is copied by its
			// matching property name.
			dbRepositoryConfig.setKey(repositoryConfig.getKey());
			return dbRepositoryConfig;
		}
	}
}
