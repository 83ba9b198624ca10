/*
 * A product read from JSON, with an id, name, photo, two amounts (montoClp and montoInoCoins) and
 * a nested company. build and the JSON constructor read the same keys. Missing ints become 0 and
 * missing strings become "".
 */
package cl.ino.mobile.model;

import org.json.JSONObject;

public class Producto {

	private int id;
	private int montoClp;
	private int montoInoCoins;
	private String foto;
	private String nombre;
	private IdNameModel empresa;


	public static Producto build(JSONObject obj) {
		Producto p = new Producto();
		p.setId(obj.optInt("id"));
		p.setNombre(obj.optString("nombre"));
		// The company goes through IdNameModel.build, so its id and name may come from "codigo"
		// and "descripcion" rather than "id" and "nombre".
		p.setEmpresa(IdNameModel.build(obj.optJSONObject("empresa")));
		p.setFoto(obj.optString("foto"));
		// The JSON keys are spelled "montoCLP" and "montoINOCOINS", which differs from the field
		// names in case.
		p.setMontoClp(obj.optInt("montoCLP"));
		p.setMontoInoCoins(obj.optInt("montoINOCOINS"));
		return p;
	}

	public Producto() {
	}

	public Producto(JSONObject obj) {
		setId(obj.optInt("id"));
		setNombre(obj.optString("nombre"));
		setEmpresa(IdNameModel.build(obj.optJSONObject("empresa")));
		setFoto(obj.optString("foto"));
		setMontoClp(obj.optInt("montoCLP"));
		setMontoInoCoins(obj.optInt("montoINOCOINS"));

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMontoClp() {
		return montoClp;
	}

	public void setMontoClp(int montoClp) {
		this.montoClp = montoClp;
	}

	public int getMontoInoCoins() {
		return montoInoCoins;
	}

	public void setMontoInoCoins(int montoInoCoins) {
		this.montoInoCoins = montoInoCoins;
	}

	public String getFoto() {
		return foto;
	}

	public void setFoto(String foto) {
		this.foto = foto;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public IdNameModel getEmpresa() {
		return empresa;
	}

	public void setEmpresa(IdNameModel empresa) {
		this.empresa = empresa;
	}
}
