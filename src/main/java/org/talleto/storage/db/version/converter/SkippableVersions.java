/*
 * Maps skippable converter names to the database versions they cover, and checks a version against
 * the names listed in configuration.
 */
package org.talleto.storage.db.version.converter;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.talleto.common.ConstantValues;
import org.talleto.storage.db.version.ArtifactoryDBVersion;
import org.jfrog.converter.DbVersion;

public class SkippableVersions {

    public enum SkippableConverters {
        NODE_PROPS_VARCHAR_PATTERN_OPS("node_props_varchar_pattern_ops");

        @Getter
        private final String name;

        @ConstructorProperties("name")
        SkippableConverters(String name) {
            this.name = name;
        }
    }

    /**
     * Keys are the enum's lower-case names; each maps to the versions whose converters may be
     * skipped.
     */
    private static final Map<String, List<DbVersion>> converters = Map.of(
            SkippableConverters.NODE_PROPS_VARCHAR_PATTERN_OPS.getName(), List.of(ArtifactoryDBVersion.v120,
                    ArtifactoryDBVersion.v121, ArtifactoryDBVersion.v122, ArtifactoryDBVersion.v123,
                    ArtifactoryDBVersion.v124, ArtifactoryDBVersion.v125)
    );

    /**
     * Each configured name is lower-cased before lookup, so NODE_PROPS_VARCHAR_PATTERN_OPS matches
     * its key, and an unknown name maps to an empty list and is ignored. With that name
     * configured, v122 returns true and a version outside v120 to v125 returns false.
     */
    public static boolean shouldSkipConverter(DbVersion version) {
        for (String converter : ConstantValues.skipSkippableDbConverters.getList()) {
            List<DbVersion> versions = converters.getOrDefault(converter.toLowerCase(), List.of());
            if (versions.contains(version)) {
                return true;
            }
        }
        return false;
    }
}
