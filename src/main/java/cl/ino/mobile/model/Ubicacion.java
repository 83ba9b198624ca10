/*
 * A location that adds a color and two map URLs to the id and name inherited from IdNameModel.
 */
package cl.ino.mobile.model;

import org.json.JSONObject;

public class Ubicacion extends IdNameModel {

    private String urlMapaDetalle;
    private String urlMapaGeneral;
    private String color;

    /**
     * The superclass constructor reads only "id" and "nombre", not the "codigo"/"descripcion" keys
     * preferred by IdNameModel.build.
     */
    public Ubicacion(JSONObject obj) {
        super(obj);
    }

    /**
     * The constructor alone leaves color and both URLs null. build fills them in, using "" for any
     * key that is missing.
     */
    public static Ubicacion build(JSONObject obj) {
        Ubicacion nueva = new Ubicacion(obj);
        nueva.setColor(obj.optString("color"));
        nueva.setUrlMapaDetalle(obj.optString("urlMapaDetalle"));
        nueva.setUrlMapaGeneral(obj.optString("urlMapaGeneral"));
        return nueva;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getUrlMapaDetalle() {
        return urlMapaDetalle;
    }

    public void setUrlMapaDetalle(String urlMapaDetalle) {
        this.urlMapaDetalle = urlMapaDetalle;
    }

    public String getUrlMapaGeneral() {
        return urlMapaGeneral;
    }

    public void setUrlMapaGeneral(String urlMapaGeneral) {
        this.urlMapaGeneral = urlMapaGeneral;
    }
}
