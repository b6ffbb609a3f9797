/*
 * Loads reader content off the main thread; true means success.
 */
package com.obnomex.html;

public abstract class ContentLoader {

    public abstract boolean load();
}
