/*
 * Stand-in for the clinic's patient API (DentMovil-Rest-web/api): accounts, log-in (RUT and password,
 * Google, Facebook), password recovery by e-mail and by SMS code, new patients. E-mails and SMS it
 * sends go to the table "mensajes"; /__enviados/{destino} lists them, as that inbox or phone would.
 */
package standin;

import static standin.ClinicServer.JSON;
import static standin.ClinicServer.error;
import static standin.ClinicServer.first;
import static standin.ClinicServer.ok;
import static standin.ClinicServer.peticion;
import static standin.ClinicServer.table;
import static standin.ClinicServer.where;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

public class Pacientes {
    static final String API = "/DentMovil-Rest-web/api/";
    /** Seconds before another SMS code may be asked for; codes sent per RUT at most; minutes a code lasts. */
    static final int ESPERA_SMS = 60, MAX_SMS = 3, VIGENCIA_SMS = 10;

    static void routes() {
        ClinicServer.on(API + "loginRemote", Pacientes::login);
        ClinicServer.on(API + "paciente/getEmailForgotPassword", r -> dato(r, "email"));
        ClinicServer.on(API + "paciente/getCellPhoneForgotPassword", r -> dato(r, "telefono"));
        ClinicServer.on(API + "forgotPassword", Pacientes::correoRecuperacion);
        ClinicServer.on(API + "forgotPasswordSMS", Pacientes::enviarCodigo);
        ClinicServer.on(API + "getSMSCodeTime", Pacientes::tiempoCodigo);
        ClinicServer.on(API + "checkSMSCode", Pacientes::verificarCodigo);
        ClinicServer.on(API + "changePassword", Pacientes::cambiarClave);
        ClinicServer.on(API + "codigosArea", r -> ok(table("codigosArea")));
        ClinicServer.on(API + "paciente/nuevo", Pacientes::nuevo);
        ClinicServer.on("/__enviados", r -> where("mensajes", "destino", r.seg(0)));
    }

    /** A patient as the app maps it (model.Paciente), with the patients in its care as "tutelados". */
    static ObjectNode usuario(ObjectNode account) {
        ObjectNode u = account.deepCopy();
        u.remove("password");
        ArrayNode tutelados = u.putArray("tutelados");
        for (JsonNode ficha : account.path("tutelados")) {
            ObjectNode t = first("usuarios", "ficha", ficha.asText());
            if (t != null) {
                ObjectNode p = t.deepCopy();
                p.remove("password");
                p.remove("tutelados");
                tutelados.add(p);
            }
        }
        return u;
    }

    /** The account of a RUT or, failing that, of an e-mail. */
    static ObjectNode cuenta(String rutOEmail) {
        ObjectNode account = first("usuarios", "rut", rutOEmail);
        return account != null ? account : first("usuarios", "email", rutOEmail);
    }

    static Object login(ClinicServer.Req r) throws Exception {
        String rut = r.param("username");
        String password = r.param("password");
        if (rut == null || password == null || rut.isEmpty() || password.isEmpty()) {
            return error("ERR-001", "Debe ingresar RUT y contraseña");
        }
        ObjectNode account;
        if (password.startsWith("facebook-")) {
            // "facebook-" + the Facebook user id + "-" + its access token: the account linked to that id.
            account = first("usuarios", "idFacebook", password.split("-")[1]);
            if (account == null) {
                return error("ERR-076", "No existe una cuenta vinculada a tu Facebook");
            }
        } else if (password.startsWith("google-")) {
            // "google-" + Google's ID token (a JWT): the account of the e-mail it was issued for.
            String[] jwt = password.substring(7).split("\\.");
            String email = jwt.length < 2 ? "" : JSON.readTree(Base64.getUrlDecoder().decode(jwt[1])).path("email").asText();
            account = email.isEmpty() ? null : first("usuarios", "email", email);
            if (account == null || !(rut.equals(email) || rut.equals(account.path("rut").asText()))) {
                return error("ERR-074", "No existe una cuenta asociada a tu correo de Google");
            }
        } else {
            account = cuenta(rut);
            if (account == null) {
                return error("ERR-002", "El RUT ingresado no está registrado");
            }
            if (!password.equals(account.path("password").asText())) {
                return error("ERR-003", "La contraseña ingresada es incorrecta");
            }
        }
        String token = UUID.randomUUID().toString();
        table("sesiones").addObject().put("token", token).put("rut", account.path("rut").asText());
        ObjectNode object = JSON.createObjectNode();
        object.put("token", token);
        object.set("usuario", usuario(account));
        return ok(object);
    }

    /** Where a recovery can be sent for a RUT: its e-mail or its mobile, partly hidden. */
    static Object dato(ClinicServer.Req r, String campo) {
        ObjectNode account = cuenta(r.seg(0));
        if (account == null) {
            return error("ERR-002", "El RUT ingresado no está registrado");
        }
        String valor = account.path(campo).asText();
        if (valor.isEmpty()) {
            return error("ERR-090", "El paciente no tiene " + (campo.equals("email") ? "correo" : "celular") + " registrado");
        }
        String oculto = campo.equals("email")
                ? valor.substring(0, 2) + "*****" + valor.substring(valor.indexOf('@'))
                : "+56 " + account.path("codigoArea").asText() + " ****" + valor.substring(valor.length() - 4);
        return peticion(true, "OK-002", "OK", new TextNode(oculto));
    }

    static String fono(ObjectNode account) {
        return "+56" + account.path("codigoArea").asText() + account.path("telefono").asText();
    }

    static void enviar(String destino, String texto) {
        table("mensajes").addObject().put("destino", destino).put("texto", texto)
                .put("fecha", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
    }

    /** A token that lets the RUT set a new password (changePassword). */
    static String recuperacion(ObjectNode account) {
        String token = UUID.randomUUID().toString();
        table("recuperaciones").addObject().put("rut", account.path("rut").asText()).put("token", token);
        return token;
    }

    static String enlace(ObjectNode account) {
        return "https://pacientes.clinica.example/DentPaciente-web/#/cambiarClave/" + recuperacion(account);
    }

    static Object correoRecuperacion(ClinicServer.Req r) {
        ObjectNode account = cuenta(r.seg(0));
        if (account == null || account.path("email").asText().isEmpty()) {
            return error("ERR-090", "No hay un correo registrado para el RUT ingresado");
        }
        enviar(account.path("email").asText(), "Para cambiar tu contraseña ingresa a " + enlace(account));
        return ok(null);
    }

    static Object enviarCodigo(ClinicServer.Req r) {
        ObjectNode account = cuenta(r.seg(0));
        if (account == null || account.path("telefono").asText().isEmpty()) {
            return error("ERR-090", "No hay un celular registrado para el RUT ingresado");
        }
        ArrayNode enviados = where("codigosSms", "rut", account.path("rut").asText());
        if (enviados.size() > 0 && segundosParaReenvio(enviados) > 0) {
            return error("ERR-093", "Ya enviamos un código a tu celular, espera para pedir otro");
        }
        if (enviados.size() >= MAX_SMS) {
            return error("ERR-094", "Superaste el máximo de " + MAX_SMS + " códigos por SMS. Comunícate con nuestro Callcenter");
        }
        String codigo = String.format("%06d", new SecureRandom().nextInt(1000000));
        table("codigosSms").addObject().put("rut", account.path("rut").asText()).put("codigo", codigo)
                .put("enviado", System.currentTimeMillis());
        enviar(fono(account), "Tu código para cambiar la contraseña es " + codigo);
        return ok(null);
    }

    static int segundosParaReenvio(ArrayNode enviados) {
        long enviado = enviados.get(enviados.size() - 1).path("enviado").asLong();
        return (int) Math.max(0, ESPERA_SMS - (System.currentTimeMillis() - enviado) / 1000);
    }

    static Object tiempoCodigo(ClinicServer.Req r) {
        ObjectNode account = cuenta(r.seg(0));
        ArrayNode enviados = account == null ? JSON.createArrayNode() : where("codigosSms", "rut", account.path("rut").asText());
        if (enviados.size() == 0) {
            return error("ERR-092", "No se ha enviado un código a este RUT");
        }
        return ok(new IntNode(segundosParaReenvio(enviados)));
    }

    static Object verificarCodigo(ClinicServer.Req r) {
        ObjectNode account = cuenta(String.valueOf(r.param("rut")));
        ArrayNode enviados = account == null ? JSON.createArrayNode() : where("codigosSms", "rut", account.path("rut").asText());
        JsonNode ultimo = enviados.size() == 0 ? null : enviados.get(enviados.size() - 1);
        if (ultimo == null || !ultimo.path("codigo").asText().equals(r.param("smsCode")) || ultimo.path("usado").asBoolean()
                || System.currentTimeMillis() - ultimo.path("enviado").asLong() > VIGENCIA_SMS * 60000L) {
            return error("ERR-092", "El código ingresado no es válido");
        }
        ((ObjectNode) ultimo).put("usado", true);
        return ok(new TextNode(recuperacion(account)));
    }

    static Object cambiarClave(ClinicServer.Req r) {
        String rut = String.valueOf(r.param("rut"));
        String password = String.valueOf(r.param("password"));
        ObjectNode account = first("usuarios", "rut", rut);
        for (Iterator<JsonNode> it = table("recuperaciones").iterator(); account != null && it.hasNext(); ) {
            JsonNode rec = it.next();
            if (rec.path("rut").asText().equals(rut) && rec.path("token").asText().equals(r.param("token"))) {
                if (password.length() < 6) {
                    return error("ERR-091", "La contraseña debe tener al menos 6 caracteres");
                }
                it.remove();
                account.put("password", password);
                return ok(null);
            }
        }
        return error("ERR-091", "La solicitud de cambio de contraseña no es válida o ya fue usada");
    }

    /** A new patient (JSON body): its account, a new ficha, and an e-mail to create its password. */
    static Object nuevo(ClinicServer.Req r) {
        for (String campo : new String[]{"rut", "nombres", "apellidoPaterno", "fechaNacimiento", "email", "telefono", "codigoArea"}) {
            if (r.param(campo) == null || r.param(campo).isEmpty()) {
                return error("ERR-005", "Faltan datos del paciente: " + campo);
            }
        }
        if (first("usuarios", "rut", r.param("rut")) != null) {
            return peticion(true, "OK-008", "El RUT ingresado ya tiene una cuenta. Si no recuerdas tu contraseña, recupérala desde el inicio de sesión", null);
        }
        int ficha = 1000;
        for (JsonNode u : table("usuarios")) {
            ficha = Math.max(ficha, u.path("ficha").asInt());
        }
        ObjectNode account = table("usuarios").addObject();
        account.put("rut", r.param("rut")).put("tipoUsuario", "Paciente").put("ficha", String.valueOf(ficha + 1));
        for (String campo : new String[]{"nombres", "apellidoPaterno", "apellidoMaterno", "email", "codigoArea", "telefono"}) {
            account.put(campo, r.param(campo));
        }
        account.put("fechaNacimiento", new SimpleDateFormat("dd/MM/yyyy").format(new Date(Long.parseLong(r.param("fechaNacimiento")))));
        account.putArray("tutelados");
        enviar(r.param("email"), "Bienvenido(a) " + r.param("nombres") + ", crea tu contraseña en " + enlace(account));
        return peticion(true, "OK-001", "Paciente creado", null);
    }
}
