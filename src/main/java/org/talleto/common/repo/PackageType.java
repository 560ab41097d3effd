package org.talleto.common.repo;

/**
 * The package formats a repository holds.
 */
public enum PackageType {
    NUGET
}
