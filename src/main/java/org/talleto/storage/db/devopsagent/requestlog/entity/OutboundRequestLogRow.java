package org.talleto.storage.db.devopsagent.requestlog.entity;

import lombok.Builder;

/** Row POJO for an outbound request log entry. */
@Builder
public record OutboundRequestLogRow(
        long id,
        long requestTime,
        String traceId,
        String repoKey,
        String httpMethod,
        String requestUrl,
        int statusCode,
        long durationMs) implements RequestLogIdentifiable {}
