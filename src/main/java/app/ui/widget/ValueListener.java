/*
 * Declares two callbacks, onChange and onCommit, each receiving one int value.
 */
package app.ui.widget;

public interface ValueListener {
    public void onChange(int value);

    public void onCommit(int value);
}
