package com.melsavo.app.modelos;

import com.melsavo.app.basemodelos.Persona;

/**
 * One entry of a user list (friends, likes, visits...), joined to its Persona by userid. vote,
 * comment and times are optional in the reply: vote -1 means no vote and comment stays "".
 */
public class MLista {

    /**
     * -1 marks no vote, so a vote of 0 stays distinct from a missing one.
     */
    private int vote = -1;
    /**
     * "" rather than null when the reply has no comment.
     */
    private String comment = "";
    private String when;
    private String userid;
    /**
     * Optional in the reply; stays null when absent.
     */
    private String times;
    /**
     * null until the entry is joined to its Persona by userid.
     */
    private Persona persona;

    public int getVote() {
        return vote;
    }

    public void setVote(int vote) {
        this.vote = vote;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getTimes() {
        return times;
    }

    public void setTimes(String times) {
        this.times = times;
    }

    public Persona getPersona() {
        return persona;
    }

    public void setPersona(Persona persona) {
        this.persona = persona;
    }
}
