/*
 * Immutable bundle of one query's text, streaming flag, hint and auto-commit change, plus a
 * snapshot of the activity that issued it. The shorter constructors chain down to the Lombok
 * all-arguments constructor.
 */
package org.talleto.storage.db.monitor;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.talleto.activity.ActivityContext;
import org.talleto.activity.CurrentActivity;

/**
 * Holds query related metadata to be passed to {@link DbQueryMonitor}.
 *
 */
@Getter
@AllArgsConstructor
public class DbQueryContext {
    private final String query;
    private final boolean isStreaming;
    private final String hint;
    private final boolean changedConnectionAutoCommit;
    private final String actionName;
    private final String actionKind;
    private final String actionGroup;
    private final String actionPackage;
    private final String actionActor;

    /**
     * Three-argument form; records no auto-commit change.
     */
    public DbQueryContext(String query, boolean isStreaming, String hint) {
        this(query, isStreaming, hint, false);
    }

    public DbQueryContext(String query, boolean isStreaming, String hint, boolean changedConnectionAutoCommit) {
        // Takes the activity from CurrentActivity at construction time, so the context reflects
        // the thread that builds it.
        this(query, isStreaming, hint, changedConnectionAutoCommit, CurrentActivity.context());
    }

    public DbQueryContext(String query, boolean isStreaming, String hint, boolean changedConnectionAutoCommit,
            ActivityContext activity) {
        // Copies five activity fields now, so later changes to the activity do not alter this
        // context.
        this(query, isStreaming, hint, changedConnectionAutoCommit,
                activity.getName(), activity.getKind(), activity.getGroup(),
                activity.getPackageType(), activity.getActor());
    }
}
