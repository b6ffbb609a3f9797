/*
 * Lets ContentCache write an object as bytes into its slot.
 */
package com.obnomex.p4p.account;

import java.io.DataOutput;
import java.io.IOException;

public interface StreamWritable {
    void write(DataOutput out) throws IOException;
}
