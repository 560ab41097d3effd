/*
 * Extends BuildStoreService with lookups used inside the storage layer. These lookups return the
 * build entity for a run, dependency file infos for a build name, number and project, and artifact
 * node infos narrowed by include and exclude patterns. A fourth lookup returns dependency nodes,
 * grouped in a map, for a list of sha1 values.
 */
package org.talleto.storage.db.build.service;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.talleto.api.build.BuildFileInfo;
import org.talleto.api.build.BuildNodeInfo;
import org.talleto.api.build.BuildWrapper;
import org.talleto.build.BuildRun;
import org.talleto.storage.build.service.BuildStoreService;
import org.talleto.storage.db.build.entity.BuildEntity;
import org.talleto.storage.db.fs.entity.Node;

public interface InternalBuildStoreService extends BuildStoreService {
    BuildEntity getBuildEntity(BuildRun buildRun);

    @NonNull
    List<BuildFileInfo> getBuildDependencies(@NonNull String buildName, @NonNull String buildNumber,
                                             @NonNull String projectKey);

    /**
     * Either pattern list may be null, as the annotations allow, while the wrapper itself is
     * required.
     */
    @NonNull
    List<BuildNodeInfo> getBuildArtifacts(@NonNull BuildWrapper buildWrapper, @Nullable List<String> includePatterns,
                                          @Nullable List<String> excludePatterns);

    /**
     * Takes a required list of sha1 values and returns Node lists grouped under String keys.
     */
    Map<String, List<Node>> selectDependencyNodesBySha1(@NonNull List<String> sha1s);
}
