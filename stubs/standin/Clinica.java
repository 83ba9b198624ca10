/*
 * Stand-in for the clinic's servers: clinic information (DentMovil-Rest-web/api/clinica), the
 * contact requests, today's appointment check and the zone of a beacon for the clinic map, and
 * the parking backend (estacionamiento/backend/api.php). Its images are served under /clinica/img.
 */
package standin;

import static standin.ClinicServer.JSON;
import static standin.ClinicServer.error;
import static standin.ClinicServer.first;
import static standin.ClinicServer.ok;
import static standin.ClinicServer.table;
import static standin.ClinicServer.where;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Clinica {
    static final String API = "/DentMovil-Rest-web/api/";
    static final String PARKING = "/estacionamiento/backend//api.php/";

    static void routes() {
        ClinicServer.on(API + "clinica/getStaffDoctores", r -> lista(r, "clinica_staff"));
        ClinicServer.on(API + "clinica/getPreguntasFrecuentes", r -> lista(r, "clinica_preguntas"));
        ClinicServer.on(API + "clinica/getTips", r -> lista(r, "clinica_tips"));
        ClinicServer.on(API + "clinica/getFotosClinica", r -> lista(r, "clinica_fotos"));
        ClinicServer.on(API + "clinica/getDatosClinica", r -> sesion(r) == null ? sinSesion() : ok(ClinicServer.db.get("clinica_datos")));
        ClinicServer.on(API + "clinica/getVideos", Clinica::videos);
        ClinicServer.on(API + "paciente/registrarSolicitud", Clinica::registrarSolicitud);
        // The app writes "backend//api.php"; its HTTP client sends POSTs with the "//" folded.
        for (String parking : new String[] {PARKING, PARKING.replace("//", "/")}) {
            ClinicServer.on(parking + "getDisponibilidadHoy", Clinica::disponibilidad);
            ClinicServer.on(parking + "getVehiculosByFicha", Clinica::vehiculos);
            ClinicServer.on(parking + "setVehiculos", Clinica::setVehiculos);
            ClinicServer.on(parking + "eliminarPatente", Clinica::eliminarPatente);
        }
        ClinicServer.on("/clinica/img", r -> r.seg(0) != null && r.seg(0).matches("clinica_\\w+\\.png")
                ? ClinicServer.file(r.seg(0)) : new ClinicServer.Reply(404, "no such image"));
    }

    /** The session of the request's token, or null. */
    static JsonNode sesion(ClinicServer.Req r) {
        String token = r.param("token");
        return token == null ? null : first("sesiones", "token", token);
    }

    static ObjectNode sinSesion() {
        return error("ERR-001", "Token invalido");
    }

    static Object lista(ClinicServer.Req r, String tabla) {
        return sesion(r) == null ? sinSesion() : ok(table(tabla));
    }

    /** The videos grouped by their category, in the order the categories first appear. */
    static Object videos(ClinicServer.Req r) {
        if (sesion(r) == null) {
            return sinSesion();
        }
        Map<String, ArrayNode> grupos = new LinkedHashMap<>();
        for (JsonNode v : table("clinica_videos")) {
            grupos.computeIfAbsent(v.path("categoria").asText(), k -> JSON.createArrayNode())
                    .addObject().put("idFoto", v.path("idFoto").asText()).put("url", v.path("url").asText());
        }
        ArrayNode out = JSON.createArrayNode();
        grupos.forEach((categoria, datos) -> out.addObject().put("categoria", categoria).set("datos", datos));
        return ok(out);
    }

    /** A contact request: {tipoSolicitud, numeroFicha, descripcion}, token in the query. */
    static Object registrarSolicitud(ClinicServer.Req r) {
        if (sesion(r) == null) {
            return sinSesion();
        }
        String tipo = r.param("tipoSolicitud");
        String ficha = r.param("numeroFicha");
        String descripcion = r.param("descripcion");
        if (tipo == null || !tipo.matches("RECLAMO|SUGERENCIA|FELICITACIONES|CONSULTA")) {
            return error("ERR-020", "Debe seleccionar el tipo de solicitud");
        }
        if (ficha == null || first("usuarios", "ficha", ficha) == null) {
            return error("ERR-021", "La ficha indicada no existe");
        }
        if (descripcion == null || descripcion.trim().isEmpty()) {
            return error("ERR-022", "Debe ingresar la descripción de su solicitud");
        }
        ArrayNode solicitudes = table("clinica_solicitudes");
        solicitudes.addObject().put("id", solicitudes.size() + 1).put("tipoSolicitud", tipo)
                .put("numeroFicha", ficha).put("descripcion", descripcion.trim())
                .put("fecha", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
        return ok(null);
    }

    /** The parking backend's answer: {status, code, message, data}; errors carry "codigo" too. */
    static ObjectNode estac(String code, String message, JsonNode data) {
        ObjectNode res = JSON.createObjectNode();
        res.put("status", "001".equals(code) ? "success" : "error").put("code", code).put("message", message);
        if (!"001".equals(code)) {
            res.put("codigo", code);
        }
        return res.set("data", data);
    }

    /** The API key the app puts as the first path segment; null when it is right. */
    static ObjectNode clave(ClinicServer.Req r) {
        return ClinicServer.db.path("estac_config").path("apiKey").asText().equals(r.seg(0))
                ? null : estac("401", "Clave de acceso inválida", null);
    }

    static Object disponibilidad(ClinicServer.Req r) {
        if (clave(r) != null) {
            return clave(r);
        }
        JsonNode conf = ClinicServer.db.path("estac_config");
        int libres = Math.max(0, conf.path("capacidad").asInt() - conf.path("ocupadosHoy").asInt());
        return estac("001", "OK", JSON.getNodeFactory().textNode(String.valueOf(libres)));
    }

    static Object vehiculos(ClinicServer.Req r) {
        if (clave(r) != null) {
            return clave(r);
        }
        return estac("001", "OK", where("estac_vehiculos", "ficha", String.valueOf(r.seg(1))));
    }

    /** {"vehiculos":[{"patente","id"}],"ficha"}: id 0 adds the plate to the ficha. */
    static Object setVehiculos(ClinicServer.Req r) {
        if (clave(r) != null) {
            return clave(r);
        }
        String ficha = r.json == null ? "" : r.json.path("ficha").asText();
        if (first("usuarios", "ficha", ficha) == null) {
            return estac("404", "La ficha indicada no existe", null);
        }
        ArrayNode tabla = table("estac_vehiculos");
        for (JsonNode v : r.json.path("vehiculos")) {
            String patente = v.path("patente").asText().trim().toUpperCase();
            if (!patente.matches("[A-Z0-9]{6}")) {
                return estac("422", "La patente " + patente + " no es válida", null);
            }
            if (first("estac_vehiculos", "patente", patente) != null) {
                return estac("409", "La patente " + patente + " ya está registrada", null);
            }
            int id = 0;
            for (JsonNode t : tabla) {
                id = Math.max(id, t.path("id").asInt());
            }
            tabla.addObject().put("id", id + 1).put("patente", patente).put("ficha", ficha);
        }
        return estac("001", "Vehículos registrados", null);
    }

    /** {"patente","ficha"}: removes that plate of the ficha. */
    static Object eliminarPatente(ClinicServer.Req r) {
        if (clave(r) != null) {
            return clave(r);
        }
        String patente = r.param("patente");
        String ficha = r.param("ficha");
        for (Iterator<JsonNode> it = table("estac_vehiculos").iterator(); it.hasNext(); ) {
            JsonNode v = it.next();
            if (v.path("patente").asText().equalsIgnoreCase(patente) && v.path("ficha").asText().equals(ficha)) {
                it.remove();
                return estac("001", "Patente eliminada", null);
            }
        }
        return patente == null || patente.isEmpty() ? estac("422", "Debe seleccionar una patente", null)
                : estac("404", "La patente " + patente + " no está registrada", null);
    }
}
