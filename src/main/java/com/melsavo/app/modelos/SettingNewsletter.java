/*
 * Plain mutable holder for one newsletter's id, name and subscription flag, with no checks of its
 * own.
 */
package com.melsavo.app.modelos;

/**
 * Newsletter subscription setting; check is 1 when subscribed.
 */
public class SettingNewsletter {

    private int id;
    private String name;
    private int check;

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

    public int getCheck() {
        return check;
    }

    public void setCheck(int check) {
        this.check = check;
    }
}
