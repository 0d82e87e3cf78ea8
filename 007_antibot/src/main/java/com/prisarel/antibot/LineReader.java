/*
 * Reads text line by line from a byte stream in a chosen charset by layering an InputStreamReader
 * and then a BufferedReader over it; close releases all three layers.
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
   private BufferedReader reader;
   private InputStream stream;
   private InputStreamReader streamReader;

   LineReader(InputStream stream, Charset charset) {
      this.stream = stream;
      this.streamReader = new InputStreamReader(stream, charset);
      this.reader = new BufferedReader(this.streamReader);
   }

   @Nullable
   public String readLine() throws IOException {
      // Returns null once the underlying stream is exhausted.
      return this.reader.readLine();
   }

   @Override
   public void close() throws IOException {
      // Closes from the outermost layer inward and nulls each field, so a second close does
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
