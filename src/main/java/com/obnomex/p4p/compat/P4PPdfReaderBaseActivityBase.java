package com.obnomex.p4p.compat;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity base of the PDF and HTML reader screens, on top of the AndroidX support activity.
 */
public class P4PPdfReaderBaseActivityBase extends AppCompatActivity {
}
