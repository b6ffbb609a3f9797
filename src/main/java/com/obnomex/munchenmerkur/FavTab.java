/*
 * Names the three favorites tabs that FavoritesFragment asks MainActivity to show.
 */
package com.obnomex.munchenmerkur;

public enum FavTab {
    MEINE_AUSGABEN, BEILAGEN, PROSPEKTE
}
