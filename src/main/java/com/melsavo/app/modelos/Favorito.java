/*
 * Holds a user id and a time in two forms: when as a String and lwhen as a long. Neither is
 * derived from the other, so callers must set both.
 */
package com.melsavo.app.modelos;

public class Favorito {

    private String when;
    private long lwhen;
    private String userid;

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public long getLwhen() {
        return lwhen;
    }

    public void setLwhen(long lwhen) {
        this.lwhen = lwhen;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
