/*
 * Default-method conversions between repository type values and the strings stored in database
 * rows, which RepositoryConfigMapper selects through the @Named qualifier on the interface plus
 * the one on each method.
 */
package org.talleto.storage.db.repo.service.mapper;

import java.util.Locale;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoDetailsType;
import org.mapstruct.Mapper;
import org.mapstruct.Named;

@Mapper
@Named("RepositoryConfigAttributesMapper")
public interface RepositoryConfigAttributesMapper {
    @Named("repoDetailTypeToLowercaseRepoTypeName")
    default String repoDetailTypeToLowercaseRepoTypeName(RepoDetailsType repoDetailsType) {
        return repoDetailsType.typeNameLowercase();
    }
    @Named("packageTypeToTypeString")
    default String packageTypeToTypeString(RepoType packageType) {
        return packageType.getType();
    }
    @Named("typeStringToPackageType")
    default RepoType typeStringToPackageType(String packageType) {
        return RepoType.fromType(packageType);
    }
    @Named("repoDetailTypeStringToRepoDetailType")
    default RepoDetailsType repoTypeNameToRepoDetailsType(String repoDetailsType) {
        // Null passes through as null; otherwise the name is lowercased with Locale.ROOT so the
        // native-name lookup ignores input case and the default locale.
        return repoDetailsType == null?null:RepoDetailsType.byNativeName(repoDetailsType.toLowerCase(Locale.ROOT));
    }
}
