/*
 * A titled group of purchases; selectedIndex starts at -1.
 */
package com.obnomex.base;

import java.util.Vector;

public final class Section
{
    public String title;
    public int count;
    public int order;

    public int selectedIndex = -1;

    public Vector<Purchase> items;



}
