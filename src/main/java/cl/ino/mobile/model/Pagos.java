/*
 * Plain holder for one payment or receipt record, filled only through its constructors and
 * setters; it parses no JSON itself. The short constructor covers status, issue date, amount,
 * receipt number and unit, while the long one sets every field.
 */
package cl.ino.mobile.model;

public class Pagos {
    private String estado;
    private String fechaEmision;
    /**
     * A boxed Double, so the amount can be null; unboxing a null into a double throws
     * NullPointerException.
     */
    private Double monto;
    private String numeroBoleta;
    private String unidad;
    private String codigoAutorizacion;
    private String codigoUnidad;
    private String color;
    private String formaPago;
    private String numeroOrden;
    /**
     * Kept as the Base64 text it was given; nothing in this class decodes it.
     */
    private String pdfBase64;

    /**
     * Leaves codigoAutorizacion, codigoUnidad, color, formaPago, numeroOrden and pdfBase64 null
     * until their setters are called.
     */
    public Pagos(String estado, String fechaEmision, Double monto, String numeroBoleta, String unidad) {
        this.estado = estado;
        this.fechaEmision = fechaEmision;
        this.monto = monto;
        this.numeroBoleta = numeroBoleta;
        this.unidad = unidad;
    }

    /**
     * Parameters are ordered differently from the short constructor: estado and fechaEmision come
     * fourth and fifth here. Because many adjacent parameters are Strings, swapped arguments still
     * compile without error.
     */
    public Pagos(String codigoAutorizacion, String codigoUnidad, String color, String estado, String fechaEmision, String formaPago, Double monto, String numeroBoleta, String numeroOrden, String unidad, String pdfBase64) {
        this.codigoAutorizacion = codigoAutorizacion;
        this.codigoUnidad = codigoUnidad;
        this.color = color;
        this.estado = estado;
        this.fechaEmision = fechaEmision;
        this.formaPago = formaPago;
        this.monto = monto;
        this.numeroBoleta = numeroBoleta;
        this.numeroOrden = numeroOrden;
        this.unidad = unidad;
        this.pdfBase64 = pdfBase64;
    }

    public String getPdfBase64() { return pdfBase64; }

    public void setPdfBase64(String pdfBase64) { this.pdfBase64 = pdfBase64; }

    public String getEstado() { return estado; }

    public void setEstado(String estado) { this.estado = estado; }

    public String getFechaEmision() { return fechaEmision; }

    public void setFechaEmision(String fechaEmision) { this.fechaEmision = fechaEmision; }

    public Double getMonto() { return monto; }

    public void setMonto(Double monto) { this.monto = monto; }

    public String getNumeroBoleta() { return numeroBoleta; }

    public void setNumeroBoleta(String numeroBoleta) { this.numeroBoleta = numeroBoleta; }

    public String getUnidad() { return unidad; }

    public void setUnidad(String unidad) { this.unidad = unidad; }

    public String getCodigoAutorizacion() { return codigoAutorizacion; }

    public void setCodigoAutorizacion(String codigoAutorizacion) { this.codigoAutorizacion = codigoAutorizacion; }

    public String getCodigoUnidad() { return codigoUnidad; }

    public void setCodigoUnidad(String codigoUnidad) { this.codigoUnidad = codigoUnidad; }

    public String getColor() { return color; }

    public void setColor(String color) { this.color = color; }

    public String getFormaPago() { return formaPago; }

    public void setFormaPago(String formaPago) { this.formaPago = formaPago; }

    public String getNumeroOrden() { return numeroOrden; }

    public void setNumeroOrden(String numeroOrden) { this.numeroOrden = numeroOrden; }
}
