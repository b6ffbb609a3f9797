package com.obnomex.p4p.io;

import com.obnomex.p4p.datasource.DataParser;

/**
 * Parser fed from a response or cache stream; the loading, caching and state handling are
 * DataParser's, which this name stands for.
 */
public abstract class StreamParser extends DataParser {
}
