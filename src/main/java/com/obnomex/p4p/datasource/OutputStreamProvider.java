/*
 * Opens the output stream that receives a copy of a response; null means no copy.
 */
package com.obnomex.p4p.datasource;

import java.io.IOException;
import java.io.OutputStream;

interface OutputStreamProvider
    {
    OutputStream open() throws IOException;
    }
