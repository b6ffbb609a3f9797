/*
 * Marker interface passed through fetch and send calls; it declares no methods.
 */
package com.obnomex.p4p.inappmsg;

public interface InappListener {}
