package org.talleto.addon;

import java.util.List;

/**
 * Hands out the add-ons of the server by type.
 */
public class AddonsManager {

    private final List<Object> addons;

    public AddonsManager(Object... addons) {
        this.addons = List.of(addons);
    }

    /**
     * @throws IllegalStateException when no add-on of the type is installed
     */
    public <T> T addonByType(Class<T> type) {
        return addons.stream().filter(type::isInstance).map(type::cast).findFirst()
                .orElseThrow(() -> new IllegalStateException("No add-on of type " + type.getName()));
    }
}
