/*
 * Per-document queries: whether a PdfDocument is accepted, and its values.
 */
package com.obnomex.p4p.account;

public interface Resolver {
	
	boolean accepts(PdfDocument document);
	String[]  getValues(PdfDocument document);

}
