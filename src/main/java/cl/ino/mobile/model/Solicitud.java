/*
 * Holds one request, with its date and answer as plain strings, filled by build from a JSON
 * object. No field is parsed or checked, so fecha keeps the text exactly as it came.
 */
package cl.ino.mobile.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A teleorthodontics request and its answer.
 */
public class Solicitud {

	private String id;
	private String descripcion;
	private String fecha;
	private String respuesta;

	/**
	 * getString throws on a missing key. A JSON null answer becomes the text "null".
	 */
	public static Solicitud build(JSONObject obj) throws JSONException {
		// Every key is required: a missing one throws JSONException before the object is returned,
		// so no partly filled Solicitud is handed out.
		Solicitud solicitud = new Solicitud();
		solicitud.setId(obj.getString("id"));
		solicitud.setDescripcion(obj.getString("descripcion"));
		solicitud.setFecha(obj.getString("fecha"));
		solicitud.setRespuesta(obj.getString("respuesta"));
		return solicitud;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getRespuesta() {
		return respuesta;
	}

	public void setRespuesta(String respuesta) {
		this.respuesta = respuesta;
	}
}
