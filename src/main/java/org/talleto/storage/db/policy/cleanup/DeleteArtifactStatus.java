/*
 * Lists the outcomes of deleting one artifact, each with a fixed integer code, and resolves a code
 * back to its constant or to the constant's name.
 */
package org.talleto.storage.db.policy.cleanup;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum DeleteArtifactStatus{
	DELETED(0),
	SKIPPED(1),
	ERROR(2),
	NOT_FOUND(3),
	ARCHIVED(4),
	DRY_RUN_COMPLETED(5),
	DRY_RUN_ERROR(6),
    RESTORE_NOT_INITIALIZED(7),
    PENDING_WARM(8),
    WARMED(9),
    RESTORED(10),
    PARTIALLY_DELETED(11),
    INTERNAL_ERROR(12);

	@Getter
	private final int code;

	/**
	 * Returns the constant's name for a code, such as 4 giving "ARCHIVED", or null when no
	 * constant has that code.
	 */
	public static String getByCode(int code) {
		DeleteArtifactStatus deleteStatus = getForCode(code);
		return deleteStatus != null? deleteStatus.toString() : null;
	}

	/**
	 * Scans all constants in declaration order and returns the first one with a matching code, or
	 * null.
	 */
	public static DeleteArtifactStatus getForCode(int code) {
		return Arrays.stream(DeleteArtifactStatus.values())
				.filter(v -> v.getCode() == code)
				.findFirst()
				.orElse(null);
	}
}
