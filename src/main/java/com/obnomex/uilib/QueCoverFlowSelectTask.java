/*
 * A Runnable tied to one cover flow that holds a target position and an animate flag.
 */
package com.obnomex.uilib;

final class QueCoverFlowSelectTask implements Runnable
{
	final BZVQueCoverFlow flow;

	private int position;
	private boolean animate;

	public QueCoverFlowSelectTask(final BZVQueCoverFlow cflow, final int _position, boolean _animate)
	{
		flow = cflow;

		position = _position;
		animate = _animate;
	}

	@Override
	public final void run()
	{
	}
}
