package com.obnomex.base;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;

/**
 * Response step that reads the body as UTF-8 JSON and passes the reader to parseJson.
 */
public abstract class JsonResponseHandler implements ResponseProcessor {
    protected final String charsetName = "utf-8";

    public abstract void parseJson(com.google.a.b.a_2 reader);

    @Override
    public final HttpResult process(HttpResult result) {

        try {
            // 32 KiB buffer.
            BufferedInputStream bin = new BufferedInputStream(result.response.g().c(), 32 * 1024);
            InputStreamReader streamReader = new InputStreamReader(bin, this.charsetName);
            com.google.a.b.a_2 jsonReader = new com.google.a.b.a_2(streamReader);

           this.parseJson(jsonReader);
           jsonReader.close();
        } catch (Throwable t) {
            result.setError(t);
        } finally {
            // The body is closed whether parsing fails or not; parse errors go into the result
            // rather than being thrown.
            result.response.g().close();
        }

        return result;
    }
}
