package cl.ino.mobile.model;

import org.json.JSONObject;

/**
 * A catalogue Producto with the detail the product screen and the redemptions show.
 */
public class ProductoDetalle extends Producto {

	private String descripcion;
	private String ubicacion;

	public ProductoDetalle(JSONObject obj) {
		super(obj);
	}

	/**
	 * Reads the Producto keys (so "empresa" must be present) plus "descripcion" and "ubicacion".
	 */
	public static ProductoDetalle build(JSONObject obj) {
		ProductoDetalle p = new ProductoDetalle(obj);
		p.setDescripcion(obj.optString("descripcion"));
		p.setUbicacion(obj.optString("ubicacion"));
		return p;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getUbicacion() {
		return ubicacion;
	}

	public void setUbicacion(String ubicacion) {
		this.ubicacion = ubicacion;
	}
}
