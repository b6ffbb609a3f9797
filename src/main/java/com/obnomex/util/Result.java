/*
 * Holds one request's outcome: NetUtil writes the package-visible fields directly and callers read
 * them through the getters.
 */
package com.obnomex.util;

import java.util.Date;

// a fetch result
public final class Result<T> {
	protected boolean valid = true;
	protected T body;
	protected Date lastModified;
	protected Throwable error;
	protected int statusCode = 0;

	public final boolean isSuccessful() {
		// Requires exactly 200, so a valid 204 result gives false here while isValid gives true.
		return (this.statusCode == 200) && this.valid;
	}

	public final T getBody() {
		return this.body;
	}

	public final boolean isValid() {
		return this.valid;
	}

	public final Throwable getError() {
		return this.error;
	}

	public final Date getLastModified() {
		return this.lastModified;
	}
}
