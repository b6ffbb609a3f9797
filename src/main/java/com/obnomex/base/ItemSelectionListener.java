/*
 * Notified with the app state the user has selected.
 */
package com.obnomex.base;

public interface ItemSelectionListener
{
    void onItemSelected(AppState state);
}
