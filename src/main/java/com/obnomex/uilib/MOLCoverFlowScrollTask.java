package com.obnomex.uilib;

/**
 * Holds a flow and a fling velocity; run does nothing.
 */
final class MOLCoverFlowScrollTask implements Runnable
{
	final MOLQueCoverFlow flow;

	private float velocity;

	public MOLCoverFlowScrollTask(final MOLQueCoverFlow cflow, final float _velocity)
	{
		flow = cflow;

		velocity = _velocity;
	}

	@Override
	public final void run()
	{
	}
}
