package org.talleto.storage.db.devopsagent.requestlog.entity;

/**
 * Minimal contract the keyset cursor in {@code AbstractRequestLogServiceImpl.shapeResult}
 * needs from a row POJO. Both inbound and outbound rows expose all four as
 * cheap accessor reads; the abstract service derives the {@code Cursor} from
 * the last row of a page without an explicit caller mapper.
 */
public interface RequestLogIdentifiable {
    /**
     * id and requestTime feed the keyset Cursor; statusCode and httpMethod are checked in enqueue
     * before a row is queued.
     */
    long id();
    long requestTime();
    int statusCode();
    String httpMethod();
}
