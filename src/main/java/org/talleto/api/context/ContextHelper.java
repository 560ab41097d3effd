package org.talleto.api.context;

import org.springframework.context.ApplicationContext;
import org.talleto.common.home.ArtifactoryHome;

/**
 * Gives callers the beans of the running application context.
 */
public class ContextHelper {

    private static volatile ContextHelper instance;

    private final ApplicationContext context;

    private ContextHelper(ApplicationContext context) {
        this.context = context;
    }

    public static void bind(ApplicationContext context) {
        instance = new ContextHelper(context);
    }

    public static ContextHelper get() {
        if (instance == null) {
            throw new IllegalStateException("Application context is not bound");
        }
        return instance;
    }

    /**
     * @throws org.springframework.beans.BeansException when the context has no single bean of the type
     */
    public <T> T beanForType(Class<T> type) {
        return context.getBean(type);
    }

    public String getServerId() {
        return ArtifactoryHome.get().getServerId();
    }
}
