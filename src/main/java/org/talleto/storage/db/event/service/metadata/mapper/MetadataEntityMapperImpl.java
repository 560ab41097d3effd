/*
 * Converts mutable metadata BOM and artifact metadata objects into metadata client package,
 * version and file models. Plain fields are copied directly, and most are skipped when null so the
 * target keeps its own value. Modified time, licenses, user properties, qualifiers and tags go
 * through the injected base mapper and translator. Every method returns null for a null source.
 * Package mapping has two forms: one fills a new MetadataPackageImpl, the other fills whatever
 * createMdsPackage returns for a supplied proxy.
 */
package org.talleto.storage.db.event.service.metadata.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.talleto.mapper.ArtifactoryBaseMapper;
import org.talleto.storage.db.event.service.metadata.model.MutableArtifactMetadata;
import org.talleto.storage.db.event.service.metadata.model.MutableMetadataEntityBOM;
import org.jfrog.metadata.client.model.MetadataFile;
import org.jfrog.metadata.client.model.MetadataLicense;
import org.jfrog.metadata.client.model.MetadataPackage;
import org.jfrog.metadata.client.model.MetadataPackageImpl;
import org.jfrog.metadata.client.model.MetadataQualifierEntity;
import org.jfrog.metadata.client.model.MetadataUserProperty;
import org.jfrog.metadata.client.model.MetadataVersion;
import org.jfrog.metadata.client.model.MetadataVersionRepo;
import org.jfrog.metadata.client.model.MetadataVersionTagEntity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MetadataEntityMapperImpl implements MetadataEntityMapper {

    /**
     * Turns license names, property maps, qualifiers and tags into client entities for the version
     * mapping.
     */
    @Autowired
    private MetadataEntityTranslator metadataEntityTranslator;

    /**
     * Supplies the epoch-to-ISO-8601 conversion used for the version's modified time.
     */
    @Autowired
    private ArtifactoryBaseMapper artifactoryBaseMapper;

    /**
     * Only pkgid, package type, name, website URL and issues URL reach the package; every other
     * BOM field is ignored here.
     */
    @Override
    public MetadataPackageImpl metadataBomToMdsPackage(MutableMetadataEntityBOM metadataBom) {
        if ( metadataBom == null ) {
            return null;
        }

        MetadataPackageImpl metadataPackageImpl = new MetadataPackageImpl();

        // Skipping nulls leaves the new object's own default in place instead of writing null over
        // it.
        if ( metadataBom.getPkgid() != null ) {
            metadataPackageImpl.setPkgid( metadataBom.getPkgid() );
        }
        if ( metadataBom.getPackageType() != null ) {
            metadataPackageImpl.setPackageType( metadataBom.getPackageType() );
        }
        if ( metadataBom.getName() != null ) {
            metadataPackageImpl.setName( metadataBom.getName() );
        }
        if ( metadataBom.getWebsiteUrl() != null ) {
            metadataPackageImpl.setWebsiteUrl( metadataBom.getWebsiteUrl() );
        }
        if ( metadataBom.getIssuesUrl() != null ) {
            metadataPackageImpl.setIssuesUrl( metadataBom.getIssuesUrl() );
        }

        return metadataPackageImpl;
    }

    /**
     * Copies the same five fields as the one-argument form, but into the package from
     * createMdsPackage for the proxy, and returns it under the interface type.
     */
    @Override
    public MetadataPackage metadataBomToMdsPackage(MutableMetadataEntityBOM metadataBom,
                                                   MetadataPackage metadataPackageProxy) {
        if ( metadataBom == null ) {
            return null;
        }

        // Because null BOM fields are skipped below, any value already held by this package is
        // kept wherever the BOM has none.
        MetadataPackage metadataPackage = createMdsPackage(metadataPackageProxy);

        if ( metadataBom.getPkgid() != null ) {
            metadataPackage.setPkgid( metadataBom.getPkgid() );
        }
        if ( metadataBom.getPackageType() != null ) {
            metadataPackage.setPackageType( metadataBom.getPackageType() );
        }
        if ( metadataBom.getName() != null ) {
            metadataPackage.setName( metadataBom.getName() );
        }
        if ( metadataBom.getWebsiteUrl() != null ) {
            metadataPackage.setWebsiteUrl( metadataBom.getWebsiteUrl() );
        }
        if ( metadataBom.getIssuesUrl() != null ) {
            metadataPackage.setIssuesUrl( metadataBom.getIssuesUrl() );
        }

        return metadataPackage;
    }

    @Override
    public MetadataVersion metadataBomToMdsVersion(MutableMetadataEntityBOM metadataBom) {
        if ( metadataBom == null ) {
            return null;
        }

        MetadataVersion metadataVersion = new MetadataVersion();

        // Unlike the other fields, modified is set with no null check, so whatever epochToIso8601
        // returns for the BOM's value is stored, null included.
        metadataVersion.setModified( artifactoryBaseMapper.epochToIso8601( metadataBom.getModified() ) );
        // Each translator result is applied only when non-null, so a null result leaves the
        // version's own licenses, properties, qualifiers or tags as they were.
        List<MetadataLicense> licenses = metadataEntityTranslator.licensesNamesToMdsLicense(
                metadataBom.getLicenses() );
        if ( licenses != null ) {
            metadataVersion.setLicenses( licenses );
        }
        List<MetadataUserProperty> userProperties = metadataEntityTranslator.propertyMapToMdsUserPropertyList(
                metadataBom.getUserProperties() );
        if ( userProperties != null ) {
            metadataVersion.setUserProperties( userProperties );
        }
        List<MetadataQualifierEntity> qualifiers = metadataEntityTranslator.createMdsQualifiers(
                metadataBom.getQualifiers() );
        if ( qualifiers != null ) {
            metadataVersion.setQualifiers( qualifiers );
        }
        Set<MetadataVersionTagEntity> tags = metadataEntityTranslator.createMdsTags( metadataBom.getTags() );
        if ( tags != null ) {
            metadataVersion.setTags( tags );
        }
        // The BOM's version string becomes the version's name.
        if ( metadataBom.getVersion() != null ) {
            metadataVersion.setName( metadataBom.getVersion() );
        }
        if ( metadataBom.getPkgid() != null ) {
            metadataVersion.setPkgid( metadataBom.getPkgid() );
        }
        if ( metadataBom.getDescription() != null ) {
            metadataVersion.setDescription( metadataBom.getDescription() );
        }
        // The list is copied into a new ArrayList so later changes to the BOM's list do not reach
        // the version, though both lists hold the same repo objects.
        List<MetadataVersionRepo> repos = metadataBom.getRepos();
        if ( repos != null ) {
            metadataVersion.setRepos( new ArrayList<MetadataVersionRepo>( repos ) );
        }

        return metadataVersion;
    }

    /**
     * Builds a file entry from artifact metadata; name, MIME type, the three checksums, arch and
     * dist are copied only when non-null.
     */
    @Override
    public MetadataFile metadataBomToMdsFile(MutableArtifactMetadata mutableArtifactMetadata) {
        if ( mutableArtifactMetadata == null ) {
            return null;
        }

        MetadataFile metadataFile = new MetadataFile();

        if ( mutableArtifactMetadata.getArtifactName() != null ) {
            metadataFile.setName( mutableArtifactMetadata.getArtifactName() );
        }
        if ( mutableArtifactMetadata.getArtifactMimeType() != null ) {
            metadataFile.setMimeType( mutableArtifactMetadata.getArtifactMimeType() );
        }
        // Length is written without a null check, unlike the string fields around it.
        metadataFile.setLength( mutableArtifactMetadata.getArtifactLength() );
        if ( mutableArtifactMetadata.getSha1() != null ) {
            metadataFile.setSha1( mutableArtifactMetadata.getSha1() );
        }
        if ( mutableArtifactMetadata.getSha256() != null ) {
            metadataFile.setSha256( mutableArtifactMetadata.getSha256() );
        }
        if ( mutableArtifactMetadata.getMd5() != null ) {
            metadataFile.setMd5( mutableArtifactMetadata.getMd5() );
        }
        if ( mutableArtifactMetadata.getArch() != null ) {
            metadataFile.setArch( mutableArtifactMetadata.getArch() );
        }
        if ( mutableArtifactMetadata.getDist() != null ) {
            metadataFile.setDist( mutableArtifactMetadata.getDist() );
        }
        // The lead flag is likewise always written, so a false from isLead replaces whatever the
        // new file held.
        metadataFile.setLead( mutableArtifactMetadata.isLead() );

        return metadataFile;
    }
}
