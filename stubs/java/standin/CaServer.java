// Stand-in for the CA server the SDK onboards against (AriaCertService, POST aria-web/getCadCert).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

/**
 * Plain HTTP on 127.0.0.1 (a free port): POST {"csr":"<PEM>"} is answered
 * {"success":true,"body":{"certificate","cad_certificate","root_certificate"}} in PEM, the
 * terminal certificate signed by the test CA's CAD key; a CSR that does not verify gets
 * {"success":false}; a body that is no JSON object gets 400, another method 405.
 */
public class CaServer {

    private final TestCa ca;
    private final HttpServer server;

    public CaServer(TestCa ca) throws IOException {
        this.ca = ca;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/aria-web/getCadCert", this::handle);
        server.start();
    }

    public CaServer() throws IOException, GeneralSecurityException {
        this(new TestCa());
    }

    public TestCa getCa() {
        return ca;
    }

    public String getPort() {
        return String.valueOf(server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "");
                return;
            }
            String csr;
            try (InputStream in = exchange.getRequestBody()) {
                JsonObject request = new Gson().fromJson(
                        new String(readAll(in), StandardCharsets.UTF_8), JsonObject.class);
                JsonElement element = request == null ? null : request.get("csr");
                csr = element == null || element.isJsonNull() ? null : element.getAsString();
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                answer(exchange, 400, "");
                return;
            }

            X509Certificate terminalCert = csr == null ? null : ca.sign(csr);
            JsonObject response = new JsonObject();
            response.addProperty("success", terminalCert != null);
            if (terminalCert != null) {
                JsonObject body = new JsonObject();
                body.addProperty("certificate", TestCa.pem(terminalCert));
                body.addProperty("cad_certificate", TestCa.pem(ca.getCadCert()));
                body.addProperty("root_certificate", TestCa.pem(ca.getRootCert()));
                response.add("body", body);
            }
            answer(exchange, 200, response.toString());
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
