/*
 * A bean with city id, commune id and street, read and written by Jackson through its getters and
 * setters; unknown JSON keys are skipped.
 */
package cl.ino.mobile.model;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Address of a patient, Jackson-mapped from the server's "direccion" object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Direccion implements Serializable {

    /**
     * The ids are Long wrappers, so an id missing from the JSON stays null instead of becoming 0.
     */
    private Long idCiudad;
    private Long idComuna;
    private String calle;

    public Long getIdCiudad() { return idCiudad; }

    public void setIdCiudad(Long idCiudad) { this.idCiudad = idCiudad; }

    public Long getIdComuna() { return idComuna; }

    public void setIdComuna(Long idComuna) { this.idComuna = idComuna; }

    public String getCalle() { return calle; }

    public void setCalle(String calle) { this.calle = calle; }
}
