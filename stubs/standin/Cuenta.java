/*
 * Stand-in for the clinic's servers: account status: payments, charges, debt, payment links.
 */
package standin;

import static standin.ClinicServer.JSON;
import static standin.ClinicServer.cuenta;
import static standin.ClinicServer.error;
import static standin.ClinicServer.ok;
import static standin.ClinicServer.puede;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public class Cuenta {
    static final String API = "/DentMovil-Rest-web/api/";

    static void routes() {
        ClinicServer.on(API + "paciente/getPagos", Cuenta::pagos);
        ClinicServer.on(API + "paciente/getCobros", Cuenta::cobros);
        ClinicServer.on(API + "paciente/getDeuda", Cuenta::deuda);
        ClinicServer.on(API + "urlBaseDentPaciente", Cuenta::urlBase);
    }

    static final ObjectNode TOKEN_INVALIDO = error("ERR-001", "Token invalido");

    /** The rows of a table for path ficha/unidad/ ("0" or no unit: every unit), or an error answer. */
    static Object filas(ClinicServer.Req r, String tabla) {
        ObjectNode cuenta = cuenta(r);
        if (cuenta == null) {
            return TOKEN_INVALIDO;
        }
        String ficha = r.seg(0);
        if (ficha == null || !puede(cuenta, ficha)) {
            return error("ERR-010", "No tiene acceso a la ficha indicada");
        }
        String unidad = r.seg(1);
        List<ObjectNode> out = new ArrayList<>();
        for (JsonNode row : ClinicServer.where(tabla, "ficha", ficha)) {
            if (unidad == null || unidad.equals("0") || unidad.equals(row.path("codigoUnidad").asText())) {
                out.add((ObjectNode) row.deepCopy());
            }
        }
        return out;
    }

    /** Receipts, newest first, each with its PDF (none for a voided one). */
    @SuppressWarnings("unchecked")
    static Object pagos(ClinicServer.Req r) throws Exception {
        Object filas = filas(r, "pagos");
        if (!(filas instanceof List)) {
            return filas;
        }
        List<ObjectNode> pagos = (List<ObjectNode>) filas;
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
        pagos.sort((a, b) -> {
            try {
                return f.parse(b.path("fechaEmision").asText()).compareTo(f.parse(a.path("fechaEmision").asText()));
            } catch (Exception e) {
                return 0;
            }
        });
        ArrayNode out = JSON.createArrayNode();
        for (ObjectNode p : pagos) {
            p.put("pdfBase64", p.path("estado").asText().equals("ACT") ? boleta(p) : "");
            p.remove("ficha");
            out.add(p);
        }
        return ok(out);
    }

    static Object cobros(ClinicServer.Req r) {
        Object filas = filas(r, "cobros");
        if (!(filas instanceof List)) {
            return filas;
        }
        ArrayNode out = JSON.createArrayNode();
        for (Object o : (List<?>) filas) {
            ObjectNode c = (ObjectNode) o;
            c.remove("ficha");
            if (!c.hasNonNull("linkVideo")) {
                c.putNull("linkVideo");
            }
            out.add(c);
        }
        return ok(out);
    }

    /** The debt: the charges still to pay (overdue or entered) of the ficha in the unit. */
    static Object deuda(ClinicServer.Req r) {
        Object filas = filas(r, "cobros");
        if (!(filas instanceof List)) {
            return filas;
        }
        long saldo = 0;
        for (Object o : (List<?>) filas) {
            String estado = ((ObjectNode) o).path("estado").asText();
            if (estado.equalsIgnoreCase("Vencido") || estado.equalsIgnoreCase("Ingresado")) {
                saldo += ((ObjectNode) o).path("monto").asLong();
            }
        }
        return ok(JSON.createObjectNode().put("saldo", String.valueOf(saldo)));
    }

    /** The base of the patients' web site, to which the app appends rut/token/ficha. */
    static Object urlBase(ClinicServer.Req r) {
        if (cuenta(r) == null) {
            return TOKEN_INVALIDO;
        }
        return ok(JSON.getNodeFactory().textNode("https://pacientes.clinica.example/DentPaciente-web/#/pagoDeuda/"));
    }

    /** A one-page PDF of the receipt, in Base64. */
    static String boleta(ObjectNode p) throws Exception {
        String monto = NumberFormat.getCurrencyInstance(new Locale("es", "CL")).format(p.path("monto").asDouble());
        String[] lineas = {
            "Boleta electrónica N° " + p.path("numeroBoleta").asText(),
            "Fecha de emisión: " + p.path("fechaEmision").asText(),
            "Unidad: " + p.path("unidad").asText(),
            "Forma de pago: " + p.path("formaPago").asText(),
            "Orden: " + p.path("numeroOrden").asText() + "  Autorización: " + p.path("codigoAutorizacion").asText(),
            "Total: " + monto,
        };
        StringBuilder texto = new StringBuilder("BT /F1 14 Tf 60 780 Td 20 TL\n");
        for (String l : lineas) {
            texto.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        }
        texto.append("ET");
        byte[] contenido = texto.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objetos = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + contenido.length + " >>\nstream\n" + new String(contenido, StandardCharsets.ISO_8859_1) + "\nendstream",
        };
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        int[] offsets = new int[objetos.length];
        for (int i = 0; i < objetos.length; i++) {
            offsets[i] = pdf.size();
            pdf.write(((i + 1) + " 0 obj\n" + objetos[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int xref = pdf.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objetos.length + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) {
            tail.append(String.format("%010d 00000 n \n", o));
        }
        tail.append("trailer\n<< /Size ").append(objetos.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        pdf.write(tail.toString().getBytes(StandardCharsets.ISO_8859_1));
        return Base64.getEncoder().encodeToString(pdf.toByteArray());
    }
}
