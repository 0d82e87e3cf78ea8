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
  private InputStreamReader streamReader;
  private InputStream inputStream;

  LineReader(InputStream inputStream, Charset charset) {
    this.inputStream = inputStream;
    this.streamReader = new InputStreamReader(inputStream, charset);
    this.reader = new BufferedReader(this.streamReader);
  }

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

    if (this.streamReader != null) {
      this.streamReader.close();
      this.streamReader = null;
    }

    if (this.inputStream != null) {
      this.inputStream.close();
      this.inputStream = null;
    }
  }
}
