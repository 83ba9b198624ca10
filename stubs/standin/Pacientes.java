/*
 * Stand-in for the clinic's patient API (DentMovil-Rest-web/api): accounts and log-in.
 */
package standin;

import static standin.ClinicServer.JSON;
import static standin.ClinicServer.error;
import static standin.ClinicServer.first;
import static standin.ClinicServer.ok;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

public class Pacientes {
    static final String API = "/DentMovil-Rest-web/api/";

    static void routes() {
        ClinicServer.on(API + "loginRemote", Pacientes::login);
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

    static Object login(ClinicServer.Req r) {
        String rut = r.param("username");
        String password = r.param("password");
        if (rut == null || password == null || rut.isEmpty() || password.isEmpty()) {
            return error("ERR-001", "Debe ingresar RUT y contraseña");
        }
        ObjectNode account = first("usuarios", "rut", rut);
        if (account == null) {
            account = first("usuarios", "email", rut);
        }
        if (account == null) {
            return password.startsWith("google-") || password.startsWith("facebook-")
                    ? error("ERR-074", "No existe una cuenta asociada")
                    : error("ERR-002", "El RUT ingresado no está registrado");
        }
        if (!password.equals(account.path("password").asText())
                && !password.startsWith("google-") && !password.startsWith("facebook-")) {
            return error("ERR-003", "La contraseña ingresada es incorrecta");
        }
        String token = UUID.randomUUID().toString();
        ClinicServer.table("sesiones").addObject().put("token", token).put("rut", account.path("rut").asText());
        ObjectNode object = JSON.createObjectNode();
        object.put("token", token);
        object.set("usuario", usuario(account));
        return ok(object);
    }
}
