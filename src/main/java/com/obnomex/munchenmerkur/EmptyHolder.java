/*
 * Declares a final class with no fields, constructors or methods.
 */
package com.obnomex.munchenmerkur;

public final class EmptyHolder {
}
