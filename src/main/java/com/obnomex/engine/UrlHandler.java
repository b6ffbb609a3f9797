/*
 * A single callback that receives the complete link string as clicked.
 */
package com.obnomex.engine;

/**
 * Takes over a link that a web view should not load itself.
 */
public interface UrlHandler {
    void handleUrl(String url);
}
