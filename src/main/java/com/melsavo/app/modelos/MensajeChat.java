/*
 * Holds one chat message plus a snapshot of the sending user's profile data, as plain fields with
 * getters and setters. A few getters reshape what they return. getUserId cuts the stored id at
 * "@", and getContent, getUserName and getUserEdad replace null with a fallback string. The other
 * getters return the stored value, null included. toString prints the raw fields, so it can show
 * values those getters would change.
 */
package com.melsavo.app.modelos;

import com.melsavo.app.utiles.Utiles;

public class MensajeChat {
    private String id;
    private String userId;
    private long tiempo;
    /**
     * Backs two accessor pairs, getConfirmAt/setConfirmAt and getSconfirm/setSconfirm. Writing
     * through either pair changes what both read.
     */
    private String sconfirm;
    private String stiempo;
    private String content;
    /**
     * This flag is separate from userConectado. The two are set independently, and neither updates
     * the other.
     */
    private boolean conectado = false;
    private String userAvatar;
    private String userName;
    private String userLocalidad;
    private String userEdad;
    private String userTime;
    private boolean userConectado;
    /**
     * The numeric ids and the userPais and userProvincia names are set separately, and nothing
     * keeps them consistent.
     */
    private int userIdPais;
    private int userIdProvincia;
    private String userPais;
    private String userProvincia;
    /**
     * A count kept as a String, so it is stored and returned unparsed.
     */
    private String numMessages;
    private boolean pending; // Creación de un nuevo mensaje en local

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * When Utiles.split on "@" yields more than one piece, only the first piece is returned. For
     * example, if "42@host" splits into "42" and "host", the result is "42". The field itself is
     * never changed.
     */
    public String getUserId() {

        String[] tmp = Utiles.split(userId, "@");

        if (tmp.length > 1) {
            return tmp[0].toString();
        }

        // When there is no second piece, the stored value is returned whole.
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getTiempo() {
        return tiempo;
    }

    public void setTiempo(long tiempo) {
        this.tiempo = tiempo;
    }

    /**
     * Null becomes an empty string, so callers can use the text without a null check. An empty
     * stored value is returned as is.
     */
    public String getContent() {
        return content == null ? "" : content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isConectado() {
        return conectado;
    }

    public void setConectado(boolean conectado) {
        this.conectado = conectado;
    }

    public String getConfirmAt() {
        return sconfirm;
    }

    public void setConfirmAt(String sconfirm) {
        this.sconfirm = sconfirm;
    }

    public String getSconfirm() {
        return sconfirm;
    }

    public void setSconfirm(String sconfirm) {
        this.sconfirm = sconfirm;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    /**
     * A null name reads as "-", unlike the empty-string fallback used by getContent and
     * getUserEdad.
     */
    public String getUserName() {
        return userName == null ? "-" : userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserLocalidad() {
        return userLocalidad;
    }

    public void setUserLocalidad(String userLocalidad) {
        this.userLocalidad = userLocalidad;
    }

    public String getUserTime() {
        return userTime;
    }

    public void setUserTime(String userTime) {
        this.userTime = userTime;
    }

    public boolean isUserConectado() {
        return userConectado;
    }

    public void setUserConectado(boolean userConectado) {
        this.userConectado = userConectado;
    }

    public int getUserIdPais() {
        return userIdPais;
    }

    public void setUserIdPais(int userIdPais) {
        this.userIdPais = userIdPais;
    }

    public int getUserIdProvincia() {
        return userIdProvincia;
    }

    public void setUserIdProvincia(int userIdProvincia) {
        this.userIdProvincia = userIdProvincia;
    }

    public String getUserPais() {
        return userPais;
    }

    public void setUserPais(String userPais) {
        this.userPais = userPais;
    }

    public String getUserProvincia() {
        return userProvincia;
    }

    public void setUserProvincia(String userProvincia) {
        this.userProvincia = userProvincia;
    }

    public String getUserEdad() {
        return userEdad == null ? "" : userEdad;
    }

    public void setUserEdad(String userEdad) {
        this.userEdad = userEdad;
    }

    public void setNumMessages(String numMessages) {
        this.numMessages = numMessages;
    }

    public String getNumMessages() {
        return numMessages;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Uses the raw fields, so userId keeps its full form here. A null content or userName prints
     * as null, not as the getter fallbacks.
     */
    @Override
    public String toString() {
        return "MensajeChat{" +
                "id='" + id + '\'' +
                ", userId='" + userId + '\'' +
                ", tiempo=" + tiempo +
                ", sconfirm='" + sconfirm + '\'' +
                ", stiempo='" + stiempo + '\'' +
                ", content='" + content + '\'' +
                ", conectado=" + conectado +
                ", userAvatar='" + userAvatar + '\'' +
                ", userName='" + userName + '\'' +
                ", userLocalidad='" + userLocalidad + '\'' +
                ", userEdad='" + userEdad + '\'' +
                ", userTime='" + userTime + '\'' +
                ", userConectado=" + userConectado +
                ", userIdPais=" + userIdPais +
                ", userIdProvincia=" + userIdProvincia +
                ", userPais='" + userPais + '\'' +
                ", userProvincia='" + userProvincia + '\'' +
                ", numMessages='" + numMessages + '\'' +
                ", pending=" + pending +
                '}';
    }
}
