/*
 * Holds an id and a display name read from a JSON object. The constructor takes the "id" and
 * "nombre" keys directly, while build prefers "codigo" and "descripcion". Ubicacion extends it,
 * and Producto uses it for its company.
 */
package cl.ino.mobile.model;

import org.json.JSONObject;

public class IdNameModel {

	private String id;
	private String nombre;

	public IdNameModel(){}

	public IdNameModel(JSONObject obj) {
		setId(obj.optString("id"));
		setNombre(obj.optString("nombre"));
	}

	/**
	 *  realiza un build para el objeto, ocupa los campos "codigo" y "descripcion"
	 */
	public static IdNameModel build(JSONObject obj) {
		IdNameModel model = new IdNameModel();
		// optString gives "" for a missing key, so an absent or empty "codigo" falls through to
		// "id". If both are empty the id stays null, whereas the constructor would store "".
		if(!obj.optString("codigo").equalsIgnoreCase("")) {
			model.setId(obj.optString("codigo"));
		} else if(!obj.optString("id").equalsIgnoreCase("")) {
			model.setId(obj.optString("id"));
		}
		
		if(!obj.optString("descripcion").equalsIgnoreCase("")) {
			model.setNombre(obj.optString("descripcion"));
		} else if(!obj.optString("nombre").equalsIgnoreCase("")) {
			model.setNombre(obj.optString("nombre"));
		}
		return model;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
}
