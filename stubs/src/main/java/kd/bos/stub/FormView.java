// Stand-in for the host platform: an open form (or list) and the user's hands and eyes on it.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;

public class FormView implements IFormView {
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final DataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }
    };
    private final List<String> messages = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private ConfirmCallBackListener confirm;
    private FormShowParameter shownForm;
    ListDataProvider listDataProvider;

    /** A form over the data entity, or a list when data is null. */
    FormView(Properties meta, DynamicObject data) {
        model = data == null ? null : new DataModel(this, data, meta);
        if (model == null) {
            return;
        }
        List<String> fields = new ArrayList<>(Arrays.asList(Metadata.list(meta, "fields")));
        for (String entry : Metadata.list(meta, "entries")) {
            controls.put(entry, new EntryGrid(entry));
            fields.addAll(Arrays.asList(Metadata.list(meta, entry + ".fields")));
        }
        for (String field : fields) {
            controls.put(field, model.property(field) instanceof BasedataProp ? new BasedataEdit(field) : new TextEdit(field));
        }
        for (String control : Metadata.list(meta, "controls")) {
            String[] keyKind = control.split(":");
            String key = keyKind[0].trim();
            String kind = keyKind[1].trim();
            controls.put(key, "TreeView".equals(kind) ? new TreeView(key) : "Toolbar".equals(kind) ? new Toolbar(key)
                    : "Tab".equals(kind) ? new Tab(key, Metadata.list(meta, key + ".pages")) : new Button(key));
        }
    }

    void propertyChanged(PropertyChangedArgs e) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.propertyChanged(e);
        }
    }

    // ---- the user's hands ----

    /** Runs an operation; true unless a plug-in cancelled it. */
    public boolean operate(String key) {
        FormOperate operate = new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return false;
        }
        // Only save and deleteentry change anything here. Any other key only raises the before and
        // after events, and none of the platform's own logic for that operation runs.
        if ("save".equals(key)) {
            Store.save(model.getDataEntity());
        } else if ("deleteentry".equals(key)) {
            deleteSelectedRows();
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(after);
        }
        return true;
    }

    private void deleteSelectedRows() {
        for (Control control : controls.values()) {
            if (control instanceof EntryGrid && ((EntryGrid) control).getSelectRows().length > 0) {
                int[] rows = ((EntryGrid) control).getSelectRows();
                Arrays.sort(rows);
                DynamicObjectCollection entries = model.getEntryEntity(control.getKey());
                for (int i = rows.length - 1; i >= 0; i--) {
                    entries.remove(rows[i]);
                }
                ((EntryGrid) control).selectRows();
                return;
            }
        }
    }

    public void clickItem(String itemKey) {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof Toolbar) {
                ((Toolbar) control).itemClick(itemKey);
            }
        }
    }

    public void click(String key) {
        control(key).click();
    }

    public void clickNode(String nodeId) {
        for (Control control : controls.values()) {
            if (control instanceof TreeView) {
                ((TreeView) control).treeNodeClick(null, nodeId);
                return;
            }
        }
        throw new IllegalStateException("The form has no tree");
    }

    public void selectRows(String entryKey, int... rows) {
        ((EntryGrid) control(entryKey)).selectRows(rows);
        model.setEntryCurrentRowIndex(entryKey, rows.length > 0 ? rows[0] : -1);
    }

    /** Opens the picker of a basedata field: the listeners see and may narrow its list parameter. */
    public ListShowParameter openF7(String fieldKey) {
        IDataEntityProperty property = model.property(fieldKey);
        ListShowParameter parameter = ShowFormHelper.createShowListForm(((BasedataProp) property).getBaseEntityId(), false);
        BasedataEdit edit = (BasedataEdit) control(fieldKey);
        edit.beforeF7Select(new BeforeF7SelectEvent(edit, property, parameter));
        return parameter;
    }

    /** Answers the last confirm shown. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        if (listener == null) {
            throw new IllegalStateException("No confirm is open");
        }
        confirm = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    /** Closes the last shown form with that return data. */
    public void closeChild(Object returnData) {
        CloseCallBack callBack = shownForm == null ? null : shownForm.getCloseCallBack();
        if (callBack == null) {
            throw new IllegalStateException("No shown form waits for a close callback");
        }
        callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
    }

    /** The list's page of rows from its (possibly replaced) data provider. */
    public DynamicObjectCollection getListData(int start, int pageSize) {
        return listDataProvider.getData(start, pageSize);
    }

    // ---- the user's eyes ----

    public List<String> getMessages() {
        return messages;
    }

    public FormShowParameter getShownForm() {
        return shownForm;
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public List<String> getDownloads() {
        return downloads;
    }

    private Control control(String key) {
        Control control = controls.get(key);
        if (control == null) {
            throw new IllegalArgumentException("No control " + key);
        }
        return control;
    }

    // ---- IFormView ----

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** The page closes: the plug-ins release it. */
    @Override
    public void close() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.pageRelease(e);
        }
    }

    /**
     * Unlike the platform, no control is locked here. The flag is only recorded per key for
     * isEnabled, whether or not the key names a control.
     */
    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /** Nothing is drawn, so the controls always show the model. */
    @Override
    public void updateView(String key) {
    }

    /**
     * No form opens here. The parameter is only kept for getShownForm and closeChild, and each
     * later call replaces it.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForm = parameter;
    }

    /**
     * No dialog opens here. The message is recorded, and only the latest listener is kept, so a
     * second confirm replaces the first before it is answered. The user's click comes from answer.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add(message);
        confirm = listener;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        // The platform would show this message, notification or error to the user. Here each one
        // is only appended to the list that getMessages returns, and nothing is displayed.
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showErrMessage(String errorCode, String message) {
        messages.add(errorCode + ": " + message);
    }

    /**
     * No file is fetched here. The url is only recorded for getDownloads.
     */
    @Override
    public void download(String url) {
        downloads.add(url);
    }
}
