/*
 * Reads text line by line from a byte stream decoded with a given charset, and closes the whole
 * reader chain when done.
 */
package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

public class LineReader2 implements Closeable {

    private BufferedReader reader;
    private InputStreamReader inputStreamReader;
    private InputStream inputStream;

    LineReader2(InputStream inputStream, Charset charset) {
        this.inputStream = inputStream;
        this.inputStreamReader = new InputStreamReader(inputStream, charset);
        this.reader = new BufferedReader(inputStreamReader);
    }

    @Override
    public void close() throws IOException {
        // Closes from the outermost wrapper inward and nulls each field, so a second close does
        // nothing.
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (inputStreamReader != null) {
            inputStreamReader.close();
            inputStreamReader = null;
        }
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }
    }

    /**
     * Returns null at end of stream; calling this after close fails because reader has been
     * nulled.
     */
    public @Nullable String readLine() throws IOException {
        return reader.readLine();
    }
}
