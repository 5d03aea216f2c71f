// Stand-in for the host platform: the edit of a plain field.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {
    public TextEdit(String key) {
        super(key);
    }

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
