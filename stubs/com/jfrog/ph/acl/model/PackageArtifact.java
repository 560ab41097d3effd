// Stand-in for the maker's library class com.jfrog.ph.acl.model.PackageArtifact.
package com.jfrog.ph.acl.model;

import com.google.common.collect.SetMultimap;

import lombok.Builder;
import lombok.Getter;

import org.talleto.common.repo.PackageType;

/**
 * A package (or file) found by a package search, with its properties.
 */
@Builder
@Getter
public class PackageArtifact {
    private final String name;
    private final boolean file;
    private final PackageType packageType;
    private final long downloadCount;
    private final SetMultimap<String, String> properties;
}
