/*
 * Concrete subclass of MigrationInfoBlobTranslator that adds no members of its own.
 */
package org.talleto.storage.db.init.migration.service.mapper;

public class MigrationInfoBlobTranslatorImpl extends MigrationInfoBlobTranslator {
}
