package org.talleto.storage.db.fs.entity;

import lombok.Builder;

import org.talleto.quartz.task.history.QuartzTaskHistoryInfo;

/**
 * @param runId            primary key
 * @param externalId       external id
 * @param taskType         task type
 * @param startedDate      start instance
 * @param finishedDate     finish instance
 * @param lastModifiedDate last modified instance
 * @param status           task full status
 * @param statusMessage    status message
 * @param deleted          is deleted record false is default
 * @param taskId           task id
 * @param serverId         server id
 * @param manualTrigger    task is triggered or not
 * @param username         username
 */

@Builder(toBuilder = true)
public record QuartzTaskHistoryRecord(
        int runId,
        String externalId,
        String taskType,
        long startedDate,
        long finishedDate,
        long lastModifiedDate,
        QuartzTaskHistoryInfo.Status status,
        String statusMessage,
        boolean deleted,
        String taskId,
        String serverId,
        boolean manualTrigger,
        String username
) {

    /**
     * runId 0, finishedDate -1 and statusMessage null. started and lastModified come from two
     * separate clock reads, so they can differ by a millisecond.
     */
    public QuartzTaskHistoryRecord(String externalId, String taskType, QuartzTaskHistoryInfo.Status status, String taskId,
                                   String serverId, boolean manualTrigger, String username) {
        this(0, externalId, taskType, System.currentTimeMillis(), -1, System.currentTimeMillis(), status, null, false,
                taskId, serverId, manualTrigger, username);
    }

    /**
     * Lombok keeps these hand-declared fields, so their initializers act as defaults, taken when
     * the builder is created. startedDate equals lastModifiedDate unless it is set. toBuilder
     * overwrites all of them.
     */
    public static class QuartzTaskHistoryRecordBuilder {
        private long lastModifiedDate = System.currentTimeMillis();
        private long startedDate = lastModifiedDate;

        private long finishedDate = -1;
    }
}
