package com.obnomex.events;

/**
 * Receiver of EventBus events, called on the main thread.
 */
public interface EventListener {

    /**
     * @return true to stay registered for this event name, false to be removed from it
     */
    boolean onEvent(String event, Object data);
}
