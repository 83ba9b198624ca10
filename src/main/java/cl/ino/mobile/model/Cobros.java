/*
 * Holds one charge's values, all set by the constructor. The class has no setters, so an instance
 * keeps those values for its lifetime.
 */
package cl.ino.mobile.model;

/**
 * One charge of a treatment. linkVideo may be null.
 */
public class Cobros {
    private String codigoTipoPago;
    private String codigoUnidad;
    private String color;
    private String descripcion;
    private String estado;
    private String fecha;
    /**
     * The amount is stored as a double and returned exactly as given, with no rounding or currency
     * formatting here.
     */
    private double monto;
    private String nombreUnidad;
    /**
     * Stored as a double, so a payment number of 3 prints as "3.0" if concatenated directly.
     */
    private double numeroPago;
    private String tipo;
    private String linkVideo;

    public Cobros(String codigoTipoPago, String codigoUnidad, String color, String descripcion, String estado, String fecha, double monto, String nombreUnidad, double numeroPago, String tipo, String linkVideo) {
        this.codigoTipoPago = codigoTipoPago;
        this.codigoUnidad = codigoUnidad;
        this.color = color;
        this.descripcion = descripcion;
        this.estado = estado;
        this.fecha = fecha;
        this.monto = monto;
        this.nombreUnidad = nombreUnidad;
        this.numeroPago = numeroPago;
        this.tipo = tipo;
        this.linkVideo = linkVideo;
    }

    public String getColor() { return color; }

    public String getDescripcion() { return descripcion; }

    public String getEstado() { return estado; }

    public String getFecha() { return fecha; }

    public double getMonto() { return monto; }

    public double getNumeroPago() { return numeroPago; }

    public String getLinkVideo() { return linkVideo; }
}
