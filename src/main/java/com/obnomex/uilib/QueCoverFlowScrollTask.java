package com.obnomex.uilib;

/**
 * Holds a flow and a fling velocity; run does nothing.
 */
final class QueCoverFlowScrollTask implements Runnable
{
	final QueCoverFlow flow;

	private float velocity;

	public QueCoverFlowScrollTask(final QueCoverFlow cflow, final float _velocity)
	{
		flow = cflow;

		velocity = _velocity;
	}

	@Override
	public final void run()
	{
	}
}
