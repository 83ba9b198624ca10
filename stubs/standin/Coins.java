/*
 * Stand-in for the clinic's servers: the coins game, catalogue and achievements (inocoins and DentGameInoCoins-web).
 * Both answer {status: success|error, code, message, data}. The game: a patient accepts the terms
 * (paciente/registrar), may play while no QR was found today (puedeJugar), the beacons the phone ranges
 * give its place in the clinic (getUbicacionByBeacon), a QR scanned there is taken when it hangs in the
 * place of the nearest beacon (getQR) and its coins are credited by getQRGanador, with the achievements
 * the count of QRs found reaches. A redemption is started at the clinic's desk (a pending canje) and the
 * patient confirms it in the app (confirmarCanje), which takes its coins.
 */
package standin;

import static standin.ClinicServer.JSON;
import static standin.ClinicServer.cuenta;
import static standin.ClinicServer.first;
import static standin.ClinicServer.puede;
import static standin.ClinicServer.table;
import static standin.ClinicServer.where;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class Coins {
    static final String IMG = "https://estac.clinica.example/inocoins/img/";
    static final String GAME = "/DentGameInoCoins-web/api/";
    static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    static void routes() {
        for (String api : new String[]{"/inocoins/backend/api.php/", "/coins/backend/api.php/"}) {
            ClinicServer.on(api + "getPaciente", Coins::saldo);
            ClinicServer.on(api + "getProductos", r -> pagina(r, "coinsProductos", 6, Coins::producto));
            ClinicServer.on(api + "getProducto", Coins::getProducto);
            ClinicServer.on(api + "getCanjeActivoPaciente", Coins::canjeActivo);
            ClinicServer.on(api + "confirmarCanje", Coins::confirmarCanje);
            ClinicServer.on(api + "getMisCanjes", Coins::misCanjes);
            ClinicServer.on(api + "getAniosMisCanjes", r -> anios(r, canjesHechos(r.seg(1)), "fechaCanje", "No hay canjes para mostrar"));
            ClinicServer.on(api + "getLogros", r -> pagina(r, "coinsLogros", 10, Coins::logro));
            ClinicServer.on(api + "getMisLogros", Coins::misLogros);
            ClinicServer.on(api + "getAniosMisLogros", r -> anios(r, where("coinsMisLogros", "ficha", r.seg(1)), "fechaObtencion", "No hay logros para mostrar"));
        }
        ClinicServer.on("/inocoins/img", r -> r.seg(0).startsWith("coins_") ? ClinicServer.file(r.seg(0)) : new ClinicServer.Reply(404, "no"));
        ClinicServer.on(GAME + "paciente/getPaciente", Coins::terminos);
        ClinicServer.on(GAME + "paciente/registrar", Coins::registrar);
        ClinicServer.on(GAME + "paciente/puedeJugar", Coins::puedeJugar);
        ClinicServer.on(GAME + "clinica/getUbicacionByBeacon", Coins::ubicacionByBeacon);
        ClinicServer.on(GAME + "qr/getQR", Coins::getQR);
        ClinicServer.on(GAME + "qr/getQRGanador", Coins::qrGanador);
    }

    static ObjectNode respuesta(boolean exito, String code, String message, JsonNode data) {
        ObjectNode res = JSON.createObjectNode();
        res.put("status", exito ? "success" : "error");
        res.put("code", code);
        res.put("message", message);
        res.set("data", data == null ? JSON.nullNode() : data);
        return res;
    }

    static ObjectNode ok(String message, JsonNode data) {
        return respuesta(true, "OK-001", message, data);
    }

    static String hoy() {
        return LocalDate.now().format(FECHA);
    }

    static String anio(String fecha) {
        return fecha.substring(fecha.length() - 4);
    }

    static ObjectNode sesionExpirada(String code) {
        return respuesta(false, code, "Su sesión ha expirado", null);
    }

    // ---- inocoins backend: path segments token, then ficha / page / ids

    static Object saldo(ClinicServer.Req r) {
        if (!puede(cuenta(r.seg(0)), r.seg(1))) {
            return sesionExpirada("ERR-001");
        }
        ObjectNode jugador = first("coinsJugadores", "ficha", r.seg(1));
        return jugador == null ? respuesta(true, "OK-002", "El paciente no está inscrito en el juego", null)
                : ok("OK", jugador.deepCopy());
    }

    interface Vista {
        ObjectNode de(JsonNode fila);
    }

    static Object pagina(ClinicServer.Req r, String tabla, int porPagina, Vista vista) {
        if (cuenta(r.seg(0)) == null) {
            return sesionExpirada("ERR-001");
        }
        ArrayNode filas = table(tabla);
        int pagina = Math.max(1, Integer.parseInt(r.seg(1) == null ? "1" : r.seg(1)));
        ObjectNode data = JSON.createObjectNode();
        ArrayNode listado = data.putArray("listado");
        for (int i = (pagina - 1) * porPagina; i < Math.min(filas.size(), pagina * porPagina); i++) {
            listado.add(vista.de(filas.get(i)));
        }
        data.put("paginas", Math.max(1, (filas.size() + porPagina - 1) / porPagina));
        return ok("OK", data);
    }

    /** A product as the app's Producto reads it, with its "empresa" and its photo's URL. */
    static ObjectNode producto(JsonNode fila) {
        ObjectNode p = (ObjectNode) fila.deepCopy();
        p.put("foto", IMG + fila.path("foto").asText());
        return p;
    }

    static ObjectNode logro(JsonNode fila) {
        ObjectNode l = JSON.createObjectNode();
        l.put("id", fila.path("id").asInt());
        l.put("nombre", fila.path("nombre").asText());
        l.put("descripcion", fila.path("descripcion").asText());
        l.put("foto", IMG + fila.path("foto").asText());
        return l;
    }

    static ObjectNode productoDe(String id, String idEmpresa) {
        for (JsonNode p : table("coinsProductos")) {
            if (p.path("id").asText().equals(id) && p.path("empresa").path("id").asText().equals(idEmpresa)) {
                return (ObjectNode) p;
            }
        }
        return null;
    }

    static Object getProducto(ClinicServer.Req r) {
        if (cuenta(r.seg(0)) == null) {
            return sesionExpirada("ERR-001");
        }
        ObjectNode p = productoDe(r.seg(1), r.seg(2));
        return p == null ? respuesta(true, "ERR-002", "El producto no existe", null) : ok("OK", producto(p));
    }

    /** A redemption as the app's Canje reads it. */
    static ObjectNode canje(JsonNode fila) {
        ObjectNode c = JSON.createObjectNode();
        c.set("producto", producto(productoDe(fila.path("idProducto").asText(), fila.path("idEmpresa").asText())));
        c.put("fechaCanje", fila.path("fechaCanje").asText(fila.path("fechaSolicitud").asText()));
        c.put("montoCLP", fila.path("montoCLP").asInt());
        c.put("montoINOCOINS", fila.path("montoINOCOINS").asInt());
        return c;
    }

    static ObjectNode pendiente(String ficha) {
        for (JsonNode c : where("coinsCanjes", "ficha", ficha)) {
            if ("pendiente".equals(c.path("estado").asText())) {
                return (ObjectNode) c;
            }
        }
        return null;
    }

    static Object canjeActivo(ClinicServer.Req r) {
        if (!puede(cuenta(r.seg(0)), r.seg(1))) {
            return sesionExpirada("ERR-001");
        }
        ObjectNode c = pendiente(r.seg(1));
        return c == null ? respuesta(true, "OK-002", "No hay canjes pendientes", null) : ok("Canje pendiente", canje(c));
    }

    static Object confirmarCanje(ClinicServer.Req r) {
        String ficha = r.param("ficha");
        if (!puede(cuenta(r.seg(0)), ficha)) {
            return sesionExpirada("ERR-001");
        }
        ObjectNode c = pendiente(ficha);
        if (c == null || !c.path("idProducto").asText().equals(r.param("idProducto"))
                || !c.path("idEmpresa").asText().equals(r.param("idEmpresa"))) {
            return respuesta(true, "ERR-003", "No hay un canje pendiente de este producto", null);
        }
        if (!"true".equals(r.param("respuesta"))) {
            c.put("estado", "cancelado");
            return ok("Canje cancelado", null);
        }
        ObjectNode jugador = first("coinsJugadores", "ficha", ficha);
        int monto = c.path("montoINOCOINS").asInt();
        if (jugador == null || jugador.path("inoCoins").asInt() < monto) {
            return respuesta(true, "ERR-002", "No tienes InoCoins suficientes para este canje", null);
        }
        jugador.put("inoCoins", jugador.path("inoCoins").asInt() - monto);
        c.put("estado", "canjeado");
        c.put("fechaCanje", hoy());
        return ok("Canje realizado", null);
    }

    static List<JsonNode> canjesHechos(String ficha) {
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode c : where("coinsCanjes", "ficha", ficha)) {
            if ("canjeado".equals(c.path("estado").asText())) {
                out.add(c);
            }
        }
        return out;
    }

    /** The rows of a year, the latest first. */
    static List<JsonNode> delAnio(Iterable<JsonNode> filas, String campo, String anio) {
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode f : filas) {
            if (anio(f.path(campo).asText()).equals(anio)) {
                out.add(f);
            }
        }
        out.sort(Comparator.comparing((JsonNode f) -> LocalDate.parse(f.path(campo).asText(), FECHA)).reversed());
        return out;
    }

    static Object misCanjes(ClinicServer.Req r) {
        if (!puede(cuenta(r.seg(0)), r.seg(1))) {
            return sesionExpirada("ERR-001");
        }
        ArrayNode data = JSON.createArrayNode();
        for (JsonNode c : delAnio(canjesHechos(r.seg(1)), "fechaCanje", String.valueOf(r.seg(2)))) {
            data.add(canje(c));
        }
        return ok("OK", data);
    }

    static Object anios(ClinicServer.Req r, Iterable<JsonNode> filas, String campo, String ninguno) {
        if (!puede(cuenta(r.seg(0)), r.seg(1))) {
            return sesionExpirada("ERR-001");
        }
        TreeSet<String> anios = new TreeSet<>(Comparator.reverseOrder());
        for (JsonNode f : filas) {
            anios.add(anio(f.path(campo).asText()));
        }
        if (anios.isEmpty()) {
            return respuesta(true, "OK-002", ninguno, null);
        }
        ArrayNode data = JSON.createArrayNode();
        anios.forEach(data::add);
        return ok("OK", data);
    }

    static Object misLogros(ClinicServer.Req r) {
        if (!puede(cuenta(r.seg(0)), r.seg(1))) {
            return sesionExpirada("ERR-001");
        }
        ArrayNode data = JSON.createArrayNode();
        for (JsonNode m : delAnio(where("coinsMisLogros", "ficha", r.seg(1)), "fechaObtencion", String.valueOf(r.seg(2)))) {
            ObjectNode l = logro(first("coinsLogros", "id", m.path("idLogro").asText()));
            l.put("fechaObtencion", m.path("fechaObtencion").asText());
            data.add(l);
        }
        return ok("OK", data);
    }

    // ---- the game (DentGameInoCoins-web): token and os in the query

    static Object terminos(ClinicServer.Req r) {
        if (!puede(cuenta(r), r.seg(0))) {
            return sesionExpirada("ERR-000");
        }
        ObjectNode jugador = first("coinsJugadores", "ficha", r.seg(0));
        return jugador == null ? respuesta(true, "OK-002", "Debe aceptar los términos y condiciones", null)
                : ok("Términos aceptados", jugador.deepCopy());
    }

    static Object registrar(ClinicServer.Req r) {
        String ficha = r.param("ficha");
        if (ficha == null || ficha.isEmpty()) {
            return respuesta(false, "ERR-002", "Debe indicar la ficha del paciente", null);
        }
        if (!puede(cuenta(r), ficha)) {
            return sesionExpirada("ERR-000");
        }
        if (first("coinsJugadores", "ficha", ficha) != null) {
            return respuesta(true, "OK-002", "El paciente ya está inscrito", null);
        }
        table("coinsJugadores").addObject().put("ficha", ficha).put("inoCoins", 0).put("fechaTerminos", hoy())
                .put("os", String.valueOf(r.param("os")));
        return ok("Paciente inscrito", null);
    }

    static boolean encontroHoy(String ficha) {
        for (JsonNode h : where("coinsHallazgos", "ficha", ficha)) {
            if (hoy().equals(h.path("fecha").asText())) {
                return true;
            }
        }
        return false;
    }

    /** Why this patient may not play now, or null. */
    static ObjectNode noJuega(ClinicServer.Req r, String ficha) {
        if (!puede(cuenta(r), ficha)) {
            return sesionExpirada("ERR-000");
        }
        if (first("coinsJugadores", "ficha", ficha) == null) {
            return respuesta(false, "ERR-005", "Debes aceptar los términos y condiciones para jugar", null);
        }
        if (encontroHoy(ficha)) {
            return respuesta(false, "ERR-006", "Ya encontraste un QR hoy. ¡Vuelve a jugar en tu próxima visita!", null);
        }
        return null;
    }

    static Object puedeJugar(ClinicServer.Req r) {
        ObjectNode no = noJuega(r, r.seg(0));
        return no != null ? no : ok("¡A jugar!", null);
    }

    static ObjectNode ubicacionDe(String beacon) {
        for (JsonNode u : table("coinsUbicaciones")) {
            for (JsonNode b : u.path("beacons")) {
                if (b.asText().equals(beacon)) {
                    return (ObjectNode) u;
                }
            }
        }
        return null;
    }

    /** Path segments: the beacon's minor, then its major. */
    static Object ubicacionByBeacon(ClinicServer.Req r) {
        if (cuenta(r) == null) {
            return sesionExpirada("ERR-000");
        }
        ObjectNode u = ubicacionDe(r.seg(0) + "#" + r.seg(1));
        if (u == null) {
            return respuesta(true, "OK-002", "Ubicación no encontrada", null);
        }
        ObjectNode data = u.deepCopy();
        data.remove("beacons");
        return ok("OK", data);
    }

    /** Path segment: the code read; body: the ranged beacons "minor#major", the nearest first. */
    static Object getQR(ClinicServer.Req r) {
        ObjectNode usuario = cuenta(r);
        if (usuario == null) {
            return sesionExpirada("ERR-000");
        }
        String ficha = usuario.path("ficha").asText();
        ObjectNode no = noJuega(r, ficha);
        if (no != null) {
            return no;
        }
        ObjectNode qr = first("coinsQR", "codigo", String.valueOf(r.seg(0)));
        if (qr == null) {
            return respuesta(false, "ERR-002", "El código escaneado no es un QR del juego", null);
        }
        ObjectNode aqui = r.json != null && r.json.size() > 0 ? ubicacionDe(r.json.get(0).asText()) : null;
        if (aqui == null || !aqui.path("id").asText().equals(qr.path("idUbicacion").asText())) {
            return respuesta(false, "ERR-003", "Este QR no está en tu ubicación actual", null);
        }
        for (JsonNode h : where("coinsHallazgos", "ficha", ficha)) {
            if (h.path("codigo").asText().equals(qr.path("codigo").asText())) {
                return respuesta(false, "ERR-004", "Ya encontraste este QR", null);
            }
        }
        table("coinsHallazgos").addObject().put("ficha", ficha).put("codigo", qr.path("codigo").asText())
                .put("fecha", hoy()).put("cobrado", false);
        ObjectNode data = qr.deepCopy();
        data.remove("idUbicacion");
        return ok("¡Encontraste un QR!", data);
    }

    /** Credits the coins of the patient's QRs found and not yet paid, and the achievements reached. */
    static Object qrGanador(ClinicServer.Req r) {
        String ficha = r.seg(0);
        if (!puede(cuenta(r), ficha)) {
            return sesionExpirada("ERR-000");
        }
        ObjectNode jugador = first("coinsJugadores", "ficha", ficha);
        ArrayNode hallazgos = where("coinsHallazgos", "ficha", ficha);
        int ganados = 0;
        for (JsonNode h : hallazgos) {
            if (!h.path("cobrado").asBoolean()) {
                ganados += first("coinsQR", "codigo", h.path("codigo").asText()).path("inoCoins").asInt();
                ((ObjectNode) h).put("cobrado", true);
            }
        }
        if (jugador == null || ganados == 0) {
            return respuesta(false, "ERR-007", "No tienes QR por cobrar", null);
        }
        jugador.put("inoCoins", jugador.path("inoCoins").asInt() + ganados);
        StringBuilder mensaje = new StringBuilder("¡Ganaste " + ganados + " InoCoins! Tu saldo es de "
                + jugador.path("inoCoins").asInt() + " InoCoins.");
        for (JsonNode l : table("coinsLogros")) {
            String id = l.path("id").asText();
            boolean tiene = false;
            for (JsonNode m : where("coinsMisLogros", "ficha", ficha)) {
                tiene |= m.path("idLogro").asText().equals(id);
            }
            if (!tiene && hallazgos.size() >= l.path("qrRequeridos").asInt()) {
                table("coinsMisLogros").addObject().put("ficha", ficha).put("idLogro", l.path("id").asInt())
                        .put("fechaObtencion", hoy());
                mensaje.append(" Obtuviste el logro «").append(l.path("nombre").asText()).append("».");
            }
        }
        return ok(mensaje.toString(), null);
    }
}
