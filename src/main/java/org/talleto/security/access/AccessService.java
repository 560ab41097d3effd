package org.talleto.security.access;

/**
 * The access service of the host program (named as an initialisation dependency).
 */
public interface AccessService {
}
