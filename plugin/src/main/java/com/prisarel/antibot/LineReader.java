/*
 * Chains an input stream through a charset decoder and a buffered reader so text can be read line
 * by line. The constructor builds the chain, and readLine delegates to the buffered reader.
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

    InputStream stream;
    InputStreamReader streamReader;
    BufferedReader reader;

    @Override
    public void close() throws IOException {
        // Closes from the outer reader inward and nulls each field, so a second close skips them.
        // A readLine after close throws NullPointerException.
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (streamReader != null) {
            streamReader.close();
            streamReader = null;
        }
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }

    /**
     * Returns null at end of stream.
     */
    @Nullable
    public String readLine() throws IOException {
        return reader.readLine();
    }

    LineReader(InputStream stream, Charset charset) {
        this.stream = stream;
        this.streamReader = new InputStreamReader(stream, charset);
        this.reader = new BufferedReader(streamReader);
    }
}
