/*
 * Contract for migration info payloads, each reporting its model class.
 */
package org.talleto.storage.db.init.migration.model;

public interface MigrationInfoBlob {

    Class getModel();
}
