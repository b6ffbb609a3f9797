/*
 * Drives two copies of a progress bar and "done / total" label, one at the top and one at the
 * bottom, either of which may be absent from the layout. setProgress records whether work remains
 * and updates both copies. updateVisibility then shows at most one copy: the bottom one while the
 * activity's overlay is shown, the top one otherwise, and none when nothing is in progress.
 */
package com.obnomex.pdf;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.R;

public final class ProgressHolder {
	final PdfReaderActivity activity;
	protected boolean inProgress;
	protected View topView;
	protected ProgressBar topProgress;
	protected TextView topLabel;
	protected View bottomView;
	protected ProgressBar bottomProgress;
	protected TextView bottomLabel;


	/**
	 * Either view and its child bar and label may be missing, and every later call checks for
	 * null.
	 */
	public ProgressHolder(final PdfReaderActivity activity, final int topResource, final int bottomResource) {
		this.activity = activity;
		this.inProgress = false;

		this.topView = activity.findViewById(topResource);
		if (this.topView != null) {
			this.topProgress = (ProgressBar) this.topView.findViewById(R.id.progress_bar);
			this.topLabel = (TextView) this.topView.findViewById(R.id.progress_text);
		}
		this.bottomView = activity.findViewById(bottomResource);
		if (this.bottomView != null) {
			this.bottomProgress = (ProgressBar) this.bottomView.findViewById(R.id.progress_bar);
			this.bottomLabel = (TextView) this.bottomView.findViewById(R.id.progress_text);
		}
	}


	/**
	 * Clearing the flag keeps both views hidden in later updateVisibility calls until setProgress
	 * reports unfinished work.
	 */
	public final void hide() {
		this.inProgress = false;
		if (this.topView != null)
			this.topView.setVisibility(View.GONE);
		if (this.bottomView != null)
			this.bottomView.setVisibility(View.GONE);
	}

	public final void setProgress(final int count, final int progress) {
		// Progress at or above count means finished: with count 5, progress 4 keeps one bar shown
		// and 5 hides both.
		this.inProgress = progress < count;

		if (this.topProgress != null) {
			this.topProgress.setMax(count);
			this.topProgress.setProgress(progress);
		}
		if (this.bottomProgress != null) {
			this.bottomProgress.setMax(count);
			this.bottomProgress.setProgress(progress);
		}
		// Done comes before total, for example "3 / 10".
		final String label = progress + " / " + count;
		if (this.topLabel != null)
			this.topLabel.setText(label);
		if (this.bottomLabel != null)
			this.bottomLabel.setText(label);

		updateVisibility(this.activity.isOverlayShown());
	}

	public final void updateVisibility(final boolean overlayVisible) {
		if (!this.inProgress) {
			if (this.topView != null) {
				this.topView.setVisibility(View.GONE);
			}
			if (this.bottomView != null) {
				this.bottomView.setVisibility(View.GONE);
			}
		} else if (overlayVisible) {
			if (this.topView != null) {
				this.topView.setVisibility(View.GONE);
			}
			if (this.bottomView != null) {
				this.bottomView.setVisibility(View.VISIBLE);
			}
		} else {
			if (this.topView != null) {
				this.topView.setVisibility(View.VISIBLE);
			}
			if (this.bottomView != null) {
				this.bottomView.setVisibility(View.GONE);
			}
		}
	}
}
