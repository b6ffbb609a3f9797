/*
 * Holds a call's outcome, message and payload; success defaults to true.
 */
package com.obnomex.base;

public final class Result<T>
{
    public boolean success = true;
    public String message;
    public T payload;
}
