/*
 * Holds a tutor's identity, the patients the tutor acts for, and which of them is chosen, as a
 * Jackson-mapped bean. The class-level annotation makes Jackson skip unknown JSON keys, so extra
 * stored or server fields don't break reading. The class is also Serializable, and Java
 * serialization of it then requires the Paciente elements of tutelados to be serializable too.
 */
package cl.ino.mobile.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Tutor account (tipoUsuario "Tutor"): not a patient itself, it acts for its tutelados. Stored
 * with Jackson under the "usuario" preference like Paciente.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TutorPaciente implements Serializable {

    private String rut;
    private String nombres;
    private String apellidoPaterno;
    /**
     * Has no default, so it stays null when the JSON has no tutelados key, unlike the list below.
     */
    private List<Paciente> tutelados;
    /**
     * Starts empty, so a tutor read without this key still returns a list.
     */
    private List<String> fichasPacientesSeleccionables = new ArrayList<>();
    private String pacienteSeleccionado;

    public String getRut() { return rut; }

    public void setRut(String rut) { this.rut = rut; }

    public String getNombres() { return nombres; }

    public void setNombres(String nombres) { this.nombres = nombres; }

    public String getApellidoPaterno() { return apellidoPaterno; }

    public void setApellidoPaterno(String apellidoPaterno) { this.apellidoPaterno = apellidoPaterno; }

    public List<Paciente> getTutelados() { return tutelados; }

    public void setTutelados(List<Paciente> tutelados) { this.tutelados = tutelados; }

    public List<String> getFichasPacientesSeleccionables() { return fichasPacientesSeleccionables; }

    public void setFichasPacientesSeleccionables(List<String> fichasPacientesSeleccionables) { this.fichasPacientesSeleccionables = fichasPacientesSeleccionables; }

    public String getPacienteSeleccionado() { return pacienteSeleccionado; }

    public void setPacienteSeleccionado(String pacienteSeleccionado) { this.pacienteSeleccionado = pacienteSeleccionado; }
}
