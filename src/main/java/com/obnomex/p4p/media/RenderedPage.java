/*
 * Fills the loader's template with one source's values and keeps the result in two stages: content
 * holds the filled template, and html adds the font-size style. The constructor substitutes
 * placeholders in template order and then applies the loader's current font size. applyFontSize
 * later rebuilds only html.
 */
package com.obnomex.p4p.media;

import java.io.File;
import java.util.regex.Matcher;

public final class RenderedPage {
    final HtmlPageLoader owner;
    protected String content;
    protected String html;
    protected int fontSizeIndex;

    public RenderedPage(HtmlPageLoader owner, ContentSource source) {
        this.owner = owner;
        this.fontSizeIndex = -1;
        this.content = owner.template;

        for(int i = 0; i < owner.placeholders.size(); ++i) {
            Placeholder p = (Placeholder)owner.placeholders.get(i);
            String value = source.getValue(p.jsonKey);
            // The image placeholder is special. With no value, or with a relative path that does
            // not exist under resourceDir, every img tag whose src is {{image}} is removed instead
            // of being left broken.
            boolean isImage = p.htmlKey.equals("{{image}}");
            if(isImage) {
                if(value != null && !value.isEmpty()) {
                    // http, https and data URLs are inserted verbatim, and anything else is
                    // treated as a path relative to resourceDir.
                    if(!value.startsWith("http://") && !value.startsWith("https://") && !value.startsWith("data:image")) {
                        File fpath = new File(owner.resourceDir, value);
                        if(fpath.exists()) {
                            value = "file://" + fpath.getAbsolutePath();
                            this.content = this.content.replace(p.htmlKey, value);
                        } else {
                            this.content = this.content.replaceAll("<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");
                        }
                    } else {
                        this.content = this.content.replace(p.htmlKey, value);
                    }
                } else {
                    this.content = this.content.replaceAll("<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");
                }
            } else if(value == null) {
                if(owner.values != null && owner.values.containsKey(p.jsonKey)) {
                    // quoteReplacement keeps $ and backslashes in the fallback value literal, and
                    // a null fallback becomes an empty string.
                    this.content = this.content.replaceAll(String.format("\\{\\{%1$s\\}\\}", p.jsonKey), Matcher.quoteReplacement((String)owner.values.get(p.jsonKey) != null?(String)owner.values.get(p.jsonKey):""));
                } else {
                    this.content = this.content.replaceAll(p.htmlBlockRegex, "");
                }
            } else {
                this.content = this.content.replace(p.htmlKey, value);
            }
        }

        this.applyFontSize(owner.fontSize);
    }

    public final void applyFontSize(int index) {
        // Also writes the index back to the loader, so pages created later start at the same size.
        // If fontSizes[1] is "18px", index 1 inserts a body rule with font-size:18px before
        // </html>.
        if(this.fontSizeIndex != index || this.html == null) {
            this.html = this.content.replace("</html>", String.format("<style type=\'text/css\'>body { font-size:%1$s; }</style></html>", new Object[]{this.owner.fontSizes[index]}));
            this.fontSizeIndex = index;
            this.owner.fontSize = index;
        }
    }
}
