// Stand-in for the host platform: a control of a form, known by its key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Control {
    private final String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Stand-in helper: the user clicks this control (or its edit button). */
    public void click() {
        EventObject event = new EventObject(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(event);
        }
    }
}
