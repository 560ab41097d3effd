package org.talleto.activity;

/**
 * The fields of the activity the current thread works for, each held per thread.
 */
public enum CurrentActivity {
    KIND, GROUP, NAME, PACKAGE, ACTOR;

    private final ThreadLocal<String> value = new ThreadLocal<>();

    public String get() {
        return value.get();
    }

    public void set(String newValue) {
        value.set(newValue);
    }

    public static ActivityContext context() {
        return new ActivityContext(KIND.get(), GROUP.get(), NAME.get(), PACKAGE.get(), ACTOR.get());
    }
}
