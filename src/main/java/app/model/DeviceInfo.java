package app.model;

import java.io.Serializable;

/**
 * Serializable value holder. title and subtitle default to empty strings, key to null and count to
 * 0.
 */
public class DeviceInfo implements Serializable {
    private String title = "";
    private String subtitle = "";
    private String key;
    private int count = 0;

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    public int getCount() {
        return count;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
