package org.talleto.storage.db.devopsagent.requestlog.service;

import lombok.Getter;

/**
 * Request log failure carrying the HTTP status code to respond with,
 * e.g. 400 validation, 501 feature disabled, 500 internal.
 */
@Getter
public class RequestLogException extends RuntimeException {

    /**
     * Status for the response: 400 for bad input, 500 for a wrapped SQLException, 501 when the
     * feature is disabled.
     */
    private final int statusCode;

    public RequestLogException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * Used for the 500 case so the SQLException stays attached as the cause.
     */
    public RequestLogException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }
}
