/*
 * Pairs a Logro with the date it was obtained. build hands the same flat JSON object to
 * Logro.build and reads the date from its "fechaObtencion" key.
 */
package cl.ino.mobile.model;

import org.json.JSONObject;

public class MiLogro {

	private Logro logro;
	private String fechaLogro;

	public Logro getLogro() {
		return logro;
	}

	public void setLogro(Logro logro) {
		this.logro = logro;
	}

	public String getFechaLogro() {
		return fechaLogro;
	}

	public void setFechaLogro(String fechaLogro) {
		this.fechaLogro = fechaLogro;
	}

	public static MiLogro build(JSONObject obj) {
		MiLogro miLogro = new MiLogro();
		miLogro.setLogro(Logro.build(obj));
		miLogro.setFechaLogro(obj.optString("fechaObtencion"));
		return miLogro;
	}
}
