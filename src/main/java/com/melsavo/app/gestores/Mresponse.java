package com.melsavo.app.gestores;

import java.util.HashMap;
import java.util.Map;

/**
 * A request's outcome as delivered to MDelegate.result: the error flag, code and message, the
 * operation (Keys.X), result {"result": body} on success, service (raw body of a GENERIC_URL
 * reply) with its identificador, and the caller's complemento.
 */
public class Mresponse {

    /**
     * A fresh response reports success with errorCode 0 until setError runs.
     */
    private boolean error;
    private int errorCode;
    /**
     * The string fields start as "", so readers get null only if a setter passes it.
     */
    private String errorMessage = "";
    private String operation = "";
    private String complemento = "";
    /**
     * Starts as an empty map; on success it holds the body under "result".
     */
    private Map<String, Object> result = new HashMap<>();
    /**
     * Unlike the other strings, service stays null unless set.
     */
    private String service;
    /**
     * 0 until set.
     */
    private int identificador;

    public boolean hasError() {
        return error;
    }

    // Kotlin reads the flag both as "error" and as "isError".
    public boolean getError() {
        return error;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public Map<String, Object> getResult() {
        return result;
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public int getIdentificador() {
        return identificador;
    }

    public void setIdentificador(int identificador) {
        this.identificador = identificador;
    }
}
