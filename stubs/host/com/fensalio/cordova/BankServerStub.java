// Stand-in (stubs/): the bank server, for runs and tests on this machine.
package com.fensalio.cordova;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Stand-in for the bank server, on 127.0.0.1: a POST with method=token gets a fresh session
 * cookie; a GET of version.txt or www_from_to.zip is served from the folder it is given (by the
 * last path segment). install() gives HttpRequest a client that sends the code's bank URLs here.
 */
public class BankServerStub {
    private final HttpServer mServer;
    private final File mFolder;
    /** The session cookie last handed out. */
    public volatile String mLastSession;

    public BankServerStub(File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = new byte[0];
        int code = 404;
        if ("POST".equals(exchange.getRequestMethod())) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (form.contains("method=token")) {
                mLastSession = "JSESSIONID=" + UUID.randomUUID();
                exchange.getResponseHeaders().add("Set-Cookie", mLastSession + "; Path=/; HttpOnly");
                body = "{}".getBytes(StandardCharsets.UTF_8);
                code = 200;
            }
        } else {
            String path = exchange.getRequestURI().getPath();
            File file = new File(mFolder, path.substring(path.lastIndexOf('/') + 1));
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                code = 200;
            }
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** HttpRequest's requests, whatever host they name, go to this server. */
    public void install() {
        final int port = getPort();
        HttpRequest.mClient = new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build();
    }

    public void stop() {
        mServer.stop(0);
    }
}
