package cl.ino.mobile.model;

import java.io.Serializable;

/**
 * A question and its answer (FAQ and tips). Travels in a Bundle.
 */
public class Pregunta implements Serializable {

    private int id;
    private String pregunta;
    private String respuesta;

    public Pregunta(int id, String pregunta, String respuesta) {
        this.id = id;
        this.pregunta = pregunta;
        this.respuesta = respuesta;
    }

    public String getPregunta() {
        return pregunta;
    }

    public String getRespuesta() {
        return respuesta;
    }
}
