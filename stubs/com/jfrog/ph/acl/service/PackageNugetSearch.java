// Stand-in for the maker's library class com.jfrog.ph.acl.service.PackageNugetSearch.
package com.jfrog.ph.acl.service;

import com.jfrog.ph.acl.model.search.nuget.NugetSearchParams;
import com.jfrog.ph.acl.model.search.nuget.NugetSearchResult;
import com.jfrog.ph.acl.model.search.nuget.filter.NugetAccumulatingFilter;

/**
 * Searches the NuGet packages of a repository; the filter decides which matching rows make the result.
 */
public interface PackageNugetSearch {

    NugetSearchResult searchNugetPackageV3(NugetSearchParams searchParams, NugetAccumulatingFilter packageFilter);

    NugetSearchResult searchNugetPackageV2(NugetSearchParams searchParams, NugetAccumulatingFilter packageFilter);
}
