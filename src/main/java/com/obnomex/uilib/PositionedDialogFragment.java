/*
 * Base for dialog fragments shown at a requested place and size relative to a trigger view.
 * setRequestedX and setRequestedY turn a screen coordinate into an offset inside the trigger's
 * visible window frame. Every setter also writes its value into the fragment arguments, and
 * onCreate reads them back. onResume applies them to the dialog window and hands the space left to
 * the frame edges to a StrictBoundsRelativeLayout root as measure limits. Integer.MIN_VALUE means
 * not requested.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obnomex.base.ClickBindingBase;
import com.obnomex.resource.StringIds;

public abstract class PositionedDialogFragment extends ClickBindingBase {
	/**
	 * Each field left at Integer.MIN_VALUE keeps the window's own value in onResume.
	 */
	private int requestedX = Integer.MIN_VALUE;
	private int requestedY = Integer.MIN_VALUE;
	private int requestedGravity = Integer.MIN_VALUE; 
	private int requestedWidth = Integer.MIN_VALUE;
	private int requestedHeight = Integer.MIN_VALUE;
		
	/**
	 * The frames live only in these fields, not in the arguments, so an instance recreated from
	 * its arguments has them null.
	 */
	private Rect horizontalFrame;
	private Rect verticalFrame;
	
	public abstract boolean isDismissable();
	
	/**
	 * Creates and attaches an arguments bundle on first use, so every setter has somewhere to
	 * write its key.
	 */
	private Bundle ensureArguments() {
		Bundle arguments = getArguments();
		if (arguments == null) {
			arguments = new Bundle();
			setArguments(arguments);
		}
		
		return arguments;
	}
	
	/**
	 * Sets the window gravity, e.g. Gravity.TOP | Gravity.LEFT so x and y count from that corner.
	 */
	public void setGravity(int gravity) {
		requestedGravity = gravity;
		
		Bundle arguments = ensureArguments();
		arguments.putInt("REQUESTED_GRAVITY", requestedGravity);
	}
	
	public void setRequestedWidth(int default_int) {
		requestedWidth = default_int;
		
		Bundle arguments = ensureArguments();
		arguments.putInt("REQUESTED_WIDTH", default_int);
	}
	
	public void setRequestedX(int default_int, View triggerView) {
		if (triggerView == null)
			throw new IllegalArgumentException();
		
		horizontalFrame = new Rect();
		triggerView.getWindowVisibleDisplayFrame(horizontalFrame);
		
		Rect triggerFrame = new Rect();
		triggerView.getGlobalVisibleRect(triggerFrame);
		
		// trigger view not fully inside the visible frame: measure from the top of the window
		if (!horizontalFrame.contains(triggerFrame)) {
			horizontalFrame.offsetTo(horizontalFrame.left, 0);
		}
		
		// Example: with the frame's left at 0, screen x 300 gives 300; with left 48 it gives 252.
		requestedX = default_int - horizontalFrame.left;
		
		Bundle arguments = ensureArguments();
		arguments.putInt("REQUESTED_X", requestedX);
	}
	
	public void setRequestedY(int default_int, View triggerView) {
		if (triggerView == null)
			throw new IllegalArgumentException();
		
		verticalFrame = new Rect();
		triggerView.getWindowVisibleDisplayFrame(verticalFrame);
		
		Rect triggerFrame = new Rect();
		triggerView.getGlobalVisibleRect(triggerFrame);
		
		// trigger view not fully inside the visible frame: measure from the top of the window
		if (!verticalFrame.contains(triggerFrame)) {
			verticalFrame.offsetTo(verticalFrame.left, 0);
		}
		
		// Example: a frame whose top is 72 turns screen y 500 into 428; after the shift to 0
		// above, 500 stays 500.
		requestedY = default_int - verticalFrame.top;
		
		Bundle arguments = ensureArguments();
		arguments.putInt("REQUESTED_Y", requestedY);
	}
		
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(2, StringIds.messageId);
		
		Bundle arguments = getArguments();
		if (arguments != null) {
			requestedX = arguments.getInt("REQUESTED_X", Integer.MIN_VALUE);
			requestedY = arguments.getInt("REQUESTED_Y", Integer.MIN_VALUE);
			requestedWidth = arguments.getInt("REQUESTED_WIDTH", Integer.MIN_VALUE);
			requestedHeight = arguments.getInt("REQUESTED_HEIGHT", Integer.MIN_VALUE);
			requestedGravity = arguments.getInt("REQUESTED_GRAVITY", Integer.MIN_VALUE);
		}
	}
	
	@Override public void onResume() {
		super.onResume();
		
		final Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.setCanceledOnTouchOutside(true);
			
			final View VIEW = getView();
			if (requestedX == Integer.MIN_VALUE && requestedY == Integer.MIN_VALUE && requestedGravity == Integer.MIN_VALUE && requestedWidth == Integer.MIN_VALUE && requestedHeight == Integer.MIN_VALUE) {
				// default	
			} else if (horizontalFrame != null && verticalFrame != null) {
				// Reached only when both setRequestedX and setRequestedY ran on this instance; any
				// other request, including gravity or width alone, falls through to dismiss.
				final Window dialogWindow = getDialog().getWindow();
				
				// The top-left default makes x and y offsets from the window's top-left corner.
				final int gravity = requestedGravity == Integer.MIN_VALUE ? Gravity.TOP | Gravity.LEFT : requestedGravity;;
				
				dialogWindow.setGravity(gravity);
				
				// figure out the contents of the window and the preset values
				final WindowManager.LayoutParams desiredLayoutParams = dialogWindow.getAttributes();
				desiredLayoutParams.x = requestedX == Integer.MIN_VALUE ? desiredLayoutParams.x : requestedX;
				desiredLayoutParams.y = requestedY == Integer.MIN_VALUE ? desiredLayoutParams.y : requestedY;
				desiredLayoutParams.width = requestedWidth == Integer.MIN_VALUE ? desiredLayoutParams.width : requestedWidth;
				desiredLayoutParams.height = requestedHeight == Integer.MIN_VALUE ? desiredLayoutParams.height : requestedHeight;
				
				// space left between the requested position and the frame edges
				
				int desiredWidth = horizontalFrame.right - horizontalFrame.left - desiredLayoutParams.x;
				// Example: a frame 1080 wide and x 300 leave desiredWidth 780. It is passed on as
				// an AT_MOST limit so the content stops at the frame's right edge; desiredHeight
				// works the same way from the bottom edge.
				int desiredHeight = verticalFrame.bottom - verticalFrame.top - desiredLayoutParams.y;
				
				dialogWindow.setAttributes(desiredLayoutParams);
								
				// pass on the desired size to the guest view
				if (VIEW instanceof StrictBoundsRelativeLayout) {
					((StrictBoundsRelativeLayout) VIEW).setHeightMeasureSpec(View.MeasureSpec.makeMeasureSpec(desiredHeight, View.MeasureSpec.AT_MOST));
					((StrictBoundsRelativeLayout) VIEW).setWidthMeasureSpec(View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.AT_MOST));
				}
				
			} else {
				// a position was requested but no frame is known: dismiss
				dismiss();
			}
		}
	}
	
	@Override public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
					
		// Every cancel, including the outside touches enabled in onResume, runs through this
		// subclass check.
		if (!isDismissable())
			dismiss();
	}
}
