package app.ui.widget;

public abstract interface ValueListener {
    public abstract void onChange(int value);

    public abstract void onCommit(int value);
}
