/*
 * Registers a Spring component that inherits all translation behaviour from
 * MetadataEntityTranslator unchanged.
 */
package org.talleto.storage.db.event.service.metadata.mapper;

import org.springframework.stereotype.Component;

@Component
class MetadataEntityTranslatorImpl extends MetadataEntityTranslator{
}
