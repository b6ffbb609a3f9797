/*
 * Pairs a section name with the page index where ResortLoaderThread first found it.
 */
package com.obnomex.munchenmerkur;

final class ResortEntry
{
    final PdfActivity activity;

    String name;
    int pageIndex;

    public ResortEntry(PdfActivity activity, String name, int pageIndex)
    {
        this.activity = activity;
        this.name = name;
        this.pageIndex = pageIndex;
    }

    @Override
    public final boolean equals(Object other)
    {
        if(this == other)
            return true;

        if(!(other instanceof ResortEntry))
            return false;

        // Equality uses the name alone, so entries for the same name on different pages count as
        // equal; name must be non-null.
        return name.equals(((ResortEntry)other).name);
    }
}
