package com.obnomex.analytics;

/**
 * Receives messages passed between the processes of the application
 */

public interface MultiProcessListener {
    /**
     * called when a message is received
     *
     * @param action the message intent
     * @param data   the message data
     * @return true to stop passing the message to further listeners
     */
    public boolean handleMessage(String action, String data);

}
