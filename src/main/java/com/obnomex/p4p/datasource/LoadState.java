/*
 * States of a data load: unknown, loading, or loaded or failed from server or cache.
 */
package com.obnomex.p4p.datasource;

public enum LoadState
	{
	UNKNOWN, LOADING, LOADED_SERVER, LOADED_CACHE, FAILED_SERVER, FAILED_CACHE;
	}
