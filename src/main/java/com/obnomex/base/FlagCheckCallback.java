/*
 * Receives the true or false outcome of a flag check.
 */
package com.obnomex.base;

public interface FlagCheckCallback
{
    void onFlagChecked(boolean value);
}
