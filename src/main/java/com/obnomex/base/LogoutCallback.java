/*
 * Receives whether a logout finished with the app ready.
 */
package com.obnomex.base;

public interface LogoutCallback
{
    void onLogoutResult(boolean success);
}
