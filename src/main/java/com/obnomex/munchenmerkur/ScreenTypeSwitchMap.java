/*
 * Maps each ScreenType ordinal to a case number starting at 1 in a static array, so a switch can
 * index it by ordinal. Unmapped ordinals stay 0, and a NoSuchFieldError for a missing constant is
 * ignored.
 */
package com.obnomex.munchenmerkur;

/**
 * Ordinal lookup table for switches over {@link ScreenType}.
 */
final class ScreenTypeSwitchMap {
    static final int[] $SwitchMap$com$obnomex$munchenmerkur$ScreenType = new int[ScreenType.values().length];

    static {
        try {
            $SwitchMap$com$obnomex$munchenmerkur$ScreenType[ScreenType.LOGIN_FRAGMENT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$obnomex$munchenmerkur$ScreenType[ScreenType.GLOBAL_SEARCH.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
