/*
 * Holds the same twelve string appointment fields as Cita and adds conversion both ways with JSON.
 * getJsonObject writes each field under its own name, and buildCitaFromPush reads the same key
 * names back. As a result, feeding one's output into the other restores the non-null text fields,
 * except colour, which is reset to "#FFFFFF". Although the class is an ArrayList<String>, the
 * shown code keeps its data in the fields and never in list elements.
 */
package cl.ino.mobile.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

public class Citas extends ArrayList<String> implements Serializable {

    private String codigoAgenda;
    private String codigoPaciente;
    private String descripcion;
    private String doctor;
    private String estado;
    private String fechaCita;
    private String horaCita;
    private String unidad;
    private String notaPromedio;
    private String color;
    private String tipoCita;
    private String confirmada;

    /**
     * Copies every argument straight into the matching field without validation; the list part
     * starts empty.
     */
    public Citas(String codigoAgenda, String codigoPaciente, String descripcion, String doctor, String estado, String fechaCita, String horaCita, String unidad, String notaPromedio, String color, String tipoCita, String confirmada) {
        this.codigoAgenda = codigoAgenda;
        this.codigoPaciente = codigoPaciente;
        this.descripcion = descripcion;
        this.doctor = doctor;
        this.estado = estado;
        this.fechaCita = fechaCita;
        this.horaCita = horaCita;
        this.unidad = unidad;
        this.notaPromedio = notaPromedio;
        this.color = color;
        this.tipoCita = tipoCita;
        this.confirmada = confirmada;
    }

    /**
     * Starts with an empty list and all fields null; buildCitaFromPush uses it before setting
     * every field.
     */
    public Citas() {
    }

    /**
     * Builds a new JSONObject, putting the twelve fields under keys equal to the field names, so
     * buildCitaFromPush can read them back. If any put throws JSONException, the stack trace is
     * printed and the partly filled object is dropped, so callers must be ready for a null result.
     */
    public JSONObject getJsonObject(){
        JSONObject object = new JSONObject();
        try {
            object.put("codigoAgenda",getCodigoAgenda());
            object.put("codigoPaciente",getCodigoPaciente());
            object.put("descripcion",getDescripcion());
            object.put("doctor",getDoctor());
            object.put("estado",getEstado());
            object.put("horaCita",getHoraCita());
            object.put("fechaCita",getFechaCita());
            object.put("unidad",getUnidad());
            object.put("tipoCita",getTipoCita());
            object.put("notaPromedio",getNotaPromedio());
            object.put("color",getColor());
            object.put("confirmada",getConfirmada());
            return object;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Reads every key with optString, so missing keys become "" rather than causing an exception.
     * Unlike Cita.buildCitaFromPush, notaPromedio has no "0" fallback here: {"codigoAgenda":"7"}
     * gives notaPromedio "", and any numeric parse of it must handle the empty string.
     */
    public static Citas buildCitaFromPush(JSONObject obj){
        Citas cita = new Citas();
        cita.setCodigoAgenda(obj.optString("codigoAgenda"));
        cita.setCodigoPaciente(obj.optString("codigoPaciente"));
        cita.setDescripcion(obj.optString("descripcion"));
        cita.setDoctor(obj.optString("doctor"));
        cita.setEstado(obj.optString("estado"));
        cita.setHoraCita(obj.optString("horaCita"));
        cita.setFechaCita(obj.optString("fechaCita"));
        cita.setUnidad(obj.optString("unidad"));
        cita.setTipoCita(obj.optString("tipoCita"));
        cita.setNotaPromedio(obj.optString("notaPromedio"));
        // The colour is fixed to white on every build, so a "color" written by getJsonObject is
        // not carried back in.
        cita.setColor("#FFFFFF");
        cita.setConfirmada(obj.optString("confirmada"));
        return cita;

    }

    public String getConfirmada() {
        return confirmada;
    }

    public String getTipoCita() {
        return this.tipoCita;
    }

    public void setTipoCita(String tipoCita) {
        this.tipoCita = tipoCita;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setConfirmada(String confirmada) {
        this.confirmada = confirmada;
    }

    public String getCodigoAgenda() {
        return codigoAgenda;
    }

    public void setCodigoAgenda(String codigoAgenda) {
        this.codigoAgenda = codigoAgenda;
    }

    public String getCodigoPaciente() {
        return codigoPaciente;
    }

    public void setCodigoPaciente(String codigoPaciente) {
        this.codigoPaciente = codigoPaciente;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getDoctor() {
        return doctor;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getFechaCita() {
        return fechaCita;
    }

    public void setFechaCita(String fechaCita) {
        this.fechaCita = fechaCita;
    }

    public String getHoraCita() {
        return horaCita;
    }

    public void setHoraCita(String horaCita) {
        this.horaCita = horaCita;
    }

    public String getUnidad() {
        return unidad;
    }

    public void setUnidad(String unidad) {
        this.unidad = unidad;
    }

    public String getNotaPromedio() {
        return notaPromedio;
    }

    public void setNotaPromedio(String notaPromedio) {
        this.notaPromedio = notaPromedio;
    }



    @Override
    public Stream<String> stream() {
        return null;
    }
}
