package com.melsavo.app.modelos;

/**
 * Alert setting with its online and offline flags (1 on, 0 off); clave1 and clave2 are the
 * parameter names "online<id>" and "offline<id>".
 */
public class SettingAlert {

    private int id;
    private String name;
    /**
     * 1 on, 0 off; the same applies to offline.
     */
    private int online;
    private int offline;
    /**
     * Example: id 4 gives clave1 "online4" and clave2 "offline4". They are set separately from id,
     * so keep them in step with it.
     */
    private String clave1;
    private String clave2;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public int getOffline() {
        return offline;
    }

    public void setOffline(int offline) {
        this.offline = offline;
    }

    public void setClave1(String clave1) {
        this.clave1 = clave1;
    }

    public void setClave2(String clave2) {
        this.clave2 = clave2;
    }
}
