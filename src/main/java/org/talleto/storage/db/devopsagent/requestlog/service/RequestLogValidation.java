package org.talleto.storage.db.devopsagent.requestlog.service;

import java.util.Set;

/**
 * Checks a captured row before it is queued: the HTTP method must be a standard verb and the status a valid HTTP
 * status code.
 */
final class RequestLogValidation {

    private static final Set<String> METHODS =
            Set.of("GET", "HEAD", "POST", "PUT", "DELETE", "CONNECT", "OPTIONS", "TRACE", "PATCH");

    private RequestLogValidation() {
    }

    static boolean isValidMethod(String method) {
        return method != null && METHODS.contains(method);
    }

    static boolean isValidStatus(int statusCode) {
        return statusCode >= 100 && statusCode <= 599;
    }
}
