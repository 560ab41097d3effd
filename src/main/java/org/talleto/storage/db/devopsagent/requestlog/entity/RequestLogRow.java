package org.talleto.storage.db.devopsagent.requestlog.entity;

import lombok.Builder;

/** Row POJO for an inbound request log entry. */
@Builder
public record RequestLogRow(
        long id,
        long requestTime,
        String traceId,
        String username,
        String httpMethod,
        String requestPath,
        int statusCode,
        long durationMs) implements RequestLogIdentifiable {}
