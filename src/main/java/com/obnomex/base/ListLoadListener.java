/*
 * Receives the result of a PDF place list load.
 */
package com.obnomex.base;

import java.util.Vector;

public interface ListLoadListener
{
    void onListLoaded(Result<Vector<PdfPlaceEntry>> list);
}
