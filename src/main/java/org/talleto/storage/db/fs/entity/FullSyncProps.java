/*
 * Serializable pair of a props modification value and an md5, named item.props_modified and
 * item.props_md5 in JSON.
 */
package org.talleto.storage.db.fs.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public record FullSyncProps(
        @JsonProperty("item.props_modified")
        String modified,
        @JsonProperty("item.props_md5")
        String md5
) implements Serializable {
}
