/*
 * Declares no members beyond AqlQueryElement; implementing it only tags an element type.
 */
package org.talleto.storage.db.aql.sql.builder.query.aql;

public interface MarkerElement  extends AqlQueryElement {

}
