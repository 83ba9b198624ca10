package cl.ino.mobile.model;

import org.json.JSONObject;

/**
 * Redemption record that pairs a product with its amounts and date.
 */
public class Canje {
    
    private ProductoDetalle producto;
    
    private String fechaCanje;

    private int montoCLPCanje;
    private int montoInoCoins;

    
    public static Canje build(final JSONObject jsonObject) {
        Canje canje = new Canje();
        // optJSONObject gives ProductoDetalle.build null when "producto" is absent.
        canje.setProducto(ProductoDetalle.build(jsonObject.optJSONObject("producto")));
        canje.setFechaCanje(jsonObject.optString("fechaCanje"));
        // JSON keys differ from field names: "montoCLP" fills montoCLPCanje and "montoINOCOINS"
        // fills montoInoCoins. A missing amount becomes 0.
        canje.setMontoCLPCanje(jsonObject.optInt("montoCLP"));
        canje.setMontoInoCoins(jsonObject.optInt("montoINOCOINS"));
        return canje;
    }

    
    /**
     * @return the producto
     */
    public ProductoDetalle getProducto() {
        return producto;
    }

    
    /**
     * @param producto the producto to set
     */
    public void setProducto(ProductoDetalle producto) {
        this.producto = producto;
    }

    /**
     * @return the montoCLPCanje
     */
    public int getMontoCLPCanje() {
        return montoCLPCanje;
    }
    
    /**
     * @param montoCLPCanje the montoCLPCanje to set
     */
    public void setMontoCLPCanje(int montoCLPCanje) {
        this.montoCLPCanje = montoCLPCanje;
    }

    
    /**
     * @return the montoInoCoins
     */
    public int getMontoInoCoins() {
        return montoInoCoins;
    }

    
    /**
     * @param montoInoCoins the montoInoCoins to set
     */
    public void setMontoInoCoins(int montoInoCoins) {
        this.montoInoCoins = montoInoCoins;
    }
    
    /**
     * @return the fechaCanje
     */
    public String getFechaCanje() {
        return fechaCanje;
    }

    
    /**
     * @param fechaCanje the fechaCanje to set
     */
    public void setFechaCanje(String fechaCanje) {
        this.fechaCanje = fechaCanje;
    }
    
}
