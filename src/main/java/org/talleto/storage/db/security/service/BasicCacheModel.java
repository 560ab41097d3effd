package org.talleto.storage.db.security.service;

/**
 * The kind of model a {@link VersionCache} holds.
 */
public interface BasicCacheModel {
}
