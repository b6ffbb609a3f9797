/*
 * Contract for steps that post-process a Response and return it.
 */
package com.obnomex.base;

public interface ResponseHandler {
	public Response process(Response response);
}
