/*
 * WebView client that, after an article page finishes loading, builds one javascript: URL of
 * WebViewApp calls from the article's JSON and runs it in the page. It sends the document title,
 * the release date, every non-empty article field except the image fields, then the gallery images
 * that exist on disk, and finally starts the page script. onPageStarted clears the fragment's
 * pageLoaded flag and onPageFinished sets it again once the script is sent.
 */
package com.obnomex.munchenmerkur;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.p4p.media.Media;
import com.obnomex.pdf.PdfArticleViewActivity;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class ArticleWebViewClient
        extends WebViewClient {
    final ArticleWebFragment fragment;

    ArticleWebViewClient(final ArticleWebFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private static String escapeJs(final String value) {
        // Backslashes are doubled first so the escapes added for quotes and line breaks are not
        // escaped a second time; e.g. it's becomes it\'s and a line break becomes the two
        // characters \n.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    @Override
    public final void onPageFinished(
            final WebView view,
            final String url) {
        super.onPageFinished(view, url);
        // getActivity() is expected to return the hosting activity; both casts below fail if it is of
        // another type.
        final PdfArticleViewActivity activity = (PdfArticleViewActivity)
                this.fragment.getActivity();

        if (this.fragment.webView != null) {
            if (activity != null) {
                final Media media = (Media) activity
                        .getArticles()
                        .get(this.fragment.pageIdx);
                try {
                    final PdfAVActivity pdfavActivity = (PdfAVActivity)
                            this.fragment.getActivity();
                    final StringBuilder commandsBuilder = new StringBuilder("javascript:");

                    // A null title is replaced by an empty string in the shared static field, so
                    // the script always receives a string.
                    if (PdfAVActivity.documentName == null)
                        PdfAVActivity.documentName = "";

                    commandsBuilder.append("WebViewApp.setAVDataField('docTitle', '" +
                            escapeJs(PdfAVActivity.documentName) + "');\n");
                    if (pdfavActivity.getReleaseDate() != null) {
                        // The release date is sent in whole seconds since the epoch, e.g.
                        // 1700000000123 ms becomes 1700000000.
                        commandsBuilder.append("WebViewApp.setAVDataField('releaseDate', '" +
                                pdfavActivity.getReleaseDate().getTime() / 1000L + "');\n");
                    }

                    // The article's "content" value is itself a JSON object stored as a string, so
                    // it is parsed a second time.
                    final JSONObject articleJson = new JSONObject(media.getJson().getString("content"));
                    final Iterator<String> keys = articleJson.keys();
                    boolean handleImage = false, handleImages = false;

                    while (keys.hasNext()) {
                        final String key = keys.next();
                        final String value = articleJson.getString(key);

                        // Fields with empty values produce no call. image and images are only
                        // flagged here and handled after the loop, so gallery calls come after all
                        // field calls.
                        if (value != null && !value.isEmpty()) {
                            if (key.equals("image"))
                                handleImage = true;

                            else if (key.equals("images"))
                                handleImages = true;

                            else commandsBuilder.append("WebViewApp.setAVDataField('" +
                                        escapeJs(key) + "', '" +
                                        escapeJs(value) + "');\n");
                        }
                    }

                    // A non-empty images list takes precedence; the single image field is used
                    // only when images was empty or absent.
                    if (handleImages) {
                        final String imagesJson = articleJson.getString("images");
                        final JSONArray json = new JSONArray(imagesJson);
                        String imagePath, imageCaption;
                        File file;

                    for (int i = 0; i < json.length(); i++) {
                        final JSONObject jo = (JSONObject) json.get(i);

                        // src is a path relative to the media directory; entries whose file does
                        // not exist are left out of the gallery.
                        imagePath = jo.optString("src", "");
                        imageCaption = jo.optString("desc", "");
                        file = new File(pdfavActivity.getMediaDir(), imagePath);

                        if (file.exists()) {
                            imagePath = "file://" + file.getAbsolutePath();
                            commandsBuilder.append("WebViewApp.addGalleryImage('" +
                                    escapeJs(imagePath) + "', '" +
                                    escapeJs(imageCaption) + "');\n");
                        }
                    }
                } else if (handleImage) {
                    String imagePath = articleJson.getString("image");
                    String imageCaption = articleJson.optString("image_description", "");
                    File file = new File(pdfavActivity.getMediaDir(), imagePath);
                    if (file.exists()) {
                        imagePath = "file://" + file.getAbsolutePath();
                        commandsBuilder.append("WebViewApp.addGalleryImage('" +
                                escapeJs(imagePath) + "', '" +
                                escapeJs(imageCaption) + "');\n");
                    }
                }

                // These three calls come last, so the page script runs only after every field and
                // image has been set.
                commandsBuilder.append("WebViewApp.enableHyphenator();\n");
                commandsBuilder.append("WebViewApp.setOS('Android');\n");
                commandsBuilder.append("WebViewApp.run();\n");
                // Loading a javascript: URL runs the script in the current page without navigating
                // away.
                view.loadUrl(commandsBuilder.toString());
                // Set only after the script was handed to the WebView; a JSON or cast failure
                // above skips this and leaves the flag false.
                this.fragment.pageLoaded = true;

            } catch (final Exception e) {
            }
        }
    }
}

    @Override
    public final void onPageStarted(
            final WebView view,
            final String url,
            final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Each new load clears the flag until onPageFinished sends the data again.
        this.fragment.pageLoaded = false;
    }
}
