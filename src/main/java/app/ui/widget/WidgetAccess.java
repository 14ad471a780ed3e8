package app.ui.widget;

// What a layout hands its widgets when it makes them.
public interface WidgetAccess {
}
