/*
 * Turns a page's pixels into interactive objects by running a chain of detectors, and rebuilds
 * saved objects from a JSON array. Detection starts with an empty list. Each detector's returned
 * list becomes the input of the next, and the last list is the result, so the order of the
 * detectors passed in matters.
 */
package com.obnomex.pdf.interactive;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obnomex.pdf.model.CrosswordAnnotation;

public final class InteractiveDetectionPipeline {

    protected InteractiveDetector[] detectors;

    public InteractiveDetectionPipeline(InteractiveDetector... detectors){
        this.detectors=detectors;
    }

    /**
     * load the objects from a JSONArray of serialized objects
     */
    public final List<InteractiveObject> parseObjects(JSONArray data){
        InteractiveObject o;
        JSONObject oData;

        try{
            List<InteractiveObject> result=new ArrayList<>();
            for (int i=0;i<data.length();i++){
                oData=data.getJSONObject(i);
                // A missing type key gives an empty string, which typeFromString maps to BOX. Any
                // type other than CROSSWORD therefore builds a BoxInteractiveObject.
                ObjectType type = InteractiveObject.typeFromString(oData.optString("type", ""));
                switch (type){
                    case CROSSWORD:
                        o=new CrosswordAnnotation(oData);
                        break;
                    default: o=new BoxInteractiveObject(oData);
                }
                result.add(o);
            }
            return result;
        }catch(Throwable t){
            t.printStackTrace();
            return new ArrayList<InteractiveObject>();
        }
    }

    /**
     * execute the configured detection pipeline
     */
    public final List<InteractiveObject> detect(int[][] pixels){
        List<InteractiveObject> objects;
        // At least one detector is required; an empty pipeline throws instead of returning an
        // empty list.
        if (detectors==null || detectors.length==0)
            throw new IllegalStateException("Not configured for InteractiveObject detection");

        objects=new ArrayList<>();
        for (int i=0;i<detectors.length;i++)
            objects = detectors[i].detect(pixels, objects);

        return objects;
    }

}
