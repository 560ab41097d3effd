/*
 * Supplies one fixed query, used unchanged for every database, that counts FEDERATED_REPLICATION
 * cursors in node_event_cursor per status value.
 */
package org.talleto.storage.db.event.dao.query;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class RepoStatusQueryHandler {
    private static final String SELECT_REPO_STATUS_FEDERATED_CURSORS = "select status, count(*) AS count " +
            "from node_event_cursor " +
            "where type = 'FEDERATED_REPLICATION' " +
            "group by status";

    public String  getQueryByDBType(){
        return SELECT_REPO_STATUS_FEDERATED_CURSORS;
    }

}
