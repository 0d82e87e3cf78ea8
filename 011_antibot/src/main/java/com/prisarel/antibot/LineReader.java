/*
 * Wraps an input stream in a charset-decoding buffered reader so callers can pull text one line at
 * a time, then releases all three layers together through close.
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

    private InputStream stream;
    private BufferedReader reader;
    private InputStreamReader streamReader;

    LineReader(InputStream stream, Charset charset) {
        this.stream = stream;
        this.streamReader = new InputStreamReader(stream, charset);
        this.reader = new BufferedReader(this.streamReader);
    }

    @Nullable
    public String readLine() throws IOException {
        // Returns null at end of stream, as BufferedReader does; after close the reader field is
        // null, so calling this then throws NullPointerException.
        return this.reader.readLine();
    }

    @Override
    public void close() throws IOException {
        // Closes the outermost wrapper first and nulls each field, so a repeated close call does
        // nothing.
        if (this.reader != null) {
            this.reader.close();
            this.reader = null;
        }

        if (this.streamReader != null) {
            this.streamReader.close();
            this.streamReader = null;
        }

        if (this.stream != null) {
            this.stream.close();
            this.stream = null;
        }
    }
}
