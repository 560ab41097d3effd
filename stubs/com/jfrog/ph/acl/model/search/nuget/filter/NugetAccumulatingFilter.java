// Stand-in for the maker's library class com.jfrog.ph.acl.model.search.nuget.filter.NugetAccumulatingFilter.
package com.jfrog.ph.acl.model.search.nuget.filter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Sees every row a NuGet search finds (its values by property key, the node id under {@code id}) and then gives
 * the node ids it keeps, in result order, with the total number of matches.
 */
public interface NugetAccumulatingFilter {

    void process(Map<String, Collection<String>> rowProps);

    Pair<List<Long>, Integer> getMatchingNodeIds();
}
