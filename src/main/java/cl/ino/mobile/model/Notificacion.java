package cl.ino.mobile.model;

/**
 * One notification of the list. leida is the server's text ("SI" when read).
 */
public class Notificacion {

    private String mensaje;
    private String fecha;
    private String leida;
    private String id;

    public Notificacion(String mensaje, String fecha, String leida, String id) {
        this.mensaje = mensaje;
        this.fecha = fecha;
        this.leida = leida;
        this.id = id;
    }

    public String getMensaje() {
        return mensaje;
    }

    public String getFecha() {
        return fecha;
    }

    public String getLeida() {
        return leida;
    }

    public String getId() {
        return id;
    }
}
