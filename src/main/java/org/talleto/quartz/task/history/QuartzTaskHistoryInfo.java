package org.talleto.quartz.task.history;

/**
 * A run of a scheduled task as its history records it.
 */
public class QuartzTaskHistoryInfo {

    /**
     * The state of a run; stored by its name.
     */
    public enum Status {
        SCHEDULED, RUNNING, STOPPED, FINISHED, FAILED
    }
}
