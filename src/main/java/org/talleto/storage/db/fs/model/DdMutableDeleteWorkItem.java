/*
 * Work-queue item holding the id of a node to delete; getUniqueKey returns that id as text, so
 * equal ids give equal keys.
 */
package org.talleto.storage.db.fs.model;

import jakarta.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.workqueue.WorkItem;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DdMutableDeleteWorkItem extends WorkItem {
    private long id;

    @Nonnull
    public String getUniqueKey() {
        return String.valueOf(id);
    }
}
