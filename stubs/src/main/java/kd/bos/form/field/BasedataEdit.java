// Stand-in for the host platform: the edit of a basedata field, with its F7 picker.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Stand-in helper: tells the listeners that the picker is about to open. */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        for (BeforeF7SelectListener listener : new ArrayList<>(listeners)) {
            listener.beforeF7Select(event);
        }
    }
}
