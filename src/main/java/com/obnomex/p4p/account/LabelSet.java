/*
 * Groups seven label strings into one immutable object.
 */
package com.obnomex.p4p.account;

public final class LabelSet {

    public final String primary;
    public final String secondary;
    public final String tertiary;
    public final String quaternary;
    public final String quinary;
    public final String senary;
    public final String septenary;

    /**
     * Calls toString on every argument, so none may be null, and stores the resulting String
     * values.
     */
    public LabelSet(CharSequence primary, CharSequence secondary, CharSequence tertiary, CharSequence quaternary, CharSequence quinary, CharSequence senary, CharSequence septenary) {
        this.primary = primary.toString();
        this.secondary = secondary.toString();
        this.tertiary = tertiary.toString();
        this.quaternary = quaternary.toString();
        this.quinary = quinary.toString();
        this.senary = senary.toString();
        this.septenary = septenary.toString();
    }
}
