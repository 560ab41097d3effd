package org.talleto.common.home;

/**
 * The HA settings of this server node.
 */
public class HaNodeProperties {

    private final String serverId;

    public HaNodeProperties(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }
}
