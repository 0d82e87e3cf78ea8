/*
 * Reads text line by line from an InputStream in a given charset, stacking an InputStreamReader
 * and a BufferedReader on top of it.
 */
package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

public class LineReader implements Closeable {

    private InputStream input;

    private InputStreamReader reader;

    private BufferedReader bufferedReader;

    LineReader(InputStream in, Charset charset) {
        this.input = in;
        this.reader = new InputStreamReader(in, charset);
        this.bufferedReader = new BufferedReader(this.reader);
    }

    /**
     * Returns null at end of stream, and must not be called after close, which nulls the reader.
     */
    @Nullable
    public String readLine() throws IOException {
        return this.bufferedReader.readLine();
    }

    @Override
    public void close() throws IOException {
        // Closes the layers from outer to inner and nulls each field, so a second close does
        // nothing.
        if (this.bufferedReader != null) {
            this.bufferedReader.close();
            this.bufferedReader = null;
        }
        if (this.reader != null) {
            this.reader.close();
            this.reader = null;
        }
        if (this.input != null) {
            this.input.close();
            this.input = null;
        }
    }
}
