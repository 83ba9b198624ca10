/*
 * Stand-in for the clinic's servers: profile data (getMisDatos/setMisDatos, the profile
 * photo's upload and the address it is served at), e-mail, Facebook link, password, notifications.
 * A linked Facebook account is the "idFacebook" of the user's row (which the Facebook log-in reads);
 * tokens are resolved against "cuentasFacebook", as the real server asks Facebook.
 */
package standin;

import static standin.ClinicServer.JSON;
import static standin.ClinicServer.cuenta;
import static standin.ClinicServer.error;
import static standin.ClinicServer.first;
import static standin.ClinicServer.ok;
import static standin.ClinicServer.puede;
import static standin.ClinicServer.table;
import static standin.ClinicServer.where;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

public class Perfil {
    static final String API = Pacientes.API;
    static final String FOTOS = "/fotos/perfil";

    static void routes() {
        ClinicServer.on(API + "paciente/getMisDatos", Perfil::getMisDatos);
        ClinicServer.on(API + "paciente/setMisDatos", Perfil::setMisDatos);
        ClinicServer.on(API + "uploadFile", Perfil::uploadFile);
        ClinicServer.on(FOTOS, r -> {
            ObjectNode foto = first("fotosPerfil", "ficha", r.seg(0).replace(".jpg", ""));
            return foto == null ? new ClinicServer.Reply(404, "sin foto")
                    : Base64.getMimeDecoder().decode(foto.path("contenido").asText());
        });
        ClinicServer.on(API + "verificarFacebook", Perfil::verificarFacebook);
        ClinicServer.on(API + "vincularFacebook", Perfil::vincularFacebook);
        ClinicServer.on(API + "eliminarVinculoFacebook", Perfil::eliminarVinculoFacebook);
        ClinicServer.on(API + "updatePassword", Perfil::updatePassword);
        ClinicServer.on(API + "paciente/getNotificaciones", Perfil::getNotificaciones);
        ClinicServer.on(API + "paciente/setLecturaNotificacion", Perfil::setLecturaNotificacion);
    }

    static ObjectNode tokenInvalido() {
        return error("ERR-001", "Token invalido");
    }

    static Object getMisDatos(ClinicServer.Req r) {
        ObjectNode cuenta = cuenta(r);
        if (cuenta == null) {
            return tokenInvalido();
        }
        String ficha = String.valueOf(r.seg(0));
        ObjectNode p = first("usuarios", "ficha", ficha);
        if (p == null || !puede(cuenta, ficha)) {
            return error("ERR-020", "Paciente no encontrado");
        }
        ObjectNode o = JSON.createObjectNode();
        for (String k : new String[]{"nombres", "apellidoPaterno", "apellidoMaterno", "rut", "ficha", "genero",
                "fechaProximaCita", "fechaIngreso", "numeroUltimaCita", "urlFoto", "codigoArea", "telefono", "email"}) {
            o.put(k, p.path(k).asText(""));
        }
        LocalDate nacimiento = LocalDate.parse(p.path("fechaNacimiento").asText(), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        o.put("edad", String.valueOf(Period.between(nacimiento, LocalDate.now()).getYears()));
        o.set("direccion", p.has("direccion") ? p.get("direccion") : JSON.createObjectNode());
        return ok(o);
    }

    /** Saves the e-mail, mobile and area code the app sends in the patient's record. */
    static Object setMisDatos(ClinicServer.Req r) {
        ObjectNode cuenta = cuenta(r);
        if (cuenta == null) {
            return tokenInvalido();
        }
        JsonNode d = r.json;
        String ficha = d == null ? "" : d.path("ficha").asText();
        ObjectNode p = first("usuarios", "ficha", ficha);
        if (p == null || !puede(cuenta, ficha)) {
            return error("ERR-020", "Paciente no encontrado");
        }
        String email = d.path("email").asText();
        if (!email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) {
            return error("ERR-021", "El correo ingresado no es válido");
        }
        for (JsonNode otro : where("usuarios", "email", email)) {
            if (otro != p) {
                return error("ERR-022", "El correo ingresado ya está registrado en otra cuenta");
            }
        }
        if (d.hasNonNull("telefono") && !d.get("telefono").asText().matches("\\d{8,9}")) {
            return error("ERR-023", "El teléfono debe tener 8 o 9 dígitos");
        }
        p.put("email", email);
        if (d.hasNonNull("telefono")) {
            p.put("telefono", d.get("telefono").asText());
        }
        if (d.hasNonNull("codigoArea")) {
            p.put("codigoArea", d.get("codigoArea").asText());
        }
        return ClinicServer.peticion(true, "OK-001", "Datos actualizados correctamente", null);
    }

    /** The profile photo: kept as sent (Base64), served at FOTOS, named in the record's urlFoto; other photos go to the image service. */
    static Object uploadFile(ClinicServer.Req r) throws Exception {
        if (r.json != null && !"perfil".equals(r.json.path("proposito").asText())) {
            return Imagenes.subir(r);
        }
        ObjectNode cuenta = cuenta(r);
        if (cuenta == null) {
            return tokenInvalido();
        }
        String ficha = String.valueOf(r.seg(0));
        ObjectNode p = first("usuarios", "ficha", ficha);
        if (p == null || !puede(cuenta, ficha)) {
            return error("ERR-020", "Paciente no encontrado");
        }
        String contenido = r.json == null ? "" : r.json.path("contenido").asText();
        if (contenido.isEmpty() || !"perfil".equals(r.json.path("proposito").asText())) {
            return error("ERR-030", "No se recibió la imagen");
        }
        ObjectNode foto = first("fotosPerfil", "ficha", ficha);
        if (foto == null) {
            foto = table("fotosPerfil").addObject().put("ficha", ficha);
        }
        foto.put("contenido", contenido);
        int version = foto.path("version").asInt() + 1;
        foto.put("version", version);
        p.put("urlFoto", "https://media.example" + FOTOS + "/" + ficha + ".jpg?v=" + version);
        return ClinicServer.peticion(true, "OK-001", "Foto de perfil actualizada", null);
    }

    /** The Facebook account a token belongs to (what the server would ask Facebook), or null. */
    static ObjectNode cuentaFacebook(String token) {
        return first("cuentasFacebook", "token", String.valueOf(token));
    }

    /** OK-002: linked (to that Facebook id, when given); OK-001: not linked. */
    static Object verificarFacebook(ClinicServer.Req r) {
        if (cuenta(r) == null) {
            return tokenInvalido();
        }
        ObjectNode u = first("usuarios", "rut", String.valueOf(r.seg(0)));
        String id = u == null ? "" : u.path("idFacebook").asText();
        boolean vinculado = !id.isEmpty() && (r.seg(1) == null || r.seg(1).equals(id));
        return vinculado ? ClinicServer.peticion(true, "OK-002", "Cuenta vinculada a Facebook", null)
                : ClinicServer.peticion(true, "OK-001", "Cuenta no vinculada a Facebook", null);
    }

    static Object vincularFacebook(ClinicServer.Req r) {
        ObjectNode cuenta = cuenta(r);
        if (cuenta == null) {
            return tokenInvalido();
        }
        ObjectNode fb = cuentaFacebook(r.param("tokenFacebook"));
        if (fb == null) {
            return error("ERR-040", "No fue posible validar la cuenta de Facebook");
        }
        if (!String.valueOf(r.param("rut")).equals(cuenta.path("rut").asText())) {
            return error("ERR-041", "Solo puede vincular su propia cuenta");
        }
        if (cuenta.hasNonNull("idFacebook") || first("usuarios", "idFacebook", fb.path("id").asText()) != null) {
            return error("ERR-042", "La cuenta de Facebook ya se encuentra vinculada");
        }
        cuenta.put("idFacebook", fb.path("id").asText());
        return ClinicServer.peticion(true, "OK-001", "Cuenta vinculada", null);
    }

    static Object eliminarVinculoFacebook(ClinicServer.Req r) {
        ObjectNode cuenta = cuenta(r);
        if (cuenta == null) {
            return tokenInvalido();
        }
        ObjectNode fb = cuentaFacebook(r.param("tokenFacebook"));
        if (fb == null) {
            return error("ERR-040", "No fue posible validar la cuenta de Facebook");
        }
        if (!fb.path("id").asText().equals(cuenta.path("idFacebook").asText())) {
            return error("ERR-043", "La cuenta de Facebook no está vinculada a su cuenta");
        }
        cuenta.remove("idFacebook");
        return ClinicServer.peticion(true, "OK-001", "Vínculo eliminado", null);
    }

    static Object updatePassword(ClinicServer.Req r) {
        ObjectNode cuenta = cuenta(r);
        if (cuenta == null) {
            return tokenInvalido();
        }
        ObjectNode u = first("usuarios", "rut", String.valueOf(r.param("rut")));
        if (u == null || (u != cuenta && !puede(cuenta, u.path("ficha").asText()))) {
            return error("ERR-020", "Paciente no encontrado");
        }
        if (!u.path("password").asText().equals(r.param("passwordActual"))) {
            return error("ERR-050", "La contraseña actual no es correcta");
        }
        String nueva = String.valueOf(r.param("passwordNueva"));
        if (nueva.length() < 6) {
            return error("ERR-051", "La nueva contraseña debe tener al menos 6 caracteres");
        }
        u.put("password", nueva);
        return ClinicServer.peticion(true, "OK-001", "Contraseña actualizada correctamente", null);
    }

    /** The patient's notifications, newest first as stored; JSON null when there are none. */
    static Object getNotificaciones(ClinicServer.Req r) {
        ObjectNode cuenta = cuenta(r);
        if (cuenta == null) {
            return tokenInvalido();
        }
        String ficha = String.valueOf(r.seg(0));
        if (!puede(cuenta, ficha)) {
            return error("ERR-020", "Paciente no encontrado");
        }
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode n : where("notificaciones", "ficha", ficha)) {
            out.addObject().put("id", n.path("id").asText()).put("mensaje", n.path("mensaje").asText())
                    .put("fecha", n.path("fecha").asText()).put("notificacionLeida", n.path("leida").asText());
        }
        return out.size() == 0 ? ClinicServer.peticion(true, "OK-002", "No tienes notificaciones", JSON.nullNode())
                : ok(out);
    }

    static Object setLecturaNotificacion(ClinicServer.Req r) {
        ObjectNode cuenta = cuenta(r);
        if (cuenta == null) {
            return tokenInvalido();
        }
        ObjectNode n = first("notificaciones", "id", String.valueOf(r.seg(0)));
        if (n == null || !puede(cuenta, n.path("ficha").asText())) {
            return error("ERR-060", "Notificación no encontrada");
        }
        n.put("leida", "SI");
        return ClinicServer.peticion(true, "OK-001", "Notificación leída", null);
    }
}
