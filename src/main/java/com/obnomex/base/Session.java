/*
 * Session metadata: name, modification date, size and dirty flag.
 */
package com.obnomex.base;

import java.util.Date;

public final class Session
{
    public String name;
    public Date modified;
    public int size;
    public boolean dirty = false;

}
