/*
 * Builds a JSON object of named numeric settings for box detection: coverage thresholds and colour
 * tolerances for a start cell and for following cells, scan point counts and a divisor. Detectors
 * receive it through InteractiveDetector's config field.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONObject;

public final class DefaultBoxDetectorConfig extends JSONObject {

    /**
     * Protected on a final class, so instances come only from createDefaultConfig or other code in
     * this package.
     */
    protected DefaultBoxDetectorConfig(){

    }

    public static DefaultBoxDetectorConfig createDefaultConfig(){
        DefaultBoxDetectorConfig config=null;

        try{
            config=new DefaultBoxDetectorConfig();

            config.put("minBoxWidth", 				0.01f);

            config.put("scanRadius", 				0.05f);

            config.put("startCellMinBgMainColorCoverage",	.15f);
            config.put("startCellMinBgColorTotalCoverage",	.7f);
            config.put("startCellMinStepBgCoverage",		.9f);
            config.put("startCellMinTotalBgCoverage",		.98f);
            config.put("startCellMainBgColorTolerance",		50);

            config.put("nextCellMinBgMainColorCoverage",	.15f);
            config.put("nextCellMinBgColorTotalCoverage",	.7f);
            config.put("nextCellMinStepBgCoverage",			.8f);
            config.put("nextCellMinTotalBgCoverage",		.9f);
            config.put("nextCellMainBgColorTolerance",		50);

            config.put("numScanPointsHorizontal",	30);
            config.put("numScanPointsVertical",		40);

            // Integer division, so the stored value is the int 10.
            config.put("divide", 40/4);
        }catch(Throwable t){
            // If any put fails, the method returns null rather than a partly filled object, so
            // callers must check for null.
            config=null;
        }
        return config;
    }

}
