/*
 * A Runnable tied to one cover flow that holds a velocity passed at construction.
 */
package com.obnomex.uilib;

final class QueCoverFlowScrollTask implements Runnable
{
	final BZVQueCoverFlow flow;

	private float velocity;

	public QueCoverFlowScrollTask(final BZVQueCoverFlow cflow, final float _velocity)
	{
		flow = cflow;

		velocity = _velocity;
	}

	@Override
	public final void run()
	{
	}
}
