/*
 * Empty implementation; every conversion comes from the interface's default methods.
 */
package org.talleto.storage.db.repo.service.mapper;

public class RepositoryConfigAttributesMapperImpl implements RepositoryConfigAttributesMapper {
}
