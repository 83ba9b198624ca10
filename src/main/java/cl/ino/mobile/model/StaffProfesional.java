/*
 * Holds one staff member's position, full name, university and two photo URLs. The constructor
 * sets them all at once and setters can change them later. The class parses no JSON, so whoever
 * creates it must supply every value.
 */
package cl.ino.mobile.model;

public class StaffProfesional {
    private String cargo;
    private String nombreCompleto;
    private String url_fotochica;
    private String universidad;
    private String url_foto;

    /**
     * All five parameters are Strings, with url_fotochica before universidad and url_foto after
     * it. Arguments passed in the wrong order compile without error and end up in the wrong
     * fields.
     */
    public StaffProfesional(String cargo, String nombreCompleto, String url_fotochica, String universidad, String url_foto) {
        this.cargo = cargo;
        this.nombreCompleto = nombreCompleto;
        this.url_fotochica = url_fotochica;
        this.universidad = universidad;
        this.url_foto = url_foto;
    }

    public String getCargo() {
        return cargo;
    }

    public void setCargo(String cargo) {
        this.cargo = cargo;
    }

    public String getNombreCompleto() {
        return nombreCompleto;
    }

    public void setNombreCompleto(String nombreCompleto) {
        this.nombreCompleto = nombreCompleto;
    }

    public String getUrl_fotochica() {
        return url_fotochica;
    }

    public void setUrl_fotochica(String url_fotochica) {
        this.url_fotochica = url_fotochica;
    }

    public String getUniversidad() {
        return universidad;
    }

    public void setUniversidad(String universidad) {
        this.universidad = universidad;
    }

    public String getUrl_foto() {
        return url_foto;
    }

    public void setUrl_foto(String url_foto) {
        this.url_foto = url_foto;
    }
}
