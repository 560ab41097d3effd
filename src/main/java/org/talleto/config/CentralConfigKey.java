package org.talleto.config;

/**
 * Parts of the central configuration a reloadable service listens on.
 */
public enum CentralConfigKey {
    none
}
