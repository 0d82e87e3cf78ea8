package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * قارئ يحتفظ بمجرى البايتات وقارئي الأحرف المبنيين عليه.
 */
public class BufferedStreamReader implements Closeable {

    /**
     * مجرى البايتات الأساسي.
     */
    private InputStream stream;

    /**
     * قارئ الأحرف فوق مجرى البايتات.
     */
    private InputStreamReader streamReader;

    /**
     * القارئ المخزَّن مؤقتاً فوق قارئ الأحرف.
     */
    private BufferedReader bufferedReader;

    @Override
    public void close() throws IOException {
        // Closes outermost first, and skips layers that are null. An IOException from one layer
        // stops the layers beneath from being closed.
        if (bufferedReader != null) {
            bufferedReader.close();
        }
        if (streamReader != null) {
            streamReader.close();
        }
        if (stream != null) {
            stream.close();
        }
    }
}
