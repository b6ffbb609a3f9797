/*
 * Describes an icon drawn over a media area, read from a JSON entry with media_type, resolution,
 * position and icon keys. The constructor only records these settings and the icon file. drawIcon
 * decodes the bitmap on first use and keeps it. It then draws the bitmap scaled and aligned inside
 * the given rectangle.
 */
package com.obnomex.p4p.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class IconOverlay {
    private int position;
    private String mediaType;
    private int density;
    private File iconFile;
    private Bitmap bitmap;

    public IconOverlay(JSONObject json, File baseDir) throws JSONException {
        this.mediaType = json.getString("media_type");
        this.density = IconKind.TYPE_MAIN;
        String res = "Standard";
        // resolution defaults to Standard, and only Retina, in any letter case, selects the
        // special density.
        if(json.has("resolution")) {
            res = json.getString("resolution");
        }

        if("Retina".equalsIgnoreCase(res)) {
            this.density = IconKind.TYPE_SPECIAL;
        }

        res = "center";
        if(json.has("position")) {
            res = json.getString("position");
        }

        // Position names are matched case-sensitively, and any other value leaves position at its
        // int default of 0.
        if(res.equals("center")) {
            this.position = OverlayPosition.CENTER;
        } else if(res.equals("top-left")) {
            this.position = OverlayPosition.TOP_LEFT;
        } else if(res.equals("top-right")) {
            this.position = OverlayPosition.TOP_RIGHT;
        } else if(res.equals("bottom-left")) {
            this.position = OverlayPosition.BOTTOM_LEFT;
        } else if(res.equals("bottom-right")) {
            this.position = OverlayPosition.BOTTOM_RIGHT;
        }

        res = null;
        if(json.has("icon")) {
            res = json.getString("icon");
        }

        // Without an icon key iconFile is null, and drawIcon then always returns false.
        this.iconFile = res != null?new File(baseDir, res):null;
    }

    public final int getDensity() {
        return this.density;
    }

    public final boolean drawIcon(Canvas canvas, RectF rect, float pdfScale) {
        // A failed decode leaves bitmap null, so decoding is tried again on every later call.
        if(this.bitmap == null && this.iconFile != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = this.density == IconKind.TYPE_MAIN?132:264;
            this.bitmap = BitmapFactory.decodeFile(this.iconFile.getAbsolutePath(), options);
        }

        if(this.bitmap == null) {
            return false;
        } else {
            Rect srcRect = new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
            // The icon's size is its bitmap size times pdfScale, truncated, so a 40x30 bitmap at
            // scale 0.5 draws at 20x15.
            int w = (int)((float)srcRect.width() * pdfScale);
            int h = (int)((float)srcRect.height() * pdfScale);
            int x = (int)rect.left;
            int y = (int)rect.top;
            // top-left keeps the rect's origin
            switch(this.position) {
                case OverlayPosition.CENTER:
                    // For centering, a rect 100 wide at left 10 and an icon 20 wide give x = 10 +
                    // 50 - 10 = 50.
                    x += (int)rect.width() / 2 - w / 2;
                    y += (int)rect.height() / 2 - h / 2;
                    break;
                case OverlayPosition.BOTTOM_RIGHT:
                    x += (int)rect.width() - w;
                    y += (int)rect.height() - h;
                    break;
                case OverlayPosition.TOP_RIGHT:
                    x += (int)rect.width() - w;
                    break;
                case OverlayPosition.BOTTOM_LEFT:
                    y += (int)rect.height() - h;
            }

            Rect dstRect = new Rect(x, y, x + w, y + h);
            canvas.drawBitmap(this.bitmap, srcRect, dstRect, null);
            return true;
        }
    }

    public final String getMediaType() {
        return this.mediaType;
    }
}
