/*
 * Builds an appointment category from JSON: a unit id, an appointment code and the image value
 * taken from the "fotoMovil" key.
 */
package cl.ino.mobile.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoriaCita {

    private String idUnidad;

    private String codigoCita;

    private String imagen;

    public static CategoriaCita build(final JSONObject json) {
        final CategoriaCita categoriaCita = new CategoriaCita();
        // getString throws on a missing key, and the exception is only printed, so fields read
        // after the missing one stay null; for example, without "codigoCita" idUnidad is set while
        // codigoCita and imagen stay null.
        try {
            categoriaCita.setIdUnidad(json.getString("idUnidad"));
            categoriaCita.setCodigoCita(json.getString("codigoCita"));
            categoriaCita.setImagen(json.getString("fotoMovil"));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return categoriaCita;
    }

    /**
     * @return the idUnidad
     */
    public String getIdUnidad() {
        return idUnidad;
    }

    /**
     * @param idUnidad
     *            the idUnidad to set
     */
    public void setIdUnidad(String idUnidad) {
        this.idUnidad = idUnidad;
    }

    /**
     * @return the codigoCita
     */
    public String getCodigoCita() {
        return codigoCita;
    }

    /**
     * @param codigoCita
     *            the codigoCita to set
     */
    public void setCodigoCita(String codigoCita) {
        this.codigoCita = codigoCita;
    }

    /**
     * @return the imagen
     */
    public String getImagen() {
        return imagen;
    }

    /**
     * @param imagen
     *            the imagen to set
     */
    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

}
