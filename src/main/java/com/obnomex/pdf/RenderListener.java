/*
 * Callback receiving each rendered tile, with a flag marking a re-render.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.Tile;

public interface RenderListener {
void onPageRendered(Tile tile, boolean rerender);
}
