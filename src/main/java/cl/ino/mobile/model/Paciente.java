/*
 * A Jackson bean for a patient. Each field has a getter and setter of the same name, so JSON
 * property names match the field names, and keys without a field are skipped. direccion nests a
 * Direccion, and tutelados nests further Paciente objects, so a tutor's record carries its
 * dependents' full records inside it.
 */
package cl.ino.mobile.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Patient as the server sends it under "usuario" (login) and as it is stored, with Jackson, under
 * the "usuario" preference. fichasPacientesSeleccionables and pacienteSeleccionado are filled by
 * the app (login and profile selection) and travel in the stored JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Paciente implements Serializable {

    /**
     * The dates, age and appointment number are kept as the strings received; nothing here parses
     * or checks them.
     */
    private String rut;
    private String ficha;
    private String nombres;
    private String apellidoPaterno;
    private String apellidoMaterno;
    private String genero;
    private String fechaNacimiento;
    private String edad;
    private String fechaIngreso;
    private String fechaProximaCita;
    private String numeroUltimaCita;
    private String urlFoto;
    private String codigoArea;
    private String telefono;
    private String email;
    /**
     * Null when the JSON has no "direccion" key, since the field has no default.
     */
    private Direccion direccion;
    /**
     * No default either, so a patient without dependents may have null here rather than an empty
     * list.
     */
    private List<Paciente> tutelados;
    /**
     * Starts as an empty list, so a new object or JSON without this key still gives a non-null
     * list until a setter call replaces it.
     */
    private List<String> fichasPacientesSeleccionables = new ArrayList<>();
    private String pacienteSeleccionado;

    public String getRut() { return rut; }

    public void setRut(String rut) { this.rut = rut; }

    public String getFicha() { return ficha; }

    public void setFicha(String ficha) { this.ficha = ficha; }

    public String getNombres() { return nombres; }

    public void setNombres(String nombres) { this.nombres = nombres; }

    public String getApellidoPaterno() { return apellidoPaterno; }

    public void setApellidoPaterno(String apellidoPaterno) { this.apellidoPaterno = apellidoPaterno; }

    public String getApellidoMaterno() { return apellidoMaterno; }

    public void setApellidoMaterno(String apellidoMaterno) { this.apellidoMaterno = apellidoMaterno; }

    public String getGenero() { return genero; }

    public void setGenero(String genero) { this.genero = genero; }

    public String getFechaNacimiento() { return fechaNacimiento; }

    public void setFechaNacimiento(String fechaNacimiento) { this.fechaNacimiento = fechaNacimiento; }

    public String getEdad() { return edad; }

    public void setEdad(String edad) { this.edad = edad; }

    public String getFechaIngreso() { return fechaIngreso; }

    public void setFechaIngreso(String fechaIngreso) { this.fechaIngreso = fechaIngreso; }

    public String getFechaProximaCita() { return fechaProximaCita; }

    public void setFechaProximaCita(String fechaProximaCita) { this.fechaProximaCita = fechaProximaCita; }

    public String getNumeroUltimaCita() { return numeroUltimaCita; }

    public void setNumeroUltimaCita(String numeroUltimaCita) { this.numeroUltimaCita = numeroUltimaCita; }

    public String getUrlFoto() { return urlFoto; }

    public void setUrlFoto(String urlFoto) { this.urlFoto = urlFoto; }

    public String getCodigoArea() { return codigoArea; }

    public void setCodigoArea(String codigoArea) { this.codigoArea = codigoArea; }

    public String getTelefono() { return telefono; }

    public void setTelefono(String telefono) { this.telefono = telefono; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public Direccion getDireccion() { return direccion; }

    public void setDireccion(Direccion direccion) { this.direccion = direccion; }

    public List<Paciente> getTutelados() { return tutelados; }

    public void setTutelados(List<Paciente> tutelados) { this.tutelados = tutelados; }

    /**
     * Returns the stored list itself, so adding to the result changes this patient's data
     * directly.
     */
    public List<String> getFichasPacientesSeleccionables() { return fichasPacientesSeleccionables; }

    /**
     * Stores the caller's list itself, so later changes to that list show through this object.
     */
    public void setFichasPacientesSeleccionables(List<String> fichasPacientesSeleccionables) { this.fichasPacientesSeleccionables = fichasPacientesSeleccionables; }

    public String getPacienteSeleccionado() { return pacienteSeleccionado; }

    public void setPacienteSeleccionado(String pacienteSeleccionado) { this.pacienteSeleccionado = pacienteSeleccionado; }
}
