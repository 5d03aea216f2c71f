// Stand-in for the host platform: a tab container and its active tab.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private String currentTab;

    /** Starts on the first of its pages. */
    public Tab(String key, String... pages) {
        super(key);
        currentTab = pages.length == 0 ? null : pages[0];
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }
}
