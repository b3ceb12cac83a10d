/*
 * Stand-in (stubs/): a small working replacement for the privacy-policy file server, which can't be
 * reached here. It serves the files under a folder over plain HTTP on 127.0.0.1, at a free port:
 * a request for /file/privacy-policy.json answers the bytes of <folder>/file/privacy-policy.json,
 * a missing file answers 404. The system property jp.co.valvilio.sdtd.user.privacyPolicyUrl points
 * the library's request at it.
 */
package jp.co.valvilio.policyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class PolicyFileServer {
    private final File mFolder;
    private final HttpServer mServer;

    /**
     * Starts serving the files under the folder.
     */
    public PolicyFileServer(final File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final File file = new File(mFolder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                final byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }
}
