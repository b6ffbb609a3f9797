/*
 * Response step that feeds the body, decoded as UTF-8 through a 32 KB buffer, to a subclass's
 * streaming parseJson and returns the same Response. Parsing errors are stored on it as a
 * processing error, and the body is closed in every case, success or failure.
 */
package com.obnomex.base;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;

public abstract class JsonResponseHandler implements ResponseHandler {
    protected final String charsetName = "utf-8";

    public abstract void parseJson(com.google.gson.stream.JsonReader reader);

    @Override
    public final Response process(Response result) {

        try {
            BufferedInputStream bin = new BufferedInputStream(result.response.body().byteStream(), 32 * 1024);
            InputStreamReader streamReader = new InputStreamReader(bin, this.charsetName);
            com.google.gson.stream.JsonReader jsonReader = new com.google.gson.stream.JsonReader(streamReader);

           this.parseJson(jsonReader);
           jsonReader.close();
        } catch (Throwable t) {
            result.setProcessingError(t);
        } finally {
            result.response.body().close();
        }

        return result;
    }
}
