package com.melsavo.app.modelos;

/**
 * Visit to the user's profile. when and read keep the server text; lwhen and lread hold the same
 * moments in epoch milliseconds.
 */
public class Visita {

    private String when;
    /**
     * The setters do not convert, so set lwhen with when, and lread with read, e.g. through
     * Utiles.processDate.
     */
    private long lwhen;
    private String read;
    private long lread;
    private int times;
    private String userid;

    public void setWhen(String when) {
        this.when = when;
    }

    public long getLwhen() {
        return lwhen;
    }

    public void setLwhen(long lwhen) {
        this.lwhen = lwhen;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public void setLread(long lread) {
        this.lread = lread;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
