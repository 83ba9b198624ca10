/*
 * Stand-in for the clinic's servers: appointments: list, booking, confirm and cancel, in progress, check-in, rating (and the summary's appointments).
 * Seed dates are days from today ("diasDesdeHoy"); booked appointments keep their "fechaCita".
 */
package standin;

import static standin.ClinicServer.JSON;
import static standin.ClinicServer.cuenta;
import static standin.ClinicServer.error;
import static standin.ClinicServer.first;
import static standin.ClinicServer.ok;
import static standin.ClinicServer.peticion;
import static standin.ClinicServer.puede;
import static standin.ClinicServer.table;
import static standin.ClinicServer.where;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Citas {
    static final String API = Pacientes.API;
    static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm");
    static final List<String> CERRADAS = List.of("SUS", "INJ");
    static final Map<String, String> COLORES = Map.of("RSV", "4A90E2", "TRM", "7ED321", "SUS", "9E9E9E", "INJ", "D0021B");
    static final Map<String, String> FASES = Map.of("RSV", "1", "ING", "2", "RCP", "3", "ASR", "3", "ASG", "4", "DRV", "4", "TRM", "5");

    static void routes() {
        ClinicServer.on(API + "paciente/getCitas", Citas::getCitas);
        ClinicServer.on(API + "paciente/getCitaById", Citas::getCitaById);
        ClinicServer.on(API + "paciente/getCitaCompletaById", Citas::getCitaCompleta);
        ClinicServer.on(API + "paciente/getBox", Citas::getBox);
        ClinicServer.on(API + "cita/getCitaHoyByFicha", Citas::getCitaHoy);
        ClinicServer.on(API + "cita/anularCita", Citas::anular);
        ClinicServer.on(API + "cita/confirmarAsistencia", Citas::confirmarAsistencia);
        ClinicServer.on(API + "cita/getCitasIniciales", Citas::categorias);
        ClinicServer.on(API + "cita/getTiposCitaPorUnidadReserva", Citas::tipos);
        ClinicServer.on(API + "cita/poseeHoras", Citas::poseeHoras);
        ClinicServer.on(API + "cita/getHorasDisponibles", Citas::horasDisponibles);
        ClinicServer.on(API + "cita/bloqueoHora", Citas::bloqueoHora);
        ClinicServer.on(API + "cita/confirmarCita", Citas::confirmarCita);
        ClinicServer.on(API + "cita/registrarIngreso", Citas::registrarIngreso);
        ClinicServer.on(API + "cita/registrarIngresoUbi", Citas::registrarIngreso);
        ClinicServer.on(API + "cita/setEncuesta", Citas::setEncuesta);
        ClinicServer.on(API + "clinica/getUnidades", r -> unidades(r, false));
        ClinicServer.on(API + "clinica/getUnidadesReserva", r -> unidades(r, true));
        ClinicServer.on(API + "clinica/getUbicacionById", Citas::ubicacion);
        ClinicServer.on(API + "clinica/getCampania", Citas::campania);
        ClinicServer.on(API + "clinica/confirmarCampania", Citas::confirmarCampania);
        ClinicServer.on("/coins-web/api/clinica/getUbicacionByBeacon", Citas::ubicacionPorBeacon);
        ClinicServer.on("/DentMovil-Rest-web/img", r -> ClinicServer.file(r.seg(0)));
    }

    // --- session and access ---

    /** The refusal for a request without a valid session (under the code that screen checks) or for another's ficha; null when allowed. */
    static ObjectNode sinAcceso(ClinicServer.Req r, String ficha, String codigoSesion) {
        ObjectNode cuenta = cuenta(r);
        if (cuenta == null) {
            return error(codigoSesion, "Token invalido");
        }
        return puede(cuenta, ficha) ? null : error("ERR-004", "La ficha no corresponde al usuario");
    }

    // --- appointments ---

    static LocalDate dia(JsonNode c) {
        return c.hasNonNull("fechaCita") ? LocalDate.parse(c.get("fechaCita").asText(), FECHA)
                : LocalDate.now().plusDays(c.path("diasDesdeHoy").asLong());
    }

    /** An appointment as the app reads it. */
    static ObjectNode vista(JsonNode c) {
        ObjectNode o = (ObjectNode) c.deepCopy();
        o.remove("diasDesdeHoy");
        o.put("fechaCita", FECHA.format(dia(c)));
        o.put("color", COLORES.getOrDefault(c.path("estado").asText(), "F5A623"));
        if (!o.has("evaluacion")) {
            o.putNull("evaluacion");
        }
        return o;
    }

    static ObjectNode cita(String codigoAgenda) {
        return first("citas", "codigoAgenda", String.valueOf(codigoAgenda));
    }

    static List<JsonNode> citasDe(String ficha) {
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode c : table("citas")) {
            if (c.path("codigoPaciente").asText().equals(ficha)) {
                out.add(c);
            }
        }
        out.sort(Comparator.comparing((JsonNode c) -> dia(c)).thenComparing(c -> c.path("horaCita").asText()));
        return out;
    }

    /** Today's appointment of the patient that is not suspended, or null. */
    static JsonNode citaHoy(String ficha) {
        for (JsonNode c : citasDe(ficha)) {
            if (dia(c).equals(LocalDate.now()) && !CERRADAS.contains(c.path("estado").asText())) {
                return c;
            }
        }
        return null;
    }

    /** getCitas/{ficha}?unidad=&estado=: all of them, or with estado RSV the coming ones (from today, not suspended). */
    static Object getCitas(ClinicServer.Req r) {
        String ficha = r.seg(0);
        ObjectNode no = sinAcceso(r, ficha, "ERR-001");
        if (no != null) {
            return no;
        }
        String unidad = r.param("unidad") == null ? "" : r.param("unidad");
        boolean proximas = "RSV".equalsIgnoreCase(r.param("estado"));
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode c : citasDe(ficha)) {
            if ((unidad.isEmpty() || unidad.equals(c.path("codUnidad").asText()))
                    && (!proximas || (!dia(c).isBefore(LocalDate.now()) && !CERRADAS.contains(c.path("estado").asText())))) {
                out.add(vista(c));
            }
        }
        return out.size() == 0 ? peticion(true, "OK-001", "No posee citas agendadas", null) : ok(out);
    }

    /** getCitaById/{ficha}?idAgenda= */
    static Object getCitaById(ClinicServer.Req r) {
        ObjectNode no = sinAcceso(r, r.seg(0), "ERR-001");
        if (no != null) {
            return no;
        }
        ObjectNode c = cita(r.param("idAgenda"));
        return c == null || !c.path("codigoPaciente").asText().equals(r.seg(0))
                ? error("ERR-010", "No se encontró la cita") : ok(vista(c));
    }

    /** getCitaHoyByFicha/{ficha}: OK-002 when the patient has an appointment today. */
    static Object getCitaHoy(ClinicServer.Req r) {
        ObjectNode no = sinAcceso(r, r.seg(0), "ERR-000");
        if (no != null) {
            return no;
        }
        JsonNode c = citaHoy(r.seg(0));
        return c == null ? peticion(true, "OK-001", "No tiene citas para hoy", null)
                : peticion(true, "OK-002", "Tiene una cita hoy", vista(c));
    }

    static JsonNode lugar(String id) {
        ObjectNode u = first("ubicaciones", "id", String.valueOf(id));
        return u == null ? JSON.createObjectNode() : u;
    }

    /** getBox/{ficha}: the call to the cash desk or the box of today's appointment, if any. */
    static Object getBox(ClinicServer.Req r) {
        ObjectNode no = sinAcceso(r, r.seg(0), "ERR-001");
        if (no != null) {
            return no;
        }
        JsonNode c = citaHoy(r.seg(0));
        String fase = c == null ? "" : FASES.getOrDefault(c.path("estado").asText(), "");
        String mensaje;
        if ("3".equals(fase)) {
            JsonNode u = lugar(c.path("idUbicacionCaja").asText());
            mensaje = "Diríjase a la caja " + c.path("numeroCaja").asText() + " (" + u.path("piso").asText() + ", " + u.path("zona").asText() + ")";
        } else if ("4".equals(fase)) {
            JsonNode u = lugar(c.path("idUbicacionBox").asText());
            mensaje = "Diríjase al box " + c.path("numeroBox").asText() + " (" + u.path("piso").asText() + ", " + u.path("zona").asText() + ")";
        } else {
            return peticion(true, "OK-001", "No hay llamados pendientes", null);
        }
        ArrayNode out = JSON.createArrayNode();
        out.addObject().put("mensaje", mensaje).put("codigoAgenda", c.path("codigoAgenda").asText());
        return ok(out);
    }

    /** getCitaCompletaById/{ficha}?idAgenda=: the appointment with the stages of the visit. */
    static Object getCitaCompleta(ClinicServer.Req r) {
        ObjectNode no = sinAcceso(r, r.seg(0), "ERR-001");
        if (no != null) {
            return no;
        }
        ObjectNode c = cita(r.param("idAgenda"));
        if (c == null || !c.path("codigoPaciente").asText().equals(r.seg(0))) {
            return error("ERR-010", "No se encontró la cita");
        }
        ObjectNode o = vista(c);
        for (String k : List.of("horaIngreso", "horaLlamadoCaja", "horaLlamadoBox", "horaFinSesion", "numeroCaja", "numeroBox")) {
            if (!o.has(k)) {
                o.put(k, "-");
            }
        }
        for (String k : List.of("idUbicacionCaja", "idUbicacionBox")) {
            if (!o.has(k)) {
                o.put(k, "N/A");
            }
        }
        JsonNode caja = lugar(o.get("idUbicacionCaja").asText());
        JsonNode box = lugar(o.get("idUbicacionBox").asText());
        o.put("pisoCaja", caja.path("piso").asText("-")).put("zonaCaja", caja.path("zona").asText("-"));
        o.put("pisoBox", box.path("piso").asText("-")).put("zonaBox", box.path("zona").asText("-"));
        o.put("estadoPaciente", FASES.getOrDefault(c.path("estado").asText(), "1"));
        String tiempo = "-";
        if (c.has("horaIngreso") && c.has("horaFinSesion")) {
            Duration d = Duration.between(LocalTime.parse(c.get("horaIngreso").asText()), LocalTime.parse(c.get("horaFinSesion").asText()));
            tiempo = String.format("%02d:%02d:%02d", d.toHours(), d.toMinutesPart(), d.toSecondsPart());
        }
        o.put("tiempoIno", tiempo);
        o.put("cobro", c.path("cobro").asInt());
        return ok(o);
    }

    /** The patient's appointment an action names, or the refusal (which has "peticion"). */
    static ObjectNode suCita(ClinicServer.Req r, String codigoAgenda) {
        ObjectNode cuenta = cuenta(r);
        if (cuenta == null) {
            return error("ERR-001", "Token invalido");
        }
        ObjectNode c = cita(codigoAgenda);
        if (c == null || !puede(cuenta, c.path("codigoPaciente").asText())) {
            return error("ERR-010", "No se encontró la cita");
        }
        return c;
    }

    /** anularCita: the body is the appointment; a reserved one is removed, which frees its hour. */
    static Object anular(ClinicServer.Req r) {
        ObjectNode c = suCita(r, r.param("codigoAgenda"));
        if (c.has("peticion")) {
            return c;
        }
        if (!"RSV".equals(c.path("estado").asText())) {
            return error("ERR-012", "Solo se pueden anular citas reservadas");
        }
        quitar("citas", c);
        return ok(null);
    }

    /** confirmarAsistencia/{codigoAgenda} */
    static Object confirmarAsistencia(ClinicServer.Req r) {
        ObjectNode c = suCita(r, r.seg(0));
        if (c.has("peticion")) {
            return c;
        }
        if (!"RSV".equals(c.path("estado").asText())) {
            return error("ERR-012", "Solo se puede confirmar la asistencia a citas reservadas");
        }
        if ("SI".equals(c.path("confirmada").asText())) {
            return error("ERR-011", "La asistencia a esta cita ya fue confirmada");
        }
        c.put("confirmada", "SI");
        return ok(null);
    }

    static void quitar(String tabla, JsonNode fila) {
        for (Iterator<JsonNode> it = table(tabla).elements(); it.hasNext(); ) {
            if (it.next() == fila) {
                it.remove();
            }
        }
    }

    // --- booking ---

    static Object unidades(ClinicServer.Req r, boolean reserva) {
        if (cuenta(r) == null) {
            return error("ERR-001", "Token invalido");
        }
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode u : table("unidades")) {
            if (!reserva || u.path("reserva").asBoolean()) {
                out.addObject().put("codigoUnidad", u.path("codigoUnidad").asText()).put("nombreUnidad", u.path("nombreUnidad").asText());
            }
        }
        return ok(out);
    }

    static ObjectNode unidad(String codigo) {
        return first("unidades", "codigoUnidad", String.valueOf(codigo));
    }

    static ObjectNode tipo(String unidad, String codigo) {
        ObjectNode t = first("tiposCita", "codigo", String.valueOf(codigo));
        return t != null && t.path("unidad").asText().equals(unidad) ? t : null;
    }

    /** getCitasIniciales/{ficha}: the first appointments one may book, by category picture. */
    static Object categorias(ClinicServer.Req r) {
        ObjectNode no = sinAcceso(r, r.seg(0), "ERR-001");
        if (no != null) {
            return no;
        }
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode t : table("tiposCita")) {
            if (t.path("inicial").asBoolean() && unidad(t.path("unidad").asText()).path("reserva").asBoolean()) {
                out.addObject().put("idUnidad", t.path("unidad").asText()).put("codigoCita", t.path("codigo").asText())
                        .put("fotoMovil", t.path("fotoMovil").asText());
            }
        }
        return ok(out);
    }

    /** getTiposCitaPorUnidadReserva/{unidad}/ */
    static Object tipos(ClinicServer.Req r) {
        if (cuenta(r) == null) {
            return error("ERR-001", "Token invalido");
        }
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode t : table("tiposCita")) {
            if (t.path("unidad").asText().equals(r.seg(0))) {
                out.addObject().put("codigo", t.path("codigo").asText()).put("descripcion", t.path("descripcion").asText())
                        .put("precio", t.path("precio").asInt());
            }
        }
        return ok(out);
    }

    /** The free hours of a unit on a day for a patient: its schedule less the booked hours and those others hold. */
    static List<String> horasLibres(JsonNode u, LocalDate fecha, String ficha) {
        List<String> out = new ArrayList<>();
        boolean abre = false;
        for (JsonNode d : u.path("dias")) {
            abre |= d.asInt() == fecha.getDayOfWeek().getValue();
        }
        if (!abre || fecha.isBefore(LocalDate.now())) {
            return out;
        }
        String f = FECHA.format(fecha);
        for (JsonNode h : u.path("horas")) {
            boolean libre = !(fecha.equals(LocalDate.now()) && !LocalTime.parse(h.asText()).isAfter(LocalTime.now()));
            for (JsonNode c : table("citas")) {
                libre &= !(c.path("codUnidad").asText().equals(u.path("codigoUnidad").asText()) && dia(c).equals(fecha)
                        && c.path("horaCita").asText().equals(h.asText()) && !CERRADAS.contains(c.path("estado").asText()));
            }
            for (JsonNode b : table("bloqueos")) {
                libre &= !(b.path("unidad").asText().equals(u.path("codigoUnidad").asText()) && b.path("fecha").asText().equals(f)
                        && b.path("hora").asText().equals(h.asText()) && !b.path("ficha").asText().equals(ficha));
            }
            if (libre) {
                out.add(h.asText());
            }
        }
        return out;
    }

    /** The unit and type a booking request names, or null. */
    static JsonNode pedido(ClinicServer.Req r) {
        JsonNode u = unidad(r.param("unidad"));
        return u == null || tipo(r.param("unidad"), r.param("tipoCita")) == null ? null : u;
    }

    static LocalDate fecha(String s) {
        try {
            return LocalDate.parse(String.valueOf(s), FECHA);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static ObjectNode diaVista(JsonNode u, LocalDate d, String ficha, LocalDate elegido) {
        String[] nombres = {"Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom"};
        ObjectNode o = JSON.createObjectNode();
        o.put("fecha", FECHA.format(d)).put("texto", nombres[d.getDayOfWeek().getValue() - 1] + " " + d.getDayOfMonth());
        o.put("disponible", !horasLibres(u, d, ficha).isEmpty()).put("seleccionado", d.equals(elegido));
        return o;
    }

    /**
     * poseeHoras?unidad=&tipoCita=&fecha=&ficha=: six days from the first one with free hours on or after fecha
     * (fecha itself when none comes within 60 days), with the day before and the day after at the ends.
     */
    static Object poseeHoras(ClinicServer.Req r) {
        ObjectNode no = sinAcceso(r, r.param("ficha"), "ERR-001");
        if (no != null) {
            return no;
        }
        JsonNode u = pedido(r);
        LocalDate desde = fecha(r.param("fecha"));
        if (u == null || desde == null) {
            return error("ERR-020", "Debe indicar unidad, tipo de cita y fecha válidos");
        }
        LocalDate inicio = desde;
        for (int i = 0; i < 60; i++) {
            if (!horasLibres(u, desde.plusDays(i), r.param("ficha")).isEmpty()) {
                inicio = desde.plusDays(i);
                break;
            }
        }
        ArrayNode out = JSON.createArrayNode();
        for (int i = -1; i <= 6; i++) {
            out.add(diaVista(u, inicio.plusDays(i), r.param("ficha"), inicio));
        }
        return ok(out);
    }

    /** getHorasDisponibles?unidad=&tipoCita=&fecha=&ficha= */
    static Object horasDisponibles(ClinicServer.Req r) {
        ObjectNode no = sinAcceso(r, r.param("ficha"), "ERR-001");
        if (no != null) {
            return no;
        }
        JsonNode u = pedido(r);
        LocalDate f = fecha(r.param("fecha"));
        if (u == null || f == null) {
            return error("ERR-020", "Debe indicar unidad, tipo de cita y fecha válidos");
        }
        ArrayNode out = JSON.createArrayNode();
        horasLibres(u, f, r.param("ficha")).forEach(out::add);
        return ok(out);
    }

    /** bloqueoHora (form): holds a free hour for the patient until the booking is confirmed. */
    static Object bloqueoHora(ClinicServer.Req r) {
        String ficha = r.param("ficha");
        ObjectNode no = sinAcceso(r, ficha, "ERR-000");
        if (no != null) {
            return no;
        }
        JsonNode u = pedido(r);
        LocalDate f = fecha(r.param("fecha"));
        if (u == null || f == null || r.param("hora") == null) {
            return error("ERR-020", "Debe indicar unidad, tipo de cita, fecha y hora válidos");
        }
        if (!horasLibres(u, f, ficha).contains(r.param("hora"))) {
            return error("ERR-021", "La hora seleccionada ya no está disponible");
        }
        for (JsonNode b : where("bloqueos", "ficha", ficha)) {
            quitar("bloqueos", b);
        }
        String id = String.valueOf(System.nanoTime());
        table("bloqueos").addObject().put("idBloqueo", id).put("ficha", ficha).put("unidad", u.path("codigoUnidad").asText())
                .put("fecha", FECHA.format(f)).put("hora", r.param("hora")).put("tipoCita", r.param("tipoCita"));
        JsonNode t = tipo(r.param("unidad"), r.param("tipoCita"));
        ObjectNode out = JSON.createObjectNode();
        out.put("idBloqueo", id);
        out.putObject("cita").put("codigoPaciente", ficha).put("codUnidad", u.path("codigoUnidad").asText())
                .put("unidad", u.path("nombreUnidad").asText()).put("tipoCita", t.path("codigo").asText())
                .put("descripcion", t.path("descripcion").asText()).put("doctor", u.path("doctor").asText())
                .put("fechaCita", FECHA.format(f)).put("horaCita", r.param("hora"));
        out.put("observaciones", t.path("observaciones").asText());
        return ok(out);
    }

    /** confirmarCita (JSON, the hold bloqueoHora answered): the held hour becomes a reserved appointment. */
    static Object confirmarCita(ClinicServer.Req r) {
        JsonNode body = r.json == null ? JSON.createObjectNode() : r.json;
        String ficha = body.path("cita").path("codigoPaciente").asText();
        ObjectNode no = sinAcceso(r, ficha, "ERR-001");
        if (no != null) {
            return no;
        }
        ObjectNode b = first("bloqueos", "idBloqueo", body.path("idBloqueo").asText());
        if (b == null || !b.path("ficha").asText().equals(ficha)) {
            return error("ERR-022", "La reserva de la hora expiró; seleccione la hora nuevamente");
        }
        quitar("bloqueos", b);
        JsonNode t = tipo(b.path("unidad").asText(), b.path("tipoCita").asText());
        JsonNode u = unidad(b.path("unidad").asText());
        int id = 60000;
        for (JsonNode c : table("citas")) {
            id = Math.max(id, c.path("codigoAgenda").asInt());
        }
        table("citas").addObject().put("codigoAgenda", String.valueOf(id + 1)).put("codigoPaciente", ficha)
                .put("fechaCita", b.path("fecha").asText()).put("horaCita", b.path("hora").asText())
                .put("descripcion", t.path("descripcion").asText()).put("tipoCita", t.path("codigo").asText())
                .put("codUnidad", u.path("codigoUnidad").asText()).put("unidad", u.path("nombreUnidad").asText())
                .put("doctor", u.path("doctor").asText()).put("estado", "RSV").put("confirmada", "NO")
                .put("cobro", t.path("precio").asInt());
        return ok(JSON.createObjectNode().put("codigoAgenda", String.valueOf(id + 1)));
    }

    // --- at the clinic ---

    static Object ubicacion(ClinicServer.Req r) {
        if (cuenta(r) == null) {
            return error("ERR-001", "Token invalido");
        }
        ObjectNode u = first("ubicaciones", "id", String.valueOf(r.seg(0)));
        return u == null ? error("ERR-040", "Ubicación desconocida") : ok(u);
    }

    /** getUbicacionByBeacon/{minor}/{major} (the summary's "where am I"): {status, code, message, data}. */
    static Object ubicacionPorBeacon(ClinicServer.Req r) {
        ObjectNode out = JSON.createObjectNode();
        if (cuenta(r) == null) {
            return out.put("status", "error").put("code", "ERR-001").put("message", "Token invalido");
        }
        out.put("status", "success").put("code", "OK-002").put("message", "Beacon desconocido").putNull("data");
        for (JsonNode u : table("ubicaciones")) {
            if (u.path("beaconMinor").asText().equals(r.seg(0)) && u.path("beaconMajor").asText().equals(r.seg(1))) {
                out.put("code", "OK-001").put("message", "OK").putObject("data").put("id", u.path("id").asText())
                        .put("nombre", u.path("nombre").asText()).put("color", u.path("color").asText())
                        .put("urlMapaDetalle", u.path("mapaUbicacion").asText()).put("urlMapaGeneral", u.path("mapaGral").asText());
            }
        }
        return out;
    }

    /** Metres between two points (haversine). */
    static double distancia(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * registrarIngreso/{minor}/{major} (a beacon of the clinic) or registrarIngresoUbi (the body's lat/lng within
     * a place's radius): records the patient's arrival for today's reserved appointment.
     */
    static Object registrarIngreso(ClinicServer.Req r) {
        JsonNode body = r.json == null ? JSON.createObjectNode() : r.json;
        ObjectNode c = suCita(r, body.path("idAgenda").asText());
        if (c.has("peticion")) {
            return c;
        }
        JsonNode lugar = null;
        for (JsonNode u : table("ubicaciones")) {
            boolean esta = r.rest.size() == 2 ? u.path("beaconMinor").asText().equals(r.seg(0)) && u.path("beaconMajor").asText().equals(r.seg(1))
                    : body.has("lat") && u.has("lat") && distancia(body.path("lat").asDouble(), body.path("lng").asDouble(),
                    u.path("lat").asDouble(), u.path("lng").asDouble()) <= u.path("radio").asDouble();
            lugar = esta && lugar == null ? u : lugar;
        }
        if (lugar == null) {
            return error("ERR-041", "Debe encontrarse en la clínica para registrar su ingreso");
        }
        if (!dia(c).equals(LocalDate.now())) {
            return error("ERR-042", "Solo puede registrar su ingreso el día de su cita");
        }
        if (!"RSV".equals(c.path("estado").asText())) {
            return error("ERR-043", "El ingreso a esta cita ya fue registrado");
        }
        c.put("estado", "ING").put("horaIngreso", HORA.format(LocalTime.now()));
        ObjectNode p = first("usuarios", "ficha", c.path("codigoPaciente").asText());
        String nombre = p == null ? "" : ", " + p.path("nombres").asText();
        return ok(JSON.getNodeFactory().textNode("Bienvenido(a)" + nombre + ". Espere el llamado a caja en la sala de espera del "
                + lugar.path("piso").asText().toLowerCase(Locale.ROOT) + "."));
    }

    /** setEncuesta (JSON): the patient's rating of a finished appointment, once. */
    static Object setEncuesta(ClinicServer.Req r) {
        JsonNode body = r.json == null ? JSON.createObjectNode() : r.json;
        ObjectNode c = suCita(r, body.path("idAgenda").asText());
        if (c.has("peticion")) {
            return c;
        }
        if (!"TRM".equals(c.path("estado").asText())) {
            return error("ERR-030", "Solo se pueden evaluar citas terminadas");
        }
        if (c.hasNonNull("evaluacion")) {
            return error("ERR-031", "Esta cita ya fue evaluada");
        }
        double suma = 0;
        ObjectNode e = JSON.createObjectNode();
        for (String k : List.of("evaluacionCaja", "evaluacionAsistente", "evaluacionDoctor")) {
            double nota = body.path(k).asDouble();
            if (nota < 1 || nota > 5) {
                return error("ERR-032", "Las notas deben ir de 1 a 5");
            }
            e.put(k, nota);
            suma += nota;
        }
        e.put("observacion", body.path("observacion").asText());
        e.put("promedio", String.format(Locale.ROOT, "%.2f", suma / 3));
        c.set("evaluacion", e);
        return ok(null);
    }

    // --- news ---

    /** getCampania/{ficha}: the first campaign the patient has not seen yet. */
    static Object campania(ClinicServer.Req r) {
        ObjectNode no = sinAcceso(r, r.seg(0), "ERR-001");
        if (no != null) {
            return no;
        }
        for (JsonNode k : table("campanias")) {
            boolean vista = k.has("fichas") && !k.path("fichas").toString().contains("\"" + r.seg(0) + "\"");
            for (JsonNode f : k.path("confirmadas")) {
                vista |= f.asText().equals(r.seg(0));
            }
            if (!vista) {
                ObjectNode o = (ObjectNode) k.deepCopy();
                o.remove("confirmadas");
                return ok(o.put("ficha", r.seg(0)));
            }
        }
        return peticion(true, "OK-001", "Sin campañas", null);
    }

    /** confirmarCampania (JSON {id, ficha}): the patient has seen the campaign. */
    static Object confirmarCampania(ClinicServer.Req r) {
        JsonNode body = r.json == null ? JSON.createObjectNode() : r.json;
        ObjectNode no = sinAcceso(r, body.path("ficha").asText(), "ERR-001");
        if (no != null) {
            return no;
        }
        ObjectNode k = first("campanias", "id", body.path("id").asText());
        if (k == null) {
            return error("ERR-050", "Campaña desconocida");
        }
        ((ArrayNode) k.withArray("confirmadas")).add(body.path("ficha").asText());
        return ok(null);
    }
}
