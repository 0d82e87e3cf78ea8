/*
 * Reads text lines from an input stream through a charset-decoding buffered reader, and closes the
 * whole chain of readers and the stream on close.
 */
package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

public class LineReader
implements Closeable {
  private BufferedReader reader;
  private InputStream input;
  private InputStreamReader inputReader;

  LineReader(InputStream input, Charset charset) {
    this.input = input;
    this.inputReader = new InputStreamReader(input, charset);
    this.reader = new BufferedReader(this.inputReader);
  }

  @Nullable
  public String readLine() throws IOException {
    // Returns null at end of stream, and throws NullPointerException once close has run, because
    // reader is then null.
    return this.reader.readLine();
  }

  @Override
  public void close() throws IOException {
    // Each layer is closed outermost first and then set to null, so a second call to close does
    // nothing.
    if (this.reader != null) {
      this.reader.close();
      this.reader = null;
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
