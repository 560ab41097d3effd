// Stand-in for the maker's library class com.jfrog.ph.acl.model.search.nuget.orderby.NugetOrderByColumn.
package com.jfrog.ph.acl.model.search.nuget.orderby;

/**
 * The columns a NuGet search can sort by; the value is the column name in the search query.
 */
public enum NugetOrderByColumn {
    ID("pkg_name"),
    VERSION("pkg_version"),
    TITLE("pkg_title");

    private final String value;

    NugetOrderByColumn(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
