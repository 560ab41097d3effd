// Stand-in for the maker's library class com.jfrog.ph.acl.model.search.nuget.NugetSearchResult.
package com.jfrog.ph.acl.model.search.nuget;

import java.util.List;

import com.jfrog.ph.acl.model.PackageArtifact;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The packages of one result page and the total number of matches.
 */
@AllArgsConstructor
@Getter
public class NugetSearchResult {
    private final List<PackageArtifact> packages;
    private final Integer total;
}
