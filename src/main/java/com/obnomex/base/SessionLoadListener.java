/*
 * Receives the Result of a session load.
 */
package com.obnomex.base;

public interface SessionLoadListener
{
    void onLoaded(Result<Session> session);
}
