package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * List with a progress header above the first item that is pulled open by dragging down at the
 * top of the list. Released at its full height or beyond, the header settles at its full height
 * and stays open until it is pushed up again; released earlier, it closes.
 */
public class RefreshableListView extends ListView
{
	RefreshHandler refreshHandler;
	int headerHeight;
	private FrameLayout header;
	private float startY;
	private int startHeight;
	private boolean pulling;

	public RefreshableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		refreshHandler = new RefreshHandler(this);

		ProgressBar progress = new ProgressBar(context);
		progress.setIndeterminate(true);
		int padding = Math.round(8 * getResources().getDisplayMetrics().density);
		header = new FrameLayout(context);
		header.setPadding(0, padding, 0, padding);
		header.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);

		// The full height is the header's own height with its progress bar.
		progress.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = progress.getMeasuredHeight() + 2 * padding;
	}

	void setHeaderHeight(int height)
	{
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) header.getLayoutParams();
		params.height = Math.max(0, height);
		header.setLayoutParams(params);
	}

	/**
	 * True while the list shows its first row from the top, so a downward drag can only open the
	 * header.
	 */
	private boolean isAtTop()
	{
		View first = getChildAt(0);
		return getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= getListPaddingTop());
	}

	private void animateHeader(int what)
	{
		refreshHandler.removeMessages(0);
		refreshHandler.removeMessages(1);
		refreshHandler.sendMessage(refreshHandler.obtainMessage(what, header.getLayoutParams().height, 0));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				startY = ev.getY();
				startHeight = header.getLayoutParams().height;
				pulling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Half the finger movement goes into the header, counted from its height at the touch.
				int dy = (int) (ev.getY() - startY) / 2;
				if (!pulling && isAtTop() && (dy > 0 || startHeight > 0))
				{
					pulling = true;
					refreshHandler.removeMessages(0);
					refreshHandler.removeMessages(1);
				}
				if (pulling)
				{
					setHeaderHeight(startHeight + dy);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (pulling)
				{
					pulling = false;
					animateHeader(header.getLayoutParams().height >= headerHeight ? 0 : 1);
					// The gesture ends as a cancel, so no row takes it for a click.
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(ev);
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}
}
