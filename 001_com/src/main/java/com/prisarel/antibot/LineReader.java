package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

public class LineReader implements Closeable {

    private InputStreamReader charStreamReader;

    private BufferedReader bufferedReader;

    private InputStream inputStream;

    LineReader(InputStream inputStream, Charset charset) {
        this.inputStream = inputStream;
        this.charStreamReader = new InputStreamReader(inputStream, charset);
        this.bufferedReader = new BufferedReader(charStreamReader);
    }

    @Override
    public void close() throws IOException {
        if (bufferedReader != null) {
            bufferedReader.close();
            bufferedReader = null;
        }
        if (charStreamReader != null) {
            charStreamReader.close();
            charStreamReader = null;
        }
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }
    }

    @Nullable
    public String readLine() throws IOException {
        return bufferedReader.readLine();
    }
}
