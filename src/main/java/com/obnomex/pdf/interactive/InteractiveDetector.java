/*
 * Base for one detection stage: it holds the shared config and, given the pixel array and the
 * objects found so far, returns the updated object list.
 */
package com.obnomex.pdf.interactive;

import java.util.List;

public abstract class InteractiveDetector {

    public final DefaultBoxDetectorConfig config;

    protected InteractiveDetector(DefaultBoxDetectorConfig config){
        this.config=config;
    }

    public abstract List<InteractiveObject> detect(int[][] pixels, List<InteractiveObject> allObjects);

}
