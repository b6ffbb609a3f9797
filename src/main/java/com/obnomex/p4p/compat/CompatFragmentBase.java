package com.obnomex.p4p.compat;

import androidx.fragment.app.DialogFragment;

/**
 * Fragment base of the app's dialog fragments, on top of the AndroidX dialog fragment.
 */
public class CompatFragmentBase extends DialogFragment {
}
