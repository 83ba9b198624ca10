package cl.ino.mobile.model;

/**
 * One row of the profile picker: a person's name and photo URL.
 */
public class Perfil {

    private String nombre;
    private String urlFoto;

    public Perfil(String nombre, String urlFoto) {
        this.nombre = nombre;
        this.urlFoto = urlFoto;
    }

    public String getNombre() {
        return nombre;
    }
}
