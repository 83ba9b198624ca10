/*
 * Holds one aligner record built from a JSON object by build, with plain getters and setters over
 * its fields.
 */
package cl.ino.mobile.model;

import org.json.JSONObject;

public class Alineador {

    private String letra;
    /**
     * Boolean wrappers stay null on a new instance until set; build always fills them with true or
     * false.
     */
    private Boolean sup;

    private Boolean inf;

    private String fechaInstalacionReal;

    private String fechaInstalacion;

    /**
     * Starts at 0; build also yields 0 when the key is missing or not numeric.
     */
    private int idSecuenciaM3d = 0;



    public String getFechaInstalacionReal() {
        return fechaInstalacionReal;
    }

    public void setFechaInstalacionReal(String fechaInstalacionReal) {
        this.fechaInstalacionReal = fechaInstalacionReal;
    }

    public String getFechaInstalacion() {
        return fechaInstalacion;
    }

    public void setFechaInstalacion(String fechaInstalacion) {
        this.fechaInstalacion = fechaInstalacion;
    }

    public String getLetra() {
        return letra;
    }

    public void setLetra(String letra) {
        this.letra = letra;
    }

    public int getIdSecuenciaM3d() {
        return idSecuenciaM3d;
    }

    public void setIdSecuenciaM3d(int idSecuenciaM3d) {
        this.idSecuenciaM3d = idSecuenciaM3d;
    }

    public Boolean getSup() {
        return sup;
    }

    public void setSup(Boolean sup) {
        this.sup = sup;
    }

    public Boolean getInf() {
        return inf;
    }

    public void setInf(Boolean inf) {
        this.inf = inf;
    }

    public static Alineador build(final JSONObject jsonObject) {
        final Alineador alineador = new Alineador();
        // Every read uses an opt* method, so no key is required: a missing string key gives "", a
        // missing number 0 and a missing boolean false.
        alineador.setFechaInstalacion(jsonObject.optString("fechaInstalacion"));
        alineador.setFechaInstalacionReal(jsonObject.optString("fechaInstalacionReal"));
        alineador.setIdSecuenciaM3d(jsonObject.optInt("idSecuenciaM3d"));
        alineador.setInf(jsonObject.optBoolean("inf"));
        alineador.setSup(jsonObject.optBoolean("sup"));
        alineador.setLetra(jsonObject.optString("letra"));
        return alineador;
    }
}
