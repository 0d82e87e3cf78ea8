/*
 * Reads text line by line from an InputStream decoded with a given charset, through an
 * InputStreamReader wrapped in a BufferedReader. close releases all three layers.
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
    private InputStreamReader reader;
    private BufferedReader bufferedReader;

    LineReader(InputStream stream, Charset charset) {
        this.stream = stream;
        this.reader = new InputStreamReader(stream, charset);
        this.bufferedReader = new BufferedReader(reader);
    }

    @Override
    public void close() throws IOException {
        // Closes the outermost layer first and nulls each field, so a second close does nothing.
        if (bufferedReader != null) {
            bufferedReader.close();
            bufferedReader = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }

    @Nullable
    public String readLine() throws IOException {
        return bufferedReader.readLine();
    }
}
