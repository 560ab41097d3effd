/*
 * Declares reading every stored event as EventInfo and deleting all events.
 */
package org.talleto.storage.db.event.service;

import java.util.List;

import org.talleto.repo.event.EventInfo;

public interface InternalEventsService {
    List<EventInfo> getAllEvents();
    void deleteAll();
}
