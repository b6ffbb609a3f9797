/*
 * The two object kinds; unrecognised type strings map to BOX.
 */
package com.obnomex.pdf.interactive;

public enum ObjectType {
	BOX,
	CROSSWORD
}
