/*
 * Restores an object that has only a rectangle from JSON through the base class, and gives it a
 * bounds-based hash and no extra saved data.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain rectangular object read back from its saved form; it has only the common bounds and no
 * special data.
 */
final class BoxInteractiveObject extends InteractiveObject {

	BoxInteractiveObject(JSONObject data) throws JSONException {
		super(data);
	}

	/**
	 * Built like the crossword hash, from the type and the source bounds in 32 pixel steps.
	 */
	@Override
	public final String computeHash() {
		// Shifting right by 5 divides by 32, so bounds 100, 40, 300, 200 give io_<type>_3_1_9_6,
		// and moves that stay inside one 32-pixel step keep the same hash.
		return "io_" + typeToString(getType()) + "_" + (getSrcLeft() >> 5) + "_" + (getSrcTop() >> 5) + "_" + (getSrcRight() >> 5) + "_" + (getSrcBottom() >> 5);
	}

	@Override
	protected final JSONObject createSpecData() {
		// No type-specific data exists for this object, so none is returned.
		return null;
	}
}
