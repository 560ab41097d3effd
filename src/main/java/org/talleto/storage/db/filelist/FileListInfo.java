/*
 * Carries one file list task row: repository, path and a heartbeat that may be null.
 */
package org.talleto.storage.db.filelist;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.lang.Nullable;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"repo", "path", "heartbeat"})))
public class FileListInfo {
    String repo;
    String path;
    @Nullable
    Long heartbeat;
}
