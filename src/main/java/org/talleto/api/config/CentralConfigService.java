package org.talleto.api.config;

import org.talleto.descriptor.config.CentralConfigDescriptor;

/**
 * Gives the central configuration of the server.
 */
public interface CentralConfigService {

    CentralConfigDescriptor getDescriptor();
}
