/*
 * Declares no members; implementing it only gives a class this extra type.
 */
package com.obnomex.uilib;

public interface Marker
{

}
