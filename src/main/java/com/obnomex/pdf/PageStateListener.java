/*
 * Callback receiving the page count and the rendered flag of each page.
 */
package com.obnomex.pdf;

public interface PageStateListener
{
	public void onPagesUpdated(int numberOfPages, boolean[] rendered);
}
