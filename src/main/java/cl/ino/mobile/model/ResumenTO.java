/*
 * A summary record built from one JSON object by build, which copies each key into the field of
 * the same name. The sequence counters and the day count are ints. All dates are kept as the
 * strings received and are never parsed here.
 */
package cl.ino.mobile.model;

import org.json.JSONObject;

public class ResumenTO {

    /**
     * secuenciaTotal and secuenciaActual are stored as sent. build does not check that the current
     * value stays within the total.
     */
    private int secuenciaTotal;
    private int secuenciaActual;
    private String fechaUltimaCita;
    private String fechaProximaCita;
    private String fechaUltimaInstalacion;
    private String fechaProximaInstalacion;
    /**
     * Taken as sent; nothing here derives it from fechaUltimaInstalacion.
     */
    private int diasUltimaInstalacion;

    /**
     * A String, unlike the int secuenciaActual. optString turns a numeric JSON value into its
     * text, so 3 is stored as "3".
     */
    private String subSecuenciaActual;
    private String fechaCambioSubsecuencia;

    /**
     * The start and end of the installation span, both stored as the raw strings from the JSON.
     */
    private String fechaInstalacionInicial;
    private String fechaInstalacionFinal;

    public String getFechaInstalacionInicial() {
        return fechaInstalacionInicial;
    }

    public void setFechaInstalacionInicial(String fechaInstalacionInicial) {
        this.fechaInstalacionInicial = fechaInstalacionInicial;
    }

    public String getFechaInstalacionFinal() {
        return fechaInstalacionFinal;
    }

    public void setFechaInstalacionFinal(String fechaInstalacionFinal) {
        this.fechaInstalacionFinal = fechaInstalacionFinal;
    }

    public String getSubSecuenciaActual() {
        return subSecuenciaActual;
    }

    public void setSubSecuenciaActual(String subSecuenciaActual) {
        this.subSecuenciaActual = subSecuenciaActual;
    }

    /**
     * Each setter is independent, so the order of these steps does not matter. A missing key
     * leaves 0 or "" rather than null, so a null check never catches a missing date; test for an
     * empty string instead.
     */
    public static ResumenTO build(JSONObject obj) {
        ResumenTO res = new ResumenTO();
        res.setSecuenciaTotal(obj.optInt("secuenciaTotal"));
        res.setSecuenciaActual(obj.optInt("secuenciaActual"));
        res.setFechaUltimaInstalacion(obj.optString("fechaUltimaInstalacion"));
        res.setFechaProximaInstalacion(obj.optString("fechaProximaInstalacion"));
        // optInt also parses numeric strings, so "12" and 12 both give 12. A missing or
        // non-numeric value gives 0.
        res.setDiasUltimaInstalacion(obj.optInt("diasUltimaInstalacion"));
        res.setSubSecuenciaActual(obj.optString("subSecuenciaActual"));
        res.setFechaInstalacionInicial(obj.optString("fechaInstalacionInicial"));
        res.setFechaInstalacionFinal(obj.optString("fechaInstalacionFinal"));
        res.setFechaCambioSubsecuencia(obj.optString("fechaCambioSubsecuencia"));
        res.setFechaProximaCita(obj.optString("fechaProximaCita"));
        res.setFechaUltimaCita(obj.optString("fechaUltimaCita"));
        return res;
    }

    public int getSecuenciaTotal() {
        return secuenciaTotal;
    }

    public void setSecuenciaTotal(int secuenciaTotal) {
        this.secuenciaTotal = secuenciaTotal;
    }

    public int getSecuenciaActual() {
        return secuenciaActual;
    }

    public void setSecuenciaActual(int secuenciaActual) {
        this.secuenciaActual = secuenciaActual;
    }

    public String getFechaUltimaInstalacion() {
        return fechaUltimaInstalacion;
    }

    public void setFechaUltimaInstalacion(String fechaUltimaInstalacion) {
        this.fechaUltimaInstalacion = fechaUltimaInstalacion;
    }

    public String getFechaProximaInstalacion() {
        return fechaProximaInstalacion;
    }

    public void setFechaProximaInstalacion(String fechaProximaInstalacion) {
        this.fechaProximaInstalacion = fechaProximaInstalacion;
    }

    public int getDiasUltimaInstalacion() {
        return diasUltimaInstalacion;
    }

    public void setDiasUltimaInstalacion(int diasUltimaInstalacion) {
        this.diasUltimaInstalacion = diasUltimaInstalacion;
    }

    public String getFechaCambioSubsecuencia() {
        return fechaCambioSubsecuencia;
    }

    public void setFechaCambioSubsecuencia(String fechaCambioSubsecuencia) {
        this.fechaCambioSubsecuencia = fechaCambioSubsecuencia;
    }

    public String getFechaUltimaCita() {
        return fechaUltimaCita;
    }

    public void setFechaUltimaCita(String fechaUltimaCita) {
        this.fechaUltimaCita = fechaUltimaCita;
    }

    public String getFechaProximaCita() {
        return fechaProximaCita;
    }

    public void setFechaProximaCita(String fechaProximaCita) {
        this.fechaProximaCita = fechaProximaCita;
    }
}
