package com.melsavo.app.modelos;

/**
 * Help entry: a question and its answer, shown by AyudaAdapter.
 */
public class PreguntaRespuesta {

    /**
     * Both stay null until their setters run; no constructor fills them.
     */
    private String pregunta;
    private String respuesta;

    public String getPregunta() {
        return pregunta;
    }

    public String getRespuesta() {
        return respuesta;
    }

    public void setPregunta(String pregunta) {
        this.pregunta = pregunta;
    }

    public void setRespuesta(String respuesta) {
        this.respuesta = respuesta;
    }
}
