package org.talleto.aql.model;

/**
 * The type of a repository item.
 */
public enum AqlItemTypeEnum {
    file, folder
}
