package app.ui.widget;

public interface DataListener {
    // called when the property key is set with notify
    public void onDataChanged(String key);
}
