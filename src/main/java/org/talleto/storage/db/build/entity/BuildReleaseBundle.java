/*
 * Serializable immutable pair of repository key and name, where Lombok rejects null components.
 */
package org.talleto.storage.db.build.entity;

import java.io.Serializable;

import lombok.NonNull;

public record BuildReleaseBundle(@NonNull String repoKey,
                                 @NonNull String name) implements Serializable {
}
