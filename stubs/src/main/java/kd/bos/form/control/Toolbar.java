// Stand-in for the host platform: a toolbar whose items are clicked.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** Stand-in helper: the user clicks the item with that key. */
    public void itemClick(String itemKey) {
        ItemClickEvent event = new ItemClickEvent(this, itemKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(event);
        }
    }
}
