package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP requests of the plugin: the headers set with {@link #put}, the timeouts, and the plain GET
 * ({@link #decode}), POST ({@link #request}) and file download ({@link #download}) that its callers make.
 */
public class RequestContext {

    final Map<String, String> headers = new LinkedHashMap<>();
    int connectTimeout;
    int readTimeout;

    public static RequestContext create() {
        return new RequestContext();
    }

    public void put(String name, String value) {
        this.headers.put(name, value);
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /** GETs the address; the body comes back as the message, with the status code. */
    public StringVault decode(String url) {
        try {
            HttpResponse<String> response = this.client().send(this.builder(url).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            return new StringVault(response.body(), response.statusCode());
        } catch (IOException | InterruptedException | RuntimeException ex) {
            return new StringVault(null, -1, ex);
        }
    }

    /** POSTs the body to the address. */
    public HttpResponse<String> request(String url, byte[] body) {
        try {
            return this.client().send(this.builder(url).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        }
    }

    /** GETs the address into the file, bufferSize bytes at a time. */
    public BotCheckState download(String url, File target, int bufferSize) {
        long start = System.currentTimeMillis();
        int code = -1;
        try {
            HttpResponse<InputStream> response = this.client().send(this.builder(url).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            code = response.statusCode();
            try (InputStream in = response.body()) {
                if (code / 100 != 2) {
                    return new BotCheckState(false, code, System.currentTimeMillis() - start, null);
                }
                try (OutputStream out = Files.newOutputStream(target.toPath())) {
                    byte[] buffer = new byte[bufferSize];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            return new BotCheckState(true, code, System.currentTimeMillis() - start, null);
        } catch (IOException | InterruptedException | RuntimeException ex) {
            return new BotCheckState(false, code, System.currentTimeMillis() - start, ex);
        }
    }

    HttpClient client() {
        HttpClient.Builder builder = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL);
        if (this.connectTimeout > 0) {
            builder.connectTimeout(Duration.ofMillis(this.connectTimeout));
        }
        return builder.build();
    }

    HttpRequest.Builder builder(String url) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url));
        if (this.readTimeout > 0) {
            builder.timeout(Duration.ofMillis(this.readTimeout));
        }
        this.headers.forEach(builder::header);
        return builder;
    }
}
