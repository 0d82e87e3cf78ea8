package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

public class LineReader implements Closeable {

    private InputStream rawStream;
    private BufferedReader reader;
    private InputStreamReader charReader;

    @Nullable
    public String readLine() throws IOException {
        return this.reader.readLine();
    }

    @Override
    public void close() throws IOException {
        if (this.reader != null) {
            this.reader.close();
            this.reader = null;
        }
        if (this.charReader != null) {
            this.charReader.close();
            this.charReader = null;
        }
        if (this.rawStream != null) {
            this.rawStream.close();
            this.rawStream = null;
        }
    }

    LineReader(InputStream stream, Charset charset) {
        this.rawStream = stream;
        this.charReader = new InputStreamReader(stream, charset);
        this.reader = new BufferedReader(this.charReader);
    }
}
