/*
 * Turns a failed download's exception, plus an optional HTTP status code, into a NetworkError
 * holding a category, a user message, technical details, a retry flag and a delay in seconds.
 * getRetryMessage then builds display text from that result and the attempt counters. classify
 * checks in a fixed order: first an HTTP code of 400 or more, then the exception's type, then
 * substrings of its lower-cased message. Anything unmatched becomes UNKNOWN_ERROR with a 10-second
 * retry, and the class keeps no state.
 */
package com.quarevia.util;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedByInterruptException;

public class NetworkErrorClassifier {
    
    /**
     * ACCESS_DENIED covers both HTTP 4xx results and local "access is denied" I/O failures, and
     * CONNECTION_INTERRUPTED covers both socket drops and ClosedByInterruptException.
     */
    public enum ErrorType {
        NO_INTERNET,
        SERVER_UNREACHABLE,
        CONNECTION_TIMEOUT,
        CONNECTION_INTERRUPTED,
        SERVER_ERROR,
        ACCESS_DENIED,
        UNKNOWN_ERROR
    }
    
    /**
     * Classification result with user-friendly information
     */
    public static class NetworkError {
        private final ErrorType type;
        private final String userMessage;
        private final String technicalDetails;
        private final boolean shouldRetry;
        /**
         * Every result from classify with shouldRetry false has a delay of 0; for retryable
         * results, 0 would make getRetryMessage print "Retrying..." with no wait.
         */
        private final int retryDelaySeconds;
        
        public NetworkError(ErrorType type, String userMessage, String technicalDetails, 
                          boolean shouldRetry, int retryDelaySeconds) {
            this.type = type;
            this.userMessage = userMessage;
            this.technicalDetails = technicalDetails;
            this.shouldRetry = shouldRetry;
            this.retryDelaySeconds = retryDelaySeconds;
        }
        
        public ErrorType getType() { return type; }
        public String getUserMessage() { return userMessage; }
        public String getTechnicalDetails() { return technicalDetails; }
        public boolean shouldRetry() { return shouldRetry; }
        public int getRetryDelaySeconds() { return retryDelaySeconds; }
    }
    
    /**
     * Classifies an exception into a user-friendly network error
     * 
     * @param exception The exception that occurred during download
     * @param httpResponseCode HTTP response code if available (0 if not HTTP)
     * @return NetworkError with classification and user-friendly message
     */
    public static NetworkError classify(Exception exception, int httpResponseCode) {
        // exception must be non-null because getClass is called on it unconditionally; a null
        // message still yields details such as "SocketException: null".
        String exceptionClass = exception.getClass().getSimpleName();
        String exceptionMessage = exception.getMessage();
        String technicalDetails = exceptionClass + ": " + exceptionMessage;
        
        // HTTP error codes
        if (httpResponseCode > 0) {
            // 404 is tested before the 4xx range so it gets its own message; codes 1 to 399 match
            // no branch here and fall through to the exception checks.
            if (httpResponseCode == 404) {
                return new NetworkError(
                    ErrorType.ACCESS_DENIED,
                    "File not found on server",
                    "HTTP " + httpResponseCode,
                    false, // Don't retry 404
                    0
                );
            } else if (httpResponseCode >= 400 && httpResponseCode < 500) {
                return new NetworkError(
                    ErrorType.ACCESS_DENIED,
                    "Access denied by server",
                    "HTTP " + httpResponseCode,
                    false, // Don't retry client errors
                    0
                );
            } else if (httpResponseCode >= 500) {
                // Every code from 500 up, including values above 599, is treated as a temporary
                // server fault with a 30-second wait.
                return new NetworkError(
                    ErrorType.SERVER_ERROR,
                    "Server temporarily unavailable",
                    "HTTP " + httpResponseCode,
                    true, // Server errors might resolve
                    30 // Wait 30 seconds before retry
                );
            }
        }
        
        // UnknownHostException - can't resolve server
        if (exception instanceof UnknownHostException) {
            return new NetworkError(
                ErrorType.SERVER_UNREACHABLE,
                "Cannot reach download server. Please check your internet connection.",
                technicalDetails,
                true,
                15 // Wait 15 seconds
            );
        }
        
        // SocketTimeoutException - connection timeout
        if (exception instanceof SocketTimeoutException) {
            // Lower-casing makes the match case-insensitive; a message containing "connect" counts
            // as failing to establish the link (10 s), while a null or other message is treated as
            // a slow connection and retried after 5 s.
            if (exceptionMessage != null && exceptionMessage.toLowerCase().contains("connect")) {
                return new NetworkError(
                    ErrorType.SERVER_UNREACHABLE,
                    "Server connection timeout. Please check your internet connection.",
                    technicalDetails,
                    true,
                    10
                );
            } else {
                return new NetworkError(
                    ErrorType.CONNECTION_TIMEOUT,
                    "Connection is slow or unstable. Download may take longer than expected.",
                    technicalDetails,
                    true,
                    5
                );
            }
        }
        
        // SocketException - connection lost
        if (exception instanceof SocketException) {
            // A null message skips the substring tests and reaches the generic interrupted result
            // below.
            if (exceptionMessage != null) {
                // Either phrase maps to NO_INTERNET with the longest socket wait, 20 seconds.
                if (exceptionMessage.toLowerCase().contains("network is unreachable") ||
                    exceptionMessage.toLowerCase().contains("no route to host")) {
                    return new NetworkError(
                        ErrorType.NO_INTERNET,
                        "No internet connection detected. Please check your network settings.",
                        technicalDetails,
                        true,
                        20
                    );
                } else if (exceptionMessage.toLowerCase().contains("connection reset")) {
                    return new NetworkError(
                        ErrorType.CONNECTION_INTERRUPTED,
                        "Connection was interrupted. Attempting to reconnect...",
                        technicalDetails,
                        true,
                        5
                    );
                }
            }
            return new NetworkError(
                ErrorType.CONNECTION_INTERRUPTED,
                "Network connection was interrupted. Attempting to reconnect...",
                technicalDetails,
                true,
                5
            );
        }
        
        // ClosedByInterruptException - user cancelled
        if (exception instanceof ClosedByInterruptException) {
            return new NetworkError(
                ErrorType.CONNECTION_INTERRUPTED,
                "Download was cancelled by user",
                technicalDetails,
                false, // Don't retry if cancelled
                0
            );
        }
        
        // IOException - general I/O problems
        if (exception instanceof IOException) {
            // UnknownHostException, SocketTimeoutException, SocketException and
            // ClosedByInterruptException are all IOException subclasses, so they must be tested
            // first; here only messages containing "access is denied" match, and every other
            // IOException falls through to UNKNOWN_ERROR.
            if (exceptionMessage != null && exceptionMessage.toLowerCase().contains("access is denied")) {
                return new NetworkError(
                    ErrorType.ACCESS_DENIED,
                    "File access denied. Please check file permissions.",
                    technicalDetails,
                    false, // Don't retry permission issues
                    0
                );
            }
        }
        
        // Unknown error - default to retrying
        return new NetworkError(
            ErrorType.UNKNOWN_ERROR,
            "An unexpected network error occurred. Retrying...",
            technicalDetails,
            true,
            10
        );
    }
    
    /**
     * Gets a formatted retry message for the user
     */
    public static String getRetryMessage(NetworkError error, int attemptNumber, int maxAttempts) {
        // A non-retryable error returns its message unchanged, without attempt counts.
        if (!error.shouldRetry()) {
            return error.getUserMessage();
        }
        
        String message = error.getUserMessage();
        String attemptInfo;
        
        // Integer.MAX_VALUE marks unlimited attempts, so only the current number is shown.
        if (maxAttempts == Integer.MAX_VALUE) {
            attemptInfo = String.format(" (attempt %d)", attemptNumber);
        } else {
            attemptInfo = String.format(" (attempt %d/%d)", attemptNumber, maxAttempts);
        }
        
        if (error.getRetryDelaySeconds() > 0) {
            // For a 5xx result on attempt 2 of 5 this yields "Server temporarily unavailable
            // Retrying in 30 seconds... (attempt 2/5)".
            message += " Retrying in " + error.getRetryDelaySeconds() + " seconds..." + attemptInfo;
        } else {
            message += " Retrying..." + attemptInfo;
        }
        
        return message;
    }
}
