/*
 * Stand-in for the clinic's servers: teleorthodontics and the chat with the clinic
 * (DentMovil-Rest-web/api/paciente/..TO, clinica/..TO, chat/..).
 */
package standin;

import static standin.ClinicServer.JSON;
import static standin.ClinicServer.cuenta;
import static standin.ClinicServer.first;
import static standin.ClinicServer.ok;
import static standin.ClinicServer.peticion;
import static standin.ClinicServer.puede;
import static standin.ClinicServer.table;
import static standin.ClinicServer.where;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

public class Teleortodoncia {
    static final String API = "/DentMovil-Rest-web/api/";
    static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm");

    static void routes() {
        ClinicServer.on(API + "paciente/esPacienteTeleOrtodoncia", r -> conFicha(r, r.seg(0), "ERR-001", Teleortodoncia::esPaciente));
        ClinicServer.on(API + "paciente/getResumenTO", r -> conFicha(r, r.seg(0), "ERR-001", Teleortodoncia::resumen));
        ClinicServer.on(API + "paciente/getEstadoAlineador", r -> conFicha(r, r.seg(0), "ERR-001", Teleortodoncia::estadoAlineador));
        ClinicServer.on(API + "paciente/getAlineadoresTerminados", r -> conFicha(r, r.seg(0), "ERR-001", Teleortodoncia::terminados));
        ClinicServer.on(API + "paciente/getSolicitudesTO", r -> conFicha(r, r.seg(0), "ERR-000", f -> ok(ordenar(where("solicitudesTO", "ficha", f), "id", true))));
        ClinicServer.on(API + "paciente/registrarSolicitudTeleortodoncia", r -> conFicha(r, r.param("numeroFicha"), "ERR-001", f -> registrarSolicitud(r, f)));
        ClinicServer.on(API + "clinica/getPreguntasFrecuentesTO", r -> conFicha(r, null, "ERR-001", f -> ok(table("preguntasFrecuentesTO"))));
        ClinicServer.on(API + "clinica/getVideosTO", r -> conFicha(r, null, "ERR-001", f -> videos()));
        ClinicServer.on(API + "chat/getChatByFicha", r -> conFicha(r, r.seg(0), "ERR-001", f -> chats(r, f, r.seg(1))));
        ClinicServer.on(API + "chat/getChatDetalleByIdChat", r -> conChat(r, r.seg(1), c -> ok(mensajes(r, c, 0))));
        ClinicServer.on(API + "chat/getChatDetalleByPostSec", r -> conChat(r, r.seg(2), c -> ok(cabecera(c, mensajes(r, c, Integer.parseInt(r.seg(1)))))));
        ClinicServer.on(API + "chat/enviarMensajeText", r -> conChat(r, r.seg(2), c -> enviar(r, c, r.param("mensaje"), null)));
        ClinicServer.on(API + "chat/enviarMensajeImg", r -> conChat(r, r.seg(2), c -> enviarFoto(r, c)));
        ClinicServer.on(API + "chat/leerMensaje", r -> conChat(r, r.seg(2), c -> leer(r, c, r.seg(1))));
        ClinicServer.on(API + "chat/cerrarChat", r -> conChat(r, r.seg(2), c -> cerrar(c)));
        ClinicServer.on(API + "chat/foto", Teleortodoncia::foto);
    }

    interface Accion<T> {
        Object con(T valor) throws Exception;
    }

    /** The error shape these screens read: peticion.mensaje, and "message" at the root. */
    static ObjectNode error(String codigo, String mensaje) {
        return ClinicServer.error(codigo, mensaje).put("message", mensaje);
    }

    /** Runs the action when the token is a session and the ficha (if any) is the user's or a ward's. */
    static Object conFicha(ClinicServer.Req r, String ficha, String errToken, Accion<String> accion) throws Exception {
        ObjectNode cuenta = cuenta(r);
        if (cuenta == null) {
            return error(errToken, "Token invalido");
        }
        if (ficha != null && !puede(cuenta, ficha)) {
            return error("ERR-004", "La ficha no corresponde al usuario");
        }
        return accion.con(ficha);
    }

    static Object conChat(ClinicServer.Req r, String ficha, Accion<ObjectNode> accion) throws Exception {
        return conFicha(r, ficha, "ERR-001", f -> {
            for (JsonNode c : where("chats", "idChat", r.seg(0))) {
                if (c.path("numFicha").asText().equals(f)) {
                    return accion.con((ObjectNode) c);
                }
            }
            return error("ERR-010", "El chat no existe");
        });
    }

    static ArrayNode ordenar(ArrayNode rows, String campo, boolean desc) {
        List<JsonNode> list = new ArrayList<>();
        rows.forEach(list::add);
        Comparator<JsonNode> cmp = Comparator.comparingInt(n -> n.path(campo).asInt());
        list.sort(desc ? cmp.reversed() : cmp);
        return JSON.createArrayNode().addAll(list);
    }

    static Object esPaciente(String ficha) {
        return first("tratamientosTO", "ficha", ficha) != null
                ? peticion(true, "OK-002", "Paciente con tratamiento de Teleortodoncia", null)
                : peticion(true, "OK-001", "Paciente no posee tratamiento de Teleortodoncia", null);
    }

    /** The patient's aligners in the order they are worn: by sequence, A before B. */
    static List<JsonNode> alineadores(String ficha) {
        List<JsonNode> list = new ArrayList<>();
        where("alineadoresTO", "ficha", ficha).forEach(list::add);
        list.sort(Comparator.comparingInt((JsonNode n) -> n.path("idSecuenciaM3d").asInt())
                .thenComparing(n -> n.path("letra").asText()));
        return list;
    }

    static Object resumen(String ficha) {
        ObjectNode t = first("tratamientosTO", "ficha", ficha);
        if (t == null) {
            return peticion(true, "OK-001", "Paciente no posee tratamiento de Teleortodoncia", null);
        }
        ObjectNode res = t.deepCopy();
        res.remove("ficha");
        JsonNode actual = null;
        JsonNode inicioSecuencia = null;
        JsonNode siguiente = null;
        for (JsonNode a : alineadores(ficha)) {
            if (!a.path("fechaInstalacionReal").asText().isEmpty()) {
                actual = a;
                if ("A".equals(a.path("letra").asText())) {
                    inicioSecuencia = a;
                }
            } else if (siguiente == null) {
                siguiente = a;
            }
        }
        res.put("secuenciaActual", actual == null ? 0 : actual.path("idSecuenciaM3d").asInt());
        res.put("subSecuenciaActual", actual == null ? "" : actual.path("letra").asText());
        String ultima = inicioSecuencia == null ? null : inicioSecuencia.path("fechaInstalacionReal").asText();
        res.put("fechaUltimaInstalacion", ultima);
        res.put("diasUltimaInstalacion", ultima == null ? 0 : ChronoUnit.DAYS.between(LocalDate.parse(ultima, FECHA), hoy().toLocalDate()));
        // Still on A: the change to B of the same sequence is due next; on B the next installation is.
        boolean cambioAB = siguiente != null && actual != null && "B".equals(siguiente.path("letra").asText())
                && siguiente.path("idSecuenciaM3d").asInt() == actual.path("idSecuenciaM3d").asInt();
        res.put("fechaCambioSubsecuencia", cambioAB ? siguiente.path("fechaInstalacion").asText() : null);
        String proxima = null;
        for (JsonNode a : alineadores(ficha)) {
            if (proxima == null && a.path("fechaInstalacionReal").asText().isEmpty() && "A".equals(a.path("letra").asText())) {
                proxima = a.path("fechaInstalacion").asText();
            }
        }
        res.put("fechaProximaInstalacion", proxima);
        return peticion(true, "OK-002", "OK", res);
    }

    /** The first aligner not yet delivered (estado 0 solicitud .. 3 en camino; 4 is delivered). */
    static Object estadoAlineador(String ficha) {
        for (JsonNode a : alineadores(ficha)) {
            if (a.path("estado").asInt() < 4) {
                ObjectNode o = JSON.createObjectNode();
                o.put("estado", a.path("estado").asInt());
                o.put("nAlineador", a.path("idSecuenciaM3d").asText() + a.path("letra").asText());
                return peticion(true, "OK-002", "OK", o);
            }
        }
        return peticion(true, "OK-002", "Sin alineadores en proceso", null);
    }

    static Object terminados(String ficha) {
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode a : alineadores(ficha)) {
            if (a.path("estado").asInt() == 4) {
                out.add(a);
            }
        }
        return ok(out);
    }

    static Object registrarSolicitud(ClinicServer.Req r, String ficha) {
        String descripcion = String.valueOf(r.param("descripcion")).trim();
        if (r.param("descripcion") == null || descripcion.isEmpty()) {
            return error("ERR-020", "Debe ingresar su pregunta");
        }
        int id = 0;
        for (JsonNode s : table("solicitudesTO")) {
            id = Math.max(id, s.path("id").asInt());
        }
        ObjectNode s = table("solicitudesTO").addObject();
        s.put("id", id + 1).put("ficha", ficha).put("descripcion", descripcion).put("fecha", hoy().format(FECHA)).putNull("respuesta");
        return peticion(true, "OK-002", "Solicitud registrada", s);
    }

    /** The videos grouped by category, as [{categoria, datos: [{titulo, url}]}]. */
    static Object videos() {
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode v : table("videosTO")) {
            ObjectNode grupo = null;
            for (JsonNode g : out) {
                if (g.path("categoria").asText().equals(v.path("categoria").asText())) {
                    grupo = (ObjectNode) g;
                }
            }
            if (grupo == null) {
                grupo = out.addObject().put("categoria", v.path("categoria").asText());
                grupo.putArray("datos");
            }
            ((ArrayNode) grupo.get("datos")).addObject().put("titulo", v.path("titulo").asText()).put("url", v.path("url").asText());
        }
        return ok(out);
    }

    /** Open chats (ACT: requested or active) or closed ones (TRM), latest first, each with its last message. */
    static Object chats(ClinicServer.Req r, String ficha, String estado) {
        if (!"ACT".equals(estado) && !"TRM".equals(estado)) {
            return error("ERR-011", "Estado de chat no válido");
        }
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode c : ordenar(where("chats", "numFicha", ficha), "idChat", true)) {
            if ("TRM".equals(c.path("estado").asText()) == "TRM".equals(estado)) {
                ArrayNode todos = mensajes(r, (ObjectNode) c, 0);
                ArrayNode ultimo = JSON.createArrayNode();
                if (todos.size() > 0) {
                    ultimo.add(todos.get(todos.size() - 1));
                }
                out.add(cabecera((ObjectNode) c, ultimo));
            }
        }
        return ok(out);
    }

    static ObjectNode cabecera(ObjectNode chat, ArrayNode detalle) {
        ObjectNode c = chat.deepCopy();
        c.set("chatDetalle", detalle);
        return c;
    }

    /** The chat's messages after secChat desde, in order, with their photo URLs at this server. */
    static ArrayNode mensajes(ClinicServer.Req r, ObjectNode chat, int desde) {
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode m : ordenar(where("chatMensajes", "idChat", chat.path("idChat").asText()), "secChat", false)) {
            if (m.path("secChat").asInt() > desde) {
                ObjectNode o = (ObjectNode) m.deepCopy();
                String foto = o.path("foto").asText();
                o.remove("foto");
                ObjectNode fotoVO = o.putObject("fotoVO");
                if (!foto.isEmpty()) {
                    String url = "https://" + r.host + API + "chat/foto/" + foto;
                    fotoVO.put("nombre", foto);
                    fotoVO.putObject("tamanio").put("fotoChica", url).put("foto", url);
                }
                out.add(o);
            }
        }
        return out;
    }

    static LocalDateTime hoy() {
        return LocalDateTime.now(ZoneId.of("America/Santiago"));
    }

    static Object enviar(ClinicServer.Req r, ObjectNode chat, String texto, String foto) {
        if ("TRM".equals(chat.path("estado").asText())) {
            return error("ERR-012", "El chat se encuentra cerrado");
        }
        if (foto == null && (texto == null || texto.trim().isEmpty())) {
            return error("ERR-013", "Debe escribir un mensaje");
        }
        int sec = 0;
        for (JsonNode m : where("chatMensajes", "idChat", chat.path("idChat").asText())) {
            sec = Math.max(sec, m.path("secChat").asInt());
        }
        LocalDateTime ahora = hoy();
        ObjectNode m = table("chatMensajes").addObject();
        m.put("idChat", chat.path("idChat").asInt()).put("secChat", sec + 1).put("mensaje", foto == null ? texto.trim() : "")
                .put("tipoUsuario", "PAC").put("tipoMensaje", foto == null ? "TXT" : "IMG").put("leido", "N")
                .put("fecCrea", ahora.format(FECHA)).put("horaCrea", ahora.format(HORA)).put("fecLeido", "")
                .put("foto", foto == null ? "" : foto);
        chat.put("fecUpdate", ahora.format(FECHA) + " " + ahora.format(HORA));
        ArrayNode nuevo = mensajes(r, chat, sec);
        return peticion(true, "OK-002", "Mensaje enviado", nuevo.get(0));
    }

    /** The photo comes as JSON {contenido: base64, nombre, ext}, as the app's other uploads. */
    static Object enviarFoto(ClinicServer.Req r, ObjectNode chat) {
        String ext = String.valueOf(r.param("ext")).toLowerCase();
        byte[] img;
        try {
            img = Base64.getMimeDecoder().decode(String.valueOf(r.param("contenido")));
        } catch (IllegalArgumentException e) {
            img = new byte[0];
        }
        boolean jpg = img.length > 3 && (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8;
        boolean png = img.length > 3 && (img[0] & 0xff) == 0x89 && img[1] == 'P';
        if (!(ext.equals("jpg") && jpg) && !(ext.equals("png") && png)) {
            return error("ERR-014", "La imagen no es válida");
        }
        if ("TRM".equals(chat.path("estado").asText())) {
            return error("ERR-012", "El chat se encuentra cerrado");
        }
        String nombre = r.param("nombre") + "_" + chat.path("idChat").asText() + "_" + (table("chatFotos").size() + 1) + "." + ext;
        table("chatFotos").addObject().put("nombre", nombre).put("contenido", Base64.getEncoder().encodeToString(img));
        return enviar(r, chat, null, nombre);
    }

    static Object leer(ClinicServer.Req r, ObjectNode chat, String sec) {
        for (JsonNode m : where("chatMensajes", "idChat", chat.path("idChat").asText())) {
            if (m.path("secChat").asText().equals(sec)) {
                if ("DOC".equals(m.path("tipoUsuario").asText()) && !"S".equals(m.path("leido").asText())) {
                    LocalDateTime ahora = hoy();
                    ((ObjectNode) m).put("leido", "S").put("fecLeido", ahora.format(FECHA) + " " + ahora.format(HORA));
                }
                return peticion(true, "OK-002", "Mensaje leído", m);
            }
        }
        return error("ERR-015", "El mensaje no existe");
    }

    static Object cerrar(ObjectNode chat) {
        if ("TRM".equals(chat.path("estado").asText())) {
            return error("ERR-012", "El chat se encuentra cerrado");
        }
        LocalDateTime ahora = hoy();
        chat.put("estado", "TRM").put("fecUpdate", ahora.format(FECHA) + " " + ahora.format(HORA));
        return peticion(true, "OK-002", "Chat cerrado", chat);
    }

    /** Photos of the chat: the seed's (img/tele_*) and those the patients sent. */
    static Object foto(ClinicServer.Req r) throws Exception {
        String nombre = String.valueOf(r.seg(0));
        if (nombre.startsWith("tele_") && nombre.matches("[\\w.-]+")) {
            return ClinicServer.file(nombre);
        }
        ObjectNode f = first("chatFotos", "nombre", nombre);
        return f == null ? new ClinicServer.Reply(404, "no such photo") : Base64.getDecoder().decode(f.path("contenido").asText());
    }
}
