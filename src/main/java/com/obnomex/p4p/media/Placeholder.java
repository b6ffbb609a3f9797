/*
 * Describes one {{key}} token found in the template, in the three forms RenderedPage uses to
 * replace it.
 */
package com.obnomex.p4p.media;

import java.util.regex.Matcher;

final class Placeholder {
    final HtmlPageLoader owner;
    String jsonKey;
    String htmlKey;
    String htmlBlockRegex;

    Placeholder(HtmlPageLoader owner, Matcher m) {
        this.owner = owner;
        this.htmlKey = m.toMatchResult().group();
        String htmlKey = this.htmlKey;
        // Strips two braces from each end, so "{{headline}}" gives jsonKey "headline".
        this.jsonKey = htmlKey.substring(2, htmlKey.length() - 2);
        this.htmlBlockRegex = String.format("\\{\\{%1$s\\}\\}", new Object[]{this.jsonKey});
    }

    @Override
    public final String toString() {
        return "Block [jsonKey=" + this.jsonKey + ", htmlKey=" + this.htmlKey + ", htmlBlockRegex=" + this.htmlBlockRegex + "]";
    }
}
