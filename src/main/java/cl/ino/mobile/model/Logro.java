/*
 * Turns a JSON object into an achievement through build and keeps its name, description and photo
 * behind getters and setters.
 */
package cl.ino.mobile.model;

import org.json.JSONObject;

/**
 * An achievement of the coins game.
 */
public class Logro {

	private String nombre;
	private String descripcion;
	private String foto;

	/**
	 * Missing keys give "".
	 */
	public static Logro build(JSONObject obj) {
		Logro logro = new Logro();
		// optString turns values that are not strings into text, so a number 5 under "nombre"
		// becomes "5".
		logro.setNombre(obj.optString("nombre"));
		logro.setDescripcion(obj.optString("descripcion"));
		logro.setFoto(obj.optString("foto"));
		return logro;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getFoto() {
		return foto;
	}

	public void setFoto(String foto) {
		this.foto = foto;
	}
}
