// Stand-in for the maker's library class com.jfrog.ph.acl.model.search.nuget.orderby.NugetSortOrder.
package com.jfrog.ph.acl.model.search.nuget.orderby;

/**
 * The direction of a sort key; the value is the SQL keyword.
 */
public enum NugetSortOrder {
    ASC("ASC"),
    DESC("DESC");

    private final String value;

    NugetSortOrder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
