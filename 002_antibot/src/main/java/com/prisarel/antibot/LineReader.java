/*
 * Reads text lines from an InputStream decoded with a given charset, by layering an
 * InputStreamReader and a BufferedReader over it, and closes all three layers together.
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
    private InputStream inputStream;
    private InputStreamReader streamReader;
    private BufferedReader bufferedReader;

    @Nullable
    public String readLine() throws IOException {
        // Returns null at end of stream. After close the reader field is null, so calling readLine
        // then throws NullPointerException.
        return this.bufferedReader.readLine();
    }

    @Override
    public void close() throws IOException {
        // Each layer is closed from outermost to innermost and then set to null, so a second close
        // call does nothing.
        if (this.bufferedReader != null) {
            this.bufferedReader.close();
            this.bufferedReader = null;
        }

        if (this.streamReader != null) {
            this.streamReader.close();
            this.streamReader = null;
        }

        if (this.inputStream != null) {
            this.inputStream.close();
            this.inputStream = null;
        }
    }

    LineReader(InputStream inputStream, Charset charset) {
        this.inputStream = inputStream;
        this.streamReader = new InputStreamReader(inputStream, charset);
        this.bufferedReader = new BufferedReader(this.streamReader);
    }
}
