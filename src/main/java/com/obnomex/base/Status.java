/*
 * A label with an enabled flag.
 */
package com.obnomex.base;

public final class Status
{
    public String label;
    public boolean enabled;
}
