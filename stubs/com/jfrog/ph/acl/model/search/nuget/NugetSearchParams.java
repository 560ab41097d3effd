// Stand-in for the maker's library class com.jfrog.ph.acl.model.search.nuget.NugetSearchParams.
package com.jfrog.ph.acl.model.search.nuget;

import java.util.List;

import com.jfrog.ph.acl.model.search.nuget.orderby.NugetOrderBy;

import lombok.Builder;
import lombok.Getter;

/**
 * What a NuGet search asks for: the repository, the search term (may be null) and the order.
 */
@Builder
@Getter
public class NugetSearchParams {
    private final String repoKey;
    private final String searchTerm;
    private final List<NugetOrderBy> orderBy;
}
