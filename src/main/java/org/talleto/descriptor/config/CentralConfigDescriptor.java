package org.talleto.descriptor.config;

import lombok.Value;

/**
 * The central configuration of the server (the settings the storage layer reads).
 */
@Value
public class CentralConfigDescriptor {
    boolean forceNativeDbLocksMechanismInAutoMode;
}
