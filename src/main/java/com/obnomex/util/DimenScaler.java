/*
 * Scales view sizes, padding, margins and text size from reference screen dimensions to the actual
 * display. create reads the four reference dimensions from a resource array, which a view's
 * attributes can replace. The attributes also set two bit masks that choose which quantities scale
 * by display height and which by display width. Each public method passes its value and its bit to
 * a private helper, and the helper returns the value unchanged while no display info is set.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.res.ResArray;
import com.obnomex.res.ResStyleable;

public final class DimenScaler
{
    protected DisplayMetrics	displayMetrics;
    protected Configuration		configuration;

    /**
     * Reference screen sizes used as divisors against the display's pixel counts; the orientation
     * picks the portrait or landscape pair.
     */
    protected int	srcWidthPortrait;
    protected int	srcHeightPortrait;
    protected int	srcWidthLandscape;
    protected int	srcHeightLandscape;

    /**
     * Bits: 1 width, 2 height, 4/8/16/32 padding left/top/right/bottom, 64/128/256/512 margins,
     * 1024 text size. A bit set in both masks scales by height.
     */
    protected int	scaleByWidthFlags;
    protected int	scaleByHeightFlags;

    /**
     * Margins captured by the first scaleMargins call, so later calls scale from them rather than
     * from already scaled values.
     */
    int[]	originalMargins;

    public static DimenScaler create(Context context, AttributeSet attrs)
    {
        DimenScaler dimenScaler = new DimenScaler();
        Resources resources = context.getResources();
        // Default reference sizes; an empty array disables scaling.
        int[] dimenSource = resources.getIntArray(ResArray.dimenScalerSource);

        // Avoid zero length array!
        if(dimenSource.length == 0)
            dimenSource = null;

        if(attrs != null)
        {
            TypedArray typedArray	= context.getTheme().obtainStyledAttributes(attrs, ResStyleable.DimenScaler, 0, 0);
            final int additionalDimenSource	= typedArray.getResourceId(ResStyleable.DimenScaler_dimenSource, 0);

            if(additionalDimenSource != 0)
            {
                int[] additionalDimenSourceInt	= resources.getIntArray(additionalDimenSource);

                // Use the additional only if it is not zero length, an empty one disables scaling
                if(additionalDimenSourceInt.length != 0)
                    dimenSource = additionalDimenSourceInt;
                else
                    dimenSource = null;
            }

            // These defaults apply only when attrs is given: bits 0 to 23 scale by width and none
            // by height, so heights also follow the width ratio. With null attrs both masks stay 0
            // and nothing scales.
            dimenScaler.scaleByWidthFlags   = typedArray.getInteger(ResStyleable.DimenScaler_scaleByWidthFlags, 0x00ffffff);
            dimenScaler.scaleByHeightFlags  = typedArray.getInteger(ResStyleable.DimenScaler_scaleByHeightFlags, 0x000000);

            typedArray.recycle();
        }

        // No dimension source
        if(dimenSource == null)
            return dimenScaler;

        dimenScaler.displayMetrics          = resources.getDisplayMetrics();
        dimenScaler.configuration           = resources.getConfiguration();

        // The array needs at least four entries, in this order: portrait width, portrait height,
        // landscape width, landscape height.
        dimenScaler.srcWidthPortrait        = dimenSource[0];
        dimenScaler.srcHeightPortrait       = dimenSource[1];
        dimenScaler.srcWidthLandscape       = dimenSource[2];
        dimenScaler.srcHeightLandscape      = dimenSource[3];

        return dimenScaler;
    }

    @Override
    public final String toString()
    {
        return "DimenScaler{" +
                "mSrcDevWidthPort=" + srcWidthPortrait +
                ", mSrcDevHeightPort=" + srcHeightPortrait +
                ", mSrcDevWidthLand=" + srcWidthLandscape +
                ", mSrcDevHeightLand=" + srcHeightLandscape +
                ", mDisplayMetrics=" + displayMetrics +
                ", mConfiguration=" + configuration +
                ", mScaleByWidthFlags=" + scaleByWidthFlags +
                ", mScaleByHeightFlags=" + scaleByHeightFlags +
                '}';
    }

    /**
     * Supplies the metrics and configuration that the helpers read; scaleMargins then recomputes
     * from the stored originals.
     */
    public final void setDisplayInfo(DisplayMetrics displayMetrics, Configuration configuration)
    {
        this.displayMetrics = displayMetrics;
        this.configuration = configuration;
    }

    /**
     * Float version of scaleInt, used for text size so that fractions survive: 14 px at a display
     * width of 1080 and a reference width of 720 gives 21.0.
     */
    private float scaleFloat(float val, int fscale)
    {
        // The height mask is tested first, and fscale must lie wholly inside a mask to match.
        if((scaleByHeightFlags & fscale) == fscale)
        {
            if(configuration == null || displayMetrics == null)
                return val;

            if(configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)
                return (val * displayMetrics.heightPixels) / srcHeightPortrait;
            return (val * displayMetrics.heightPixels) / srcHeightLandscape;
        }

        if((scaleByWidthFlags & fscale) == fscale)
        {
            if(configuration == null || displayMetrics == null)
                return val;

            if(configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)
                return (val * displayMetrics.widthPixels) / srcWidthPortrait;
            return (val * displayMetrics.widthPixels) / srcWidthLandscape;
        }

        return val;
    }

    /**
     * Multiplies first and truncates once: 15 at a display width of 1080 and a reference width of
     * 720 gives 16200 / 720 = 22.
     */
    private int scaleInt(int val, int fscale)
    {
        if((scaleByHeightFlags & fscale) == fscale)
        {
            if(configuration == null || displayMetrics == null)
                return val;

            if(configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)
                return (val * displayMetrics.heightPixels) / srcHeightPortrait;

            return (val * displayMetrics.heightPixels) / srcHeightLandscape;
        }

        if((scaleByWidthFlags & fscale) == fscale)
        {
            if(configuration == null || displayMetrics == null)
                return val;

            if(configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)
                return (val * displayMetrics.widthPixels) / srcWidthPortrait;

            return (val * displayMetrics.widthPixels) / srcWidthLandscape;
        }

        return val;
    }

    /**
     * Check width of layout params for MATCH_PARENT & WRAP_CONTENT and if the measure spec is not one of these perform a scaling and return the scaled value
     * @param view		view who's layout property is evaluated
     * @param widthSpec	measure spec with length
     * @return			width evaluated
     */
    public final int scaleWidthMeasureSpec(View view, int widthSpec)
    {
        // MATCH_PARENT and WRAP_CONTENT are negative markers, not sizes, so only fixed layout
        // widths are scaled.
        if((view.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) ||
                (view.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT))
            return widthSpec;

        int mode = View.MeasureSpec.getMode(widthSpec);
        int size = View.MeasureSpec.getSize(widthSpec);
        // Keeps the measure mode and replaces only the size part.
        int sval = scaleInt(size, 1);

        if(sval != size)
            widthSpec = View.MeasureSpec.makeMeasureSpec(sval, mode);

        return widthSpec;
    }

    /**
     * Perform a scaling for the height measure spec if it is not one of type MATCH_PARENT or WRAP_CONTENT
     * @param view		view who's layout property is evaluated
     * @param heightSpec measure spec with length
     * @return			height evaluated
     */
    public final int scaleHeightMeasureSpec(View view, int heightSpec)
    {
        if((view.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) ||
                (view.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT))
            return heightSpec;

        int mode = View.MeasureSpec.getMode(heightSpec);
        int size = View.MeasureSpec.getSize(heightSpec);
        // Bit 2, which the default masks assign to width scaling.
        int sval = scaleInt(size, 2);

        if(sval != size)
            heightSpec = View.MeasureSpec.makeMeasureSpec(sval, mode);

        return heightSpec;
    }

    public final void scalePadding(View view)
    {
        // Reads the current padding, so unlike margins each call scales the already applied values
        // again.
        int l = scaleInt(view.getPaddingLeft(),		4);
        int t = scaleInt(view.getPaddingTop(),		8);
        int r = scaleInt(view.getPaddingRight(),	16);
        int b = scaleInt(view.getPaddingBottom(),	32);

        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // Relative padding is rescaled from its start and end values and set through
            // setPaddingRelative; top and bottom come from the values computed above.
            if(view.isPaddingRelative())
            {
                l = scaleInt(view.getPaddingStart(), 4);
                r = scaleInt(view.getPaddingEnd(), 16);
                view.setPaddingRelative(l, t, r, b);
                return;
            }
        }

        view.setPadding(l, t, r, b);
    }

    public final void scaleTextSize(TextView tview)
    {
        // getTextSize returns pixels, so setting the result in COMPLEX_UNIT_PX avoids applying
        // density a second time.
        tview.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(tview.getTextSize(), 1024));
    }

    public final void scaleMargins(View view)
    {
        if(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)view.getLayoutParams();

            if(originalMargins == null)
            {
                originalMargins	= new int[4];

                originalMargins[0] = p.leftMargin;
                originalMargins[1] = p.topMargin;
                originalMargins[2] = p.rightMargin;
                originalMargins[3] = p.bottomMargin;
            }

            // Margins scale from the stored originals, so repeated calls do not compound; the
            // originals come from whichever view was passed first.
            p.setMargins(scaleInt(originalMargins[0], 64), scaleInt(originalMargins[1], 128), scaleInt(originalMargins[2], 256), scaleInt(originalMargins[3], 512));
        }
    }
}
