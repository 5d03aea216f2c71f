// Stand-in for the host platform: a tab container and its active tab.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private String currentTab;

    public Tab(String key) {
        super(key);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }
}
