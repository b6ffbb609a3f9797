/*
 * Supplies one ad image and its click URL to an ImageView. The no-argument form decodes a bundled
 * drawable picked by device type and orientation. The other form asks ThumbsManager for a
 * thumbnail and keeps whatever bitmap is ready at once; bitmaps that arrive later come through
 * accept, which posts a fade-in to the attached view.
 */
package com.obnomex.munchenmerkur;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbFilter;
import com.obnomex.util.thumbs.ThumbsManager;

import de.wr.epaper.android.R;

import java.lang.ref.WeakReference;

public final class AdImageHolder implements ThumbFilter {

	private String url = null;

	private Thumb thumbRequest;
	private String source;
	private String folder;
	/**
	 * Weak, so a holder kept by the thumb request does not keep a detached view alive.
	 */
	private WeakReference<ImageView> imageViewRef;
	private int slot;

	Bitmap bitmap = null;

	public AdImageHolder() {
		super();
		int res = 0;
		if (MMApp.getInstance2().isPhone()) {
			if (MMApp.getInstance2().isPortrait()) {
				res = R.drawable.test_ad_tablet_pm;

			} else {
				res = R.drawable.test_ad_tablet_ls;
			}
			bitmap = BitmapFactory.decodeResource(MMApp.getInstance2().getResources(), res);
		} else {
			res = R.drawable.test_ad_smartphone;
			bitmap = BitmapFactory.decodeResource(MMApp.getInstance2().getResources(), res);
		}

		url = "http://google.de";
	}

	public AdImageHolder(String jUrl, String jId, String dir, int slot) {
		super();
		this.url = jUrl;
		this.source = jId;
		this.folder = dir;
		// This holder is passed as the ThumbFilter, so the finished thumb comes back through
		// accept.
		this.thumbRequest = ThumbsManager.getInstance().getThumb2(source, folder, this);
		bitmap = thumbRequest.getBitmap2();
		this.slot = slot;
	}

	private int maxRetries = 3;

	public final void attachView(ImageView imageView) {
		// The tag is how AdClickListener finds this holder and its URL.
		imageView.setTag(this);
		if (imageView.getDrawable() == null) {
			// A view with no image yet starts transparent, so the bitmap can fade in instead of
			// appearing at once.
			imageView.setAlpha(0f);
		}
		imageViewRef = new WeakReference<ImageView>(imageView);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			imageView.animate().alpha(1f);
		}
	}

	@Override
	public final boolean accept(Thumb t) {
		// Compared by identity, so only this holder's own request is taken; returning false
		// reports the thumb as not handled here.
		if (thumbRequest == t) {
			bitmap = t.getBitmap2();

			// If attachView has not run yet, or the view has been collected, only the bitmap is
			// stored, and a later attachView shows it.
			ImageView imageView = imageViewRef == null ? null : imageViewRef.get();
			if (imageView != null) {
				imageView.post(new ImageFadeIn(this, imageView));
			}
			return true;
		} else {
			return false;
		}
	}

	public final String getUrl() {
		return url;
	}
}
