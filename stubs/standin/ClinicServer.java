/*
 * Stand-in for the clinic's servers (patient API DentMovil-Rest-web, image service
 * DentImagenesMaestro-web, coins APIs, parking), which can't be had here. One HTTPS server on
 * 127.0.0.1:443 answers every host name the app names (stubs/hosts maps them to this machine).
 * It starts from stubs/standin/seed.json and keeps its data while it runs: what the app sends
 * changes what it reads later. Answers are computed from that data and the request.
 *
 *   java -cp target/classes:<jackson> standin.ClinicServer [seed.json]
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every request through one handler that picks the registered route with the longest
 * matching path prefix and parses the query, form, JSON or multipart body into a Req. It runs that
 * route's handler while holding the ClinicServer class lock, so handlers that read or change db
 * never overlap. The handler's result sets the answer: a byte array goes out as image/png, a
 * JsonNode as JSON, anything else as plain text, and a Reply also sets a status other than 200.
 * The path /__reset reloads db from the seed file, and main calls reset() before registering any
 * route.
 */
public class ClinicServer {

    public static final ObjectMapper JSON = new ObjectMapper();
    static final String DIR = "stubs/standin/";

    /** Answers one request; returns a JsonNode, a String, a byte[] (an image) or a Reply. */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    public static class Reply {
        final int status;
        final Object body;

        public Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final Map<String, Handler> routes = new LinkedHashMap<>();
    private static String seedPath;
    /** The server's data; handlers hold its lock while they read or change it. */
    public static ObjectNode db;

    /** Routes every request whose path (host ignored) is this prefix or lies below it. */
    public static void on(String prefix, Handler h) {
        routes.put(prefix, h);
    }

    public static synchronized void reset() throws Exception {
        db = (ObjectNode) JSON.readTree(new File(seedPath));
    }

    public static void main(String[] args) throws Exception {
        seedPath = args.length > 0 ? args[0] : DIR + "seed.json";
        reset();
        Pacientes.routes();
        Citas.routes();
        Cuenta.routes();
        Imagenes.routes();
        Clinica.routes();
        Perfil.routes();
        Coins.routes();
        Teleortodoncia.routes();

        int port = Integer.getInteger("standin.port", 443);
        String ip = System.getProperty("standin.ip", "127.0.0.1");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(ip, port), 50);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "server.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ClinicServer::serve);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Stand-in clinic server on https://" + ip + ":" + port);
    }

    static void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            Req r = new Req(ex);
            Object out;
            if (path.equals("/__reset")) {
                reset();
                out = "ok";
            } else {
                String best = null;
                for (String p : routes.keySet()) {
                    if ((path.equals(p) || path.startsWith(p.endsWith("/") ? p : p + "/"))
                            && (best == null || p.length() > best.length())) {
                        best = p;
                    }
                }
                if (best == null) {
                    out = new Reply(404, "no such path: " + path);
                } else {
                    r.rest = split(path.substring(best.length()));
                    synchronized (ClinicServer.class) {
                        out = routes.get(best).handle(r);
                    }
                }
            }
            int status = 200;
            if (out instanceof Reply) {
                status = ((Reply) out).status;
                out = ((Reply) out).body;
            }
            byte[] body;
            String type;
            if (out instanceof byte[]) {
                body = (byte[]) out;
                type = "image/png";
            } else if (out instanceof JsonNode) {
                body = JSON.writeValueAsBytes(out);
                type = "application/json; charset=utf-8";
            } else {
                body = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            }
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, body.length);
                ex.getResponseBody().write(body);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        for (String p : s.split("/")) {
            if (!p.isEmpty()) {
                out.add(URLDecoder.decode(p, StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** The account of the log-in session whose token this is, or null. */
    public static ObjectNode cuenta(String token) {
        ObjectNode sesion = token == null ? null : first("sesiones", "token", token);
        return sesion == null ? null : first("usuarios", "rut", sesion.path("rut").asText());
    }

    /** The account of the request's "token" parameter, or null. */
    public static ObjectNode cuenta(Req r) {
        return cuenta(r.param("token"));
    }

    /** Whether the account may act for the ficha: its own, or a patient's in its care. */
    public static boolean puede(ObjectNode cuenta, String ficha) {
        if (cuenta == null || ficha == null || ficha.isEmpty()) {
            return false;
        }
        if (ficha.equals(cuenta.path("ficha").asText())) {
            return true;
        }
        for (JsonNode t : cuenta.path("tutelados")) {
            if (ficha.equals(t.asText())) {
                return true;
            }
        }
        return false;
    }

    /** The shape the app's parsing reads: {"peticion": {exito, codigo, mensaje}, "object": ...}; null as JSON null. */
    public static ObjectNode peticion(boolean exito, String codigo, String mensaje, JsonNode object) {
        ObjectNode res = JSON.createObjectNode();
        ObjectNode p = res.putObject("peticion");
        p.put("exito", exito);
        p.put("codigo", codigo);
        p.put("mensaje", mensaje);
        res.set("object", object);
        return res;
    }

    public static ObjectNode ok(JsonNode object) {
        return peticion(true, "200", "OK", object);
    }

    public static ObjectNode error(String codigo, String mensaje) {
        return peticion(false, codigo, mensaje, null);
    }

    public static ArrayNode table(String name) {
        JsonNode t = db.get(name);
        return t instanceof ArrayNode ? (ArrayNode) t : db.putArray(name);
    }

    /** The rows of a table whose field equals the value (compared as text). */
    public static ArrayNode where(String table, String field, String value) {
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode row : table(table)) {
            if (row.path(field).asText().equals(value)) {
                out.add(row);
            }
        }
        return out;
    }

    public static ObjectNode first(String table, String field, String value) {
        ArrayNode rows = where(table, field, value);
        return rows.size() > 0 ? (ObjectNode) rows.get(0) : null;
    }

    public static byte[] file(String name) throws Exception {
        return Files.readAllBytes(new File(DIR + "img/" + name).toPath());
    }

    /** One request: its path below the route, query, form or JSON fields, and uploaded files. */
    public static class Req {
        public final String method;
        public List<String> rest = new ArrayList<>();
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public JsonNode json;
        public final String host;

        Req(HttpExchange ex) throws Exception {
            method = ex.getRequestMethod();
            host = ex.getRequestHeaders().getFirst("Host");
            form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else if (type.contains("json") || (body.length > 0 && body[0] == '{')) {
                json = JSON.readTree(body);
                json.fields().forEachRemaining(e -> params.put(e.getKey(), e.getValue().asText()));
            } else {
                form(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
                params.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }

        private void multipart(byte[] body, String boundary) {
            byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String s = new String(sep, StandardCharsets.ISO_8859_1);
            for (String part : all.split(java.util.regex.Pattern.quote(s))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) {
                    continue;
                }
                String head = part.substring(0, h);
                String content = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
                String name = attr(head, "name");
                if (name == null) {
                    continue;
                }
                if (attr(head, "filename") != null) {
                    files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        private static String attr(String head, String key) {
            int i = head.indexOf(key + "=\"");
            return i < 0 ? null : head.substring(i + key.length() + 2, head.indexOf('"', i + key.length() + 2));
        }

        public String param(String name) {
            return params.get(name);
        }

        public String seg(int i) {
            return i < rest.size() ? rest.get(i) : null;
        }
    }

    static String join(String... parts) {
        return String.join("/", Arrays.asList(parts));
    }
}
