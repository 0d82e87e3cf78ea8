/*
 * Reads text line by line from a byte stream, decoding with the given charset through an
 * InputStreamReader wrapped in a BufferedReader, and closes all three layers together.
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
    private InputStreamReader inputReader;
    private BufferedReader bufferedReader;

    @Nullable
    public String readLine() throws IOException {
        // Returns null once the stream is exhausted. After close the field is null, so a call here
        // throws NullPointerException.
        return this.bufferedReader.readLine();
    }

    LineReader(InputStream stream, Charset charset) {
        this.input = stream;
        this.inputReader = new InputStreamReader(stream, charset);
        this.bufferedReader = new BufferedReader(this.inputReader);
    }

    @Override
    public void close() throws IOException {
        // Layers are closed from the outermost inward and each field is cleared, so a second close
        // does nothing.
        if (this.bufferedReader != null) {
            this.bufferedReader.close();
            this.bufferedReader = null;
        }
        if (this.inputReader != null) {
            this.inputReader.close();
            this.inputReader = null;
        }
        if (this.input != null) {
            this.input.close();
            this.input = null;
        }
    }
}
