// Stand-in for the maker's library class com.jfrog.ph.acl.model.search.nuget.orderby.NugetOrderBy.
package com.jfrog.ph.acl.model.search.nuget.orderby;

/**
 * One sort key of a NuGet search.
 */
public record NugetOrderBy(NugetOrderByColumn column, NugetSortOrder order) {
}
