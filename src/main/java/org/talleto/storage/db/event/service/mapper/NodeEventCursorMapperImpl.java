/*
 * Converts node event cursors between the database entity and the model in both directions by
 * copying five fields through each type's builder. A null input returns null, and no field is
 * converted or checked on the way.
 */
package org.talleto.storage.db.event.service.mapper;

import org.talleto.storage.db.event.entity.DbNodeEventCursor;
import org.talleto.storage.db.event.model.NodeEventCursor;

public class NodeEventCursorMapperImpl implements NodeEventCursorMapper {
    @Override
    public NodeEventCursor dbNodeEventCursorToNodeEventCursor(DbNodeEventCursor dbNodeEventCursor) {
        // A null entity yields null rather than an empty cursor, so callers must handle a missing
        // cursor themselves.
        if ( dbNodeEventCursor == null ) {
            return null;
        }

        NodeEventCursor.NodeEventCursorBuilder nodeEventCursor = NodeEventCursor.builder();

        // Values pass through unchanged, so operator id, event marker, type, status and
        // last-updated must have matching types on both classes.
        nodeEventCursor.operatorId( dbNodeEventCursor.getOperatorId() );
        nodeEventCursor.eventMarker( dbNodeEventCursor.getEventMarker() );
        nodeEventCursor.type( dbNodeEventCursor.getType() );
        nodeEventCursor.status( dbNodeEventCursor.getStatus() );
        nodeEventCursor.lastUpdated( dbNodeEventCursor.getLastUpdated() );

        return nodeEventCursor.build();
    }

    @Override
    public DbNodeEventCursor nodeEventCursorToDbNodeEventCursor(NodeEventCursor eventCursor) {
        // Mirrors the other method field for field, so a round trip keeps these five fields.
        if ( eventCursor == null ) {
            return null;
        }

        DbNodeEventCursor.Builder dbNodeEventCursor = DbNodeEventCursor.builder();

        dbNodeEventCursor.operatorId( eventCursor.getOperatorId() );
        dbNodeEventCursor.eventMarker( eventCursor.getEventMarker() );
        dbNodeEventCursor.type( eventCursor.getType() );
        dbNodeEventCursor.status( eventCursor.getStatus() );
        dbNodeEventCursor.lastUpdated( eventCursor.getLastUpdated() );

        return dbNodeEventCursor.build();
    }
}
