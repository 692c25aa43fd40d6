/*
 * Mutable serializable holder for one device's name, address, password and type, read and written
 * through plain getters and setters.
 */
package app.model;

import java.io.Serializable;

/**
 * Serializable value holder. name and address default to empty strings, password to null and type to
 * 0.
 */
public class DeviceInfo implements Serializable {
    private String name = "";
    private String address = "";
    /**
     * The setters do no checks, so a caller can set name or address to null and replace the
     * empty-string defaults.
     */
    private String password;
    private int type = 0;

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public int getType() {
        return type;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setType(int type) {
        this.type = type;
    }
}
