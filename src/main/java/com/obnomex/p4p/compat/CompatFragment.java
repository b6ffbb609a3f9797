package com.obnomex.p4p.compat;

import androidx.fragment.app.Fragment;

/**
 * Fragment base of the app's embedded fragments, on top of the AndroidX fragment.
 */
public class CompatFragment extends Fragment {
}
