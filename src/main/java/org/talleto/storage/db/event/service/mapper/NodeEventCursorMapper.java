/*
 * Declares two-way conversion between the database cursor entity and the node event cursor model,
 * marked for MapStruct.
 */
package org.talleto.storage.db.event.service.mapper;

import org.talleto.storage.db.event.entity.DbNodeEventCursor;
import org.talleto.storage.db.event.model.NodeEventCursor;
import org.mapstruct.Mapper;

@Mapper
public interface NodeEventCursorMapper {

    NodeEventCursor dbNodeEventCursorToNodeEventCursor(DbNodeEventCursor eventCursor);

    DbNodeEventCursor nodeEventCursorToDbNodeEventCursor(NodeEventCursor eventCursor);
}
