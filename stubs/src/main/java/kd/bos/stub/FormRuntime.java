// Stand-in for the host platform: the runtime that opens forms and lists and raises their opening events.
package kd.bos.stub;

import java.util.EventObject;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Makes each plug-in listed in the form's metadata and raises initialize, registerListener,
 * afterCreateNewData (new data only), beforeBindData and afterBindData, in that order. An existing
 * record is opened on a copy marked as loaded from the database. A list gives only its
 * AbstractListPlugin instances beforeCreateListDataProvider before the provider is filled.
 */
public final class FormRuntime {
    private FormRuntime() {
    }

    /** Opens the form on new data. */
    public static FormView open(String form) {
        return open(form, Store.newObject(form), true);
    }

    /** Opens the form on a copy of the stored record. */
    public static FormView open(String form, Object pk) {
        DynamicObject stored = Store.find(form, pk);
        if (stored == null) {
            throw new KDBizException("No " + form + " with id " + pk);
        }
        DynamicObject data = stored.copy();
        data.getDataEntityState().setFromDatabase(true);
        return open(form, data, false);
    }

    private static FormView open(String form, DynamicObject data, boolean isNew) {
        Properties meta = meta(form);
        FormView view = new FormView(meta, data);
        EventObject e = start(view, meta, "plugins");
        if (isNew) {
            for (AbstractFormPlugin plugin : view.plugins) {
                plugin.afterCreateNewData(e);
            }
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.beforeBindData(e);
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.afterBindData(e);
        }
        return view;
    }

    /** Opens the list of the entity; its rows are those matching the filters. */
    public static FormView openList(String entity, QFilter... filters) {
        Properties meta = meta(entity);
        FormView view = new FormView(meta, null);
        start(view, meta, "listplugins");
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(view);
        args.setListDataProvider(new ListDataProvider());
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListDataProvider(args);
            }
        }
        view.listDataProvider = args.getListDataProvider();
        view.listDataProvider.setList(entity, filters);
        return view;
    }

    /** Empties the store, locks, app parameters, SQL databases and the current user. */
    public static void reset() {
        Store.reset();
        DataMutex.reset();
        SystemParamServiceHelper.reset();
        RequestContext.reset();
        DB.reset();
    }

    private static Properties meta(String number) {
        Properties meta = Metadata.read(number);
        if (meta == null) {
            throw new KDBizException("No metadata for " + number);
        }
        return meta;
    }

    /** Makes the plug-ins named under the key, binds them, then raises initialize and registerListener. */
    private static EventObject start(FormView view, Properties meta, String key) {
        for (String className : Metadata.list(meta, key)) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot make plug-in " + className, ex);
            }
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.initialize();
        }
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.registerListener(e);
        }
        return e;
    }
}
