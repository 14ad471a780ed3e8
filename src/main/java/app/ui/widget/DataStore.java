package app.ui.widget;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// The one store of the properties (strings) and the cached images, by key.
public final class DataStore {
    private Hashtable values = new Hashtable();

    public Object get(String key) {
        return this.values.get(key);
    }

    public void put(String key, Object value) {
        this.values.put(key, value);
    }

    public void remove(String key) {
        this.values.remove(key);
    }

    public Enumeration keys() {
        return this.values.keys();
    }

    // 1 for an image, 0 for a text, -1 when nothing is stored under key
    public int typeOf(String key) {
        Object value = this.values.get(key);
        if (value == null) {
            return -1;
        }
        return (value instanceof Image) ? 1 : 0;
    }
}
