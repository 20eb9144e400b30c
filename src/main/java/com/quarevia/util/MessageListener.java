package com.quarevia.util;

/**
 * An interface for messages sent from any service.
 */
public interface MessageListener {
    /**
     * The meaning and type of param depend on the sending service, and it may be null.
     */
    public void messageReceived(String message, Object param);
}
