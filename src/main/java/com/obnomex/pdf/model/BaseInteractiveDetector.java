/*
 * Abstract detector base that only passes its box-detector configuration to InteractiveDetector's
 * constructor.
 */
package com.obnomex.pdf.model;

import com.obnomex.pdf.interactive.DefaultBoxDetectorConfig;
import com.obnomex.pdf.interactive.InteractiveDetector;

public abstract class BaseInteractiveDetector extends InteractiveDetector {
    public BaseInteractiveDetector(DefaultBoxDetectorConfig config) {
        super(config);
    }
}
