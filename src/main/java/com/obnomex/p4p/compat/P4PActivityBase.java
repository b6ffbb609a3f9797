package com.obnomex.p4p.compat;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity base of the app's activities, on top of the AndroidX support activity.
 */
public class P4PActivityBase extends AppCompatActivity {
}
