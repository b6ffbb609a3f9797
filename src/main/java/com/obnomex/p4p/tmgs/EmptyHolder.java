/*
 * Declares an empty public final class with no members.
 */
package com.obnomex.p4p.tmgs;

public final class EmptyHolder
{
}
