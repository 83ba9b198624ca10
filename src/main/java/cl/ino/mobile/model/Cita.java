/*
 * Holds one appointment as twelve string fields, filled either all at once by the full constructor
 * or from a JSON payload by buildCitaFromPush, which starts from the empty constructor and runs
 * the setters. Every value, including date, time and average score, is kept as text, so any caller
 * that needs a number or a date parses it itself. Because every field is a String, instances can
 * be written and read back whole with Java serialization.
 */
package cl.ino.mobile.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Cita implements Serializable {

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
     * Stores each argument in the field of the same name, in the same order as the field list,
     * with no checks, so null or empty values are kept as given.
     */
    public Cita(String codigoAgenda, String codigoPaciente, String descripcion, String doctor, String estado, String fechaCita, String horaCita, String unidad, String notaPromedio, String color, String tipoCita, String confirmada) {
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
     * Leaves every field null until setters run; buildCitaFromPush relies on this and then sets
     * all twelve fields.
     */
    public Cita() {
    }

    /**
     * Reads each key with optString, which gives an empty string for a missing key instead of
     * throwing, so a partial payload still builds a Cita. For example {"codigoAgenda":"12"} yields
     * codigoAgenda "12", notaPromedio "0" and "" for the other read fields. obj itself must not be
     * null.
     */
    public static Cita buildCitaFromPush(JSONObject obj) {
        Cita citas = new Cita();
        citas.setCodigoAgenda(obj.optString("codigoAgenda"));
        citas.setCodigoPaciente(obj.optString("codigoPaciente"));
        citas.getCodigoPaciente();
        citas.setDescripcion(obj.optString("descripcion"));
        citas.setDoctor(obj.optString("doctor"));
        citas.setEstado(obj.optString("estado"));
        citas.setHoraCita(obj.optString("horaCita"));
        citas.setFechaCita(obj.optString("fechaCita"));
        citas.setUnidad(obj.optString("unidad"));
        citas.setTipoCita(obj.optString("tipoCita"));
        // Unlike the other keys, a missing average score falls back to "0" rather than "", so
        // later code that parses it as a number gets zero.
        citas.setNotaPromedio(obj.optString("notaPromedio", "0"));
        // The colour is never taken from the payload: it is always white here, whatever obj
        // contains.
        citas.setColor("#FFFFFF");
        citas.setConfirmada(obj.optString("confirmada"));
        return citas;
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
}
