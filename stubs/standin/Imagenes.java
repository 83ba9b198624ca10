/*
 * Stand-in for the clinic's servers: the image service (DentImagenesMaestro-web) and the patient's photos.
 * The image service lists a patient's images of one kind (dientes, radioFotos, documentos, intra, stl,
 * plypcte, bellus, clone, craneo, m3d) grouped by category, serves their files (stubs/standin/img/, or
 * what the app uploaded) and a half-size copy as thumbnail, and deletes the patient's own teeth photos.
 * The patient API hands out the image service's token, takes uploads and mails chosen images.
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

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class Imagenes {
    static final String REST = "/DentImagenesMaestro-web/rest/imagenes/";
    static final String URL_ARCHIVOS = "https://wspac.clinica.example" + REST + "archivo/";

    static void routes() {
        ClinicServer.on(Pacientes.API + "clinica/getTokenApp/maestroImagenes", Imagenes::token);
        ClinicServer.on(REST + "getFotosPaciente", Imagenes::fotos);
        ClinicServer.on(REST + "deleteFotosPaciente", Imagenes::borrar);
        ClinicServer.on(REST + "archivo", Imagenes::archivo);
        ClinicServer.on(Pacientes.API + "enviarImagenes", Imagenes::enviarCorreo);
    }

    /** The account an image service token was handed to, or null. */
    static ObjectNode cuentaImagenes(String token) {
        ObjectNode fila = token == null ? null : first("tokensImagenes", "token", token);
        return fila == null ? null : first("usuarios", "rut", fila.path("rut").asText());
    }

    static ObjectNode sesionExpirada() {
        return error("ERR-001", "Su sesión ha expirado, ingrese nuevamente");
    }

    static ObjectNode sinPermiso() {
        return error("ERR-040", "No tiene acceso a las imágenes de esta ficha");
    }

    static Object token(ClinicServer.Req r) {
        ObjectNode cuenta = cuenta(r);
        if (cuenta == null) {
            return sesionExpirada();
        }
        String token = UUID.randomUUID().toString();
        table("tokensImagenes").addObject().put("token", token).put("rut", cuenta.path("rut").asText());
        return ok(TextNode.valueOf(token));
    }

    /** getFotosPaciente/<token>/<ficha>/<kind>: the ficha's images of that kind by category. */
    static Object fotos(ClinicServer.Req r) {
        ObjectNode cuenta = cuentaImagenes(r.seg(0));
        if (cuenta == null) {
            return sesionExpirada();
        }
        String ficha = r.seg(1), tipo = r.seg(2);
        if (!puede(cuenta, ficha)) {
            return sinPermiso();
        }
        Map<String, ArrayNode> categorias = new LinkedHashMap<>();
        for (JsonNode fila : table("imagenes")) {
            if (fila.path("ficha").asText().equals(ficha) && fila.path("tipo").asText().equals(tipo)) {
                ObjectNode foto = categorias.computeIfAbsent(fila.path("categoria").asText(), c -> JSON.createArrayNode()).addObject();
                String id = fila.path("id").asText();
                foto.put("idFoto", id);
                foto.put("nombre", fila.path("nombre").asText());
                foto.putObject("tamanio")
                        .put("foto", URL_ARCHIVOS + id + "/" + fila.path("archivo").asText())
                        .put("fotoChica", URL_ARCHIVOS + id + "/chica.png");
            }
        }
        if (categorias.isEmpty()) {
            return peticion(true, "OK-001", "El paciente no tiene imágenes de este tipo", null);
        }
        ArrayNode object = JSON.createArrayNode();
        categorias.forEach((categoria, fotos) -> object.addObject().put("ficha", ficha).put("tipo", tipo)
                .put("categoria", categoria).set("listadoFotos", fotos));
        return peticion(true, "OK-002", "Imágenes del paciente", object);
    }

    /** archivo/<id>/<name>: an image's file; archivo/<id>/chica.png: its thumbnail. */
    static Object archivo(ClinicServer.Req r) throws Exception {
        ObjectNode fila = first("imagenes", "id", String.valueOf(r.seg(0)));
        if (fila == null) {
            return new ClinicServer.Reply(404, "no existe la imagen");
        }
        if ("chica.png".equals(r.seg(1))) {
            return miniatura(fila.has("miniatura") ? ClinicServer.file(fila.path("miniatura").asText()) : bytes(fila));
        }
        return bytes(fila);
    }

    static byte[] bytes(JsonNode fila) throws Exception {
        return fila.has("contenido") ? Base64.getMimeDecoder().decode(fila.path("contenido").asText())
                : ClinicServer.file(fila.path("archivo").asText());
    }

    /** The image at half its size, as PNG. */
    static byte[] miniatura(byte[] original) throws Exception {
        BufferedImage imagen = ImageIO.read(new ByteArrayInputStream(original));
        if (imagen == null) {
            return original;
        }
        int ancho = Math.max(1, imagen.getWidth() / 2), alto = Math.max(1, imagen.getHeight() / 2);
        BufferedImage chica = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = chica.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(imagen, 0, 0, ancho, alto, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(chica, "png", out);
        return out.toByteArray();
    }

    /** deleteFotosPaciente/<token>/<ficha>, body: the album with the one photo to delete. */
    static Object borrar(ClinicServer.Req r) {
        ObjectNode cuenta = cuentaImagenes(r.seg(0));
        if (cuenta == null) {
            return sesionExpirada();
        }
        String ficha = r.seg(1);
        if (!puede(cuenta, ficha)) {
            return sinPermiso();
        }
        String id = r.json == null ? "" : r.json.path("listadoFotos").path(0).path("idFoto").asText();
        ArrayNode imagenes = table("imagenes");
        for (int i = 0; i < imagenes.size(); i++) {
            JsonNode fila = imagenes.get(i);
            if (fila.path("id").asText().equals(id) && fila.path("ficha").asText().equals(ficha)
                    && fila.path("tipo").asText().equals("dientes")) {
                imagenes.remove(i);
                return peticion(true, "OK-003", "La foto fue eliminada", null);
            }
        }
        return error("ERR-041", "La foto no existe o no puede ser eliminada");
    }

    static String nuevoId() {
        int max = 0;
        for (JsonNode fila : table("imagenes")) {
            max = Math.max(max, Integer.parseInt("0" + fila.path("id").asText().replaceAll("\\D", "")));
        }
        return "f" + (max + 1);
    }

    /** uploadFile/<ficha>?token=..., body {contenido (base64), nombre, ext, proposito}. */
    static Object subir(ClinicServer.Req r) {
        ObjectNode cuenta = cuenta(r);
        if (cuenta == null) {
            return sesionExpirada();
        }
        String ficha = r.seg(0);
        if (!puede(cuenta, ficha)) {
            return sinPermiso();
        }
        String contenido = r.param("contenido"), proposito = r.param("proposito"), ext = r.param("ext");
        byte[] datos;
        try {
            datos = Base64.getMimeDecoder().decode(contenido == null ? "" : contenido);
        } catch (IllegalArgumentException e) {
            datos = new byte[0];
        }
        if (datos.length == 0) {
            return error("ERR-042", "Debe adjuntar una imagen");
        }
        if (proposito == null || proposito.isEmpty() || ext == null || ext.isEmpty()) {
            return error("ERR-043", "Falta el propósito o la extensión del archivo");
        }
        String fecha = ZonedDateTime.now(ZoneId.of("America/Santiago")).format(DateTimeFormatter.ofPattern("dd-MM-yyyy_HH-mm-ss"));
        String id = nuevoId();
        ObjectNode fila = table("imagenes").addObject();
        fila.put("id", id).put("ficha", ficha).put("tipo", proposito)
                .put("categoria", proposito.equals("dientes") ? "Mis dientes" : proposito)
                .put("nombre", fecha + "." + ext).put("archivo", r.param("nombre") + "." + ext)
                .put("contenido", Base64.getEncoder().encodeToString(datos));
        return peticion(true, "OK-004", "El archivo fue recibido", null);
    }

    /** enviarImagenes/<ficha>?token=..., body: the chosen images' URLs; mails them to the account. */
    static Object enviarCorreo(ClinicServer.Req r) {
        ObjectNode cuenta = cuenta(r);
        if (cuenta == null) {
            return sesionExpirada();
        }
        String ficha = r.seg(0);
        if (!puede(cuenta, ficha)) {
            return sinPermiso();
        }
        if (r.json == null || !r.json.isArray() || r.json.size() == 0) {
            return error("ERR-044", "Debe seleccionar al menos una imagen");
        }
        String email = cuenta.path("email").asText();
        if (email.isEmpty()) {
            return error("ERR-045", "No tiene un correo registrado");
        }
        ArrayNode ids = JSON.createArrayNode();
        for (JsonNode url : r.json) {
            String resto = url.asText().contains("/archivo/") ? url.asText().substring(url.asText().indexOf("/archivo/") + 9) : "";
            ObjectNode fila = first("imagenes", "id", resto.split("/")[0]);
            if (fila == null || !fila.path("ficha").asText().equals(ficha)) {
                return error("ERR-046", "Una de las imágenes no pertenece a la ficha");
            }
            ids.add(fila.path("id").asText());
        }
        ObjectNode envio = table("correosImagenes").addObject().put("ficha", ficha).put("email", email)
                .put("fecha", ZonedDateTime.now(ZoneId.of("America/Santiago")).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")));
        envio.set("imagenes", ids);
        return peticion(true, "OK-005", "Las imágenes fueron enviadas a " + email, null);
    }
}
