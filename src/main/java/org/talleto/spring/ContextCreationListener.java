package org.talleto.spring;

/**
 * A bean called once the application context has been created and refreshed.
 */
public interface ContextCreationListener {

    void onContextCreated();
}
