/*
 * Builds article HTML from one template file and loads it into a WebView. The constructor reads
 * the template, swaps in the base URL and collects its {{...}} placeholders. renderArticle then
 * creates or reuses a RenderedPage per source key, applies the requested font size and loads the
 * result. Pages stay in the pages map for the loader's lifetime, and the fontSize field carries
 * the current font-size index to every page.
 */
package com.obnomex.p4p.media;

import android.util.Log;
import android.webkit.WebView;

import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlPageLoader {
    private final static String TAG = HtmlPageLoader.class.getSimpleName();

    protected File baseDir;
    protected String baseUrl;
    protected Pattern placeholderPattern = null;
    protected String imgTemplate;
    protected File templateFile;
    protected String template;
    protected File resourceDir;
    protected String resourceUrl;
    protected List<Placeholder> placeholders;
    protected String[] fontSizes;
    protected int fontSize = 0;
    protected HashMap<Object, RenderedPage> pages = new HashMap<Object, RenderedPage>();
    /**
     * Optional fallback values by placeholder key, used when a source has no value; null means
     * there are none.
     */
    HashMap<String, String> values = null;

    public HtmlPageLoader(File baseDir, File resourceDir, String[] fontSizes, int initialFontSizeIndex) {
        this.baseDir = baseDir;
        this.baseUrl = "file://" + this.baseDir.getAbsolutePath() + "/";
        this.templateFile = new File(this.baseDir, "index.html");
        // index.html wins when it is present, and otherwise template.html is used.
        if (!this.templateFile.exists()) {
            this.templateFile = new File(this.baseDir, "template.html");
        }

        this.resourceDir = resourceDir;
        this.resourceUrl = "file://" + this.resourceDir.getAbsolutePath() + "/";
        this.fontSizes = fontSizes;
        this.fontSize = initialFontSizeIndex;
        this.template = FileUtil.readTextFile(this.templateFile);
        // This replacement runs before placeholders are parsed, so the base-URL token never
        // becomes a placeholder. Its trailing slash is consumed because baseUrl already ends in
        // one.
        this.template = this.template.replace("{{AV_TEMPLATE_BASE_URL}}/", this.baseUrl);
        this.placeholders = this.parsePlaceholders(this.template);
        this.imgTemplate = "<img style=\"width: 100%%;max-height: 100%%\" src=\"%1$s\"/>";
    }

    private List<Placeholder> parsePlaceholders(String template) {
        if(this.placeholderPattern == null) {
            // Matches {{ and }} with no angle brackets or braces between them, so {{title}}
            // qualifies but a span that crosses HTML tags does not.
            this.placeholderPattern = Pattern.compile("\\{\\{[^<>{}]*\\}\\}");
        }
        Matcher m = this.placeholderPattern.matcher(template);
        List<Placeholder> result = new ArrayList<Placeholder>();

        while(m.find()) {
            result.add(new Placeholder(this, m));
        }

        return result;
    }

    public final RenderedPage renderArticle(ContentSource source, WebView wv, int fontSize1) {
        try {
            RenderedPage e = (RenderedPage)this.pages.get(source.getKey());
            if(e == null) {
                e = new RenderedPage(this, source);
                this.pages.put(source.getKey(), e);
            }

            e.applyFontSize(fontSize1);
            String baseUrl = this.baseUrl;
            // Until that flag is set, relative links resolve against resourceDir instead of
            // baseDir.
            if(!PdfArticleViewActivity.hasLaunched) {
                baseUrl = this.resourceUrl;
            }

            if(wv != null) {
                wv.loadDataWithBaseURL(baseUrl, e.html, "text/html", "utf-8", (String)null);
            }

            return e;
        } catch (Throwable error) {
            Log.d(TAG, "renderArticle ERROR", error);
            return null;
        }
    }

    public final RenderedPage getPage(Object key) {
        return (RenderedPage)this.pages.get(key);
    }
}
