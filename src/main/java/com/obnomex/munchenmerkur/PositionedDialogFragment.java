/*
 * Base for dialog fragments whose window has no frame and closes on an outside touch. When any of
 * the position, gravity or size fields is set, the window is placed in onResume.
 */
package com.obnomex.munchenmerkur;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.obnomex.base.ClickBindingBase;

/**
 * Base class for dialog fragments with an optional window position,
 * gravity and size.
 */
public class PositionedDialogFragment extends ClickBindingBase
{

	/**
	 * Integer.MIN_VALUE marks each of these five fields as unset.
	 */
	private int posX = Integer.MIN_VALUE;
	private int posY = Integer.MIN_VALUE;
	private int gravity = Integer.MIN_VALUE;
	private int width = Integer.MIN_VALUE;
	private int height = Integer.MIN_VALUE;

	public static boolean isLoggedInState()
	{
		if (MMApp.getInstance2().isTablet())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static boolean isPaidState()
	{
		if (MMApp.getInstance2().isPhone())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		final Dialog dialog = getDialog();
		// Without a dialog, for example when the fragment is embedded, all window setup is
		// skipped.
		if (dialog == null) return;
		dialog.setCanceledOnTouchOutside( true );

		// Example: if only width is set, to 400, the gravity becomes LEFT|TOP, x, y and height
		// keep the window's values, and the width becomes 400.
		if (posX != Integer.MIN_VALUE || posY != Integer.MIN_VALUE || gravity != Integer.MIN_VALUE || width != Integer.MIN_VALUE || height != Integer.MIN_VALUE)
		{
			Window w = getDialog().getWindow();
			// Without an explicit gravity, LEFT|TOP is used, so x and y are measured from the
			// top-left corner.
			int g = gravity == Integer.MIN_VALUE ? Gravity.LEFT | Gravity.TOP : gravity;
			w.setGravity( g );
			WindowManager.LayoutParams lp = w.getAttributes();

			lp.x = posX == Integer.MIN_VALUE ? lp.x : posX;
			lp.y = posY == Integer.MIN_VALUE ? lp.y : posY;
			lp.width = width == Integer.MIN_VALUE ? lp.width : width;
			lp.height = height == Integer.MIN_VALUE ? lp.height : height;

			w.setAttributes( lp );
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setStyle( STYLE_NO_FRAME, 0 );
	}

	/**
	 * Override this to handle a back press in the fragment.
	 * @return true if the event was handled
	 */
	public boolean handleBackPress()
	{
		return false;
	}

	/**
	 * Dismisses the dialog on phones when it is cancelled.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel( dialog );
		if (MMApp.getInstance2().isPhone()) { dismiss(); }
	}
}
