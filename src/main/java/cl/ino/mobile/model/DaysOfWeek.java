/*
 * Holds one selectable day: its date and display text as strings, plus two flags saying whether it
 * is available and whether it is selected. The only constructor takes all four values at once, and
 * each can be changed later through its setter.
 */
package cl.ino.mobile.model;

public class DaysOfWeek {

    private String fecha;
    private String texto;
    private boolean disponible;
    private boolean seleccionado;



    /**
     * Stores the values as given; fecha and texto are not checked or parsed.
     */
    public DaysOfWeek(String fecha, String texto, boolean disponible, boolean seleccionado) {
        this.fecha = fecha;
        this.texto = texto;
        this.disponible = disponible;
        this.seleccionado = seleccionado;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getTexto() {
        return texto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }

    public boolean isDisponible() {
        return disponible;
    }

    public void setDisponible(boolean disponible) {
        this.disponible = disponible;
    }

    public boolean isSeleccionado() {
        return seleccionado;
    }

    public void setSeleccionado(boolean seleccionado) {
        this.seleccionado = seleccionado;
    }

}
