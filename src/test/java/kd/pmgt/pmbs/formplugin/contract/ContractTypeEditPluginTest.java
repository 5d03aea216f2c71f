/*
 * Tests the contract type edit form (pmct_conttype) by driving it through FormRuntime and checking
 * model values, field visibility, messages and what Store holds. Every test starts with
 * FormRuntime.reset(), opens a view, and then changes model values or runs operations; the saved
 * data is read back through Store or by reopening the type by its primary key. The tests cover six
 * things: defaults taken from the pmct app parameter, the list flag that stays on while list rows
 * exist, syncing the template version, excluding already chosen templates from the picker, merging
 * list rows from the contract attribute, and refusing to delete list rows once a contract
 * references the type.
 */
package kd.pmgt.pmbs.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

class ContractTypeEditPluginTest {
    /**
     * TYPE and TPL are the entity numbers of the contract type and the contract template. LIST is
     * the key of the type's list-tab entry, which is also used on pmct_contattr.
     */
    private static final String TYPE = "pmct_conttype";
    private static final String TPL = "pmct_conttemplate";
    private static final String LIST = "listconfigentry";

    @Test
    void newTypeDefaultsAndVisibilityFollowAppParameter() {
        FormRuntime.reset();
        // The parameter is set before the form opens because the defaults are applied when the
        // view is created. With the parameter on, openedcontract is true, both amount controls
        // default to notcontrol, and the field is shown.
        SystemParamServiceHelper.setAppParameter("pmct", "openedcontractparam", true);
        FormView view = FormRuntime.open(TYPE);
        IDataModel m = view.getModel();
        assertEquals(Boolean.TRUE, m.getValue("openedcontract"));
        assertEquals("notcontrol", m.getValue("ammountcontrolapply"));
        assertEquals("notcontrol", m.getValue("ammountcontrolsettle"));
        assertTrue(view.isVisible("openedcontract"));

        // A fresh view is opened after the parameter is switched off. In that view the amount
        // control stays null instead of notcontrol, and the openedcontract field is hidden.
        SystemParamServiceHelper.setAppParameter("pmct", "openedcontractparam", false);
        view = FormRuntime.open(TYPE);
        assertEquals(Boolean.FALSE, view.getModel().getValue("openedcontract"));
        assertNull(view.getModel().getValue("ammountcontrolapply"));
        assertFalse(view.isVisible("openedcontract"));
    }

    @Test
    void listFlagStaysOnWhileListRowsExist() {
        FormRuntime.reset();
        FormView view = FormRuntime.open(TYPE);
        IDataModel m = view.getModel();
        m.setValue("isonlist", true);
        // Once there is a single list row, clearing the flag is reverted to true and a message
        // asks the user to delete the list tab first.
        m.getEntryEntity(LIST).addNew();
        m.setValue("isonlist", false);
        assertEquals(Boolean.TRUE, m.getValue("isonlist"));
        assertEquals(Collections.singletonList("已存在清单页签，请先删除。"), view.getMessages());

        // After all list rows are deleted the flag can be cleared, and no new message is added, so
        // the count stays at the one from before.
        m.deleteEntryData(LIST);
        m.setValue("isonlist", false);
        assertEquals(Boolean.FALSE, m.getValue("isonlist"));
        assertEquals(1, view.getMessages().size());
    }

    @Test
    void templateVersionFollowsChosenTemplate() {
        FormRuntime.reset();
        // store() returns the saved primary key, and that key is passed to setValue as the
        // template reference. The template is created with version 2.
        Object tpl = store(TPL, "version", new BigDecimal("2"));
        IDataModel m = FormRuntime.open(TYPE).getModel();
        // Two rows are used so the test can show that the version changes only on the row whose
        // template was set.
        m.getEntryEntity("conttplentry").addNew();
        m.getEntryEntity("conttplentry").addNew();
        m.setValue("conttemplate", tpl, 1);
        assertEquals(new BigDecimal("2"), m.getValue("contplversion", 1));
        assertNull(m.getValue("contplversion", 0));
        // Clearing the template sets the version to BigDecimal.ZERO, not null. Compare row 0,
        // which never had a template and still reads null.
        m.setValue("conttemplate", null, 1);
        assertEquals(BigDecimal.ZERO, m.getValue("contplversion", 1));

        // A stored row whose template has moved to a later version is refreshed on opening.
        m.setValue("conttemplate", tpl, 0);
        // Before saving, row 0 is given the template, so the stored type holds version 2 on row 0.
        Object type = Store.save(m.getDataEntity());
        // The version is raised to 3 only after the save. The 3 read back on reopening therefore
        // comes from the template and not from the stored row, which holds 2.
        Store.find(TPL, tpl).set("version", new BigDecimal("3"));
        m = FormRuntime.open(TYPE, type).getModel();
        assertEquals(new BigDecimal("3"), m.getValue("contplversion", 0));
    }

    @Test
    void templatePickerExcludesChosenTemplates() {
        FormRuntime.reset();
        Object a = store(TPL);
        Object b = store(TPL);
        FormView view = FormRuntime.open(TYPE);
        view.getModel().getEntryEntity("conttplentry").addNew();
        view.getModel().getEntryEntity("conttplentry").addNew();
        view.getModel().setValue("conttemplate", a, 0);

        // The F7 list filters for conttemplate are applied to Store.select, which gives the
        // templates the picker would offer.
        List<QFilter> filters = view.openF7("conttemplate").getListFilterParameter().getQFilters();
        List<DynamicObject> shown = Store.select(TPL, filters.toArray(new QFilter[0]));
        // Template a is chosen on row 0, so only b passes the filters.
        assertEquals(1, shown.size());
        assertEquals(b, shown.get(0).getPkValue());
        // The exclusion set holds two values and one of them is 0, even though only row 0 has a
        // template chosen.
        assertEquals(2, ((Set<?>) filters.get(0).getValue()).size());
        assertTrue(((Set<?>) filters.get(0).getValue()).contains(0));
    }

    @Test
    void attributeListTemplatesMergedOnBindAndAfterSave() {
        FormRuntime.reset();
        // The list model is saved first so that the attribute's row B can point to it.
        // assertMerged then compares its primary key.
        DynamicObject model = Store.newObject("pmct_listmodel");
        Store.save(model);
        DynamicObject attr = Store.newObject("pmct_contattr");
        DynamicObjectCollection rows = attr.getDynamicObjectCollection(LIST);
        // The attribute has two list rows. Row A is bare; row B has a compute rule, a description
        // and a list model.
        rows.addNew().set("tabname", "A");
        DynamicObject b = rows.addNew();
        b.set("tabname", "B");
        b.set("computerule", "qty*price");
        b.set("listdesc", "materials");
        b.set("listmodel", model);
        Object attrId = Store.save(attr);

        FormView view = FormRuntime.open(TYPE);
        IDataModel m = view.getModel();
        // The type links to the attribute and has its own row A, whose computerule is "own".
        m.setValue("contattr", attrId);
        m.setValue("isonlist", true);
        m.getEntryEntity(LIST).addNew().set("tabname", "A");
        m.setValue("computerule", "own", 0);
        assertTrue(view.operate("save"));
        // After a successful save, the view's entry holds two rows: its own A and B copied from
        // the attribute.
        assertMerged(m.getEntryEntity(LIST), model.getPkValue());
        Object type = m.getDataEntity().getPkValue();
        // Store holds only one row for the type, so the merged row B exists in the view but is not
        // written by the save.
        assertEquals(1, Store.find(TYPE, type).getDynamicObjectCollection(LIST).size());

        // Opening the saved type merges B in again when the data is bound.
        assertMerged(FormRuntime.open(TYPE, type).getModel().getEntryEntity(LIST), model.getPkValue());
    }

    /**
     * Row 0 must still be the form's own A with the rule "own". The attribute's row A, which has
     * the same tab name, is neither added a second time nor allowed to replace that rule.
     */
    private static void assertMerged(DynamicObjectCollection rows, Object modelId) {
        assertEquals(2, rows.size());
        assertEquals("own", rows.get(0).getString("computerule"));
        DynamicObject added = rows.get(1);
        // The four values copied from B are compared as one list, so a failure shows all of them
        // together.
        assertEquals(Arrays.asList(modelId, "B", "qty*price", "materials"), Arrays.asList(added.getDynamicObject("listmodel").getPkValue(),
                added.get("tabname"), added.get("computerule"), added.get("listdesc")));
    }

    @Test
    void saveNeedsNamedListRows() {
        FormRuntime.reset();
        FormView view = FormRuntime.open(TYPE);
        IDataModel m = view.getModel();
        m.setValue("isonlist", true);
        // The flag is on but there are no list rows, so the save is refused.
        assertFalse(view.operate("save"));
        m.getEntryEntity(LIST).addNew();
        // There is now one row, but its tab name is empty, so the save is refused again.
        assertFalse(view.operate("save"));
        // Each refused save adds its own message, in order: first the one for missing list rows,
        // then the one for an empty list title.
        assertEquals(Arrays.asList("勾选清单后，请填入至少一行清单模板。", "清单分录行中存在清单标题为空的分录。"), view.getMessages());
        // Neither failed save wrote a type to Store.
        assertTrue(Store.select(TYPE, null).isEmpty());

        m.setValue("tabname", "A", 0);
        // The save succeeds once row 0 has a tab name, and the stored row keeps that name.
        assertTrue(view.operate("save"));
        assertEquals("A", Store.find(TYPE, m.getDataEntity().getPkValue()).getDynamicObjectCollection(LIST).get(0).getString("tabname"));
    }

    @Test
    void deleteEntryRefusedWhileTypeIsReferenced() {
        FormRuntime.reset();
        FormView view = FormRuntime.open(TYPE);
        // On a new type that has never been saved, the selected list row can be deleted.
        view.getModel().getEntryEntity(LIST).addNew();
        view.selectRows(LIST, 0);
        assertTrue(view.operate("deleteentry"));
        assertEquals(0, view.getModel().getEntryRowCount(LIST));

        view.getModel().getEntryEntity(LIST).addNew();
        // The type is saved with one list row and reopened. With no contract referencing it yet,
        // deleting the row is still allowed.
        Object type = Store.save(view.getModel().getDataEntity());
        view = FormRuntime.open(TYPE, type);
        view.selectRows(LIST, 0);
        // This deletion is not saved, so the next open reads the stored row again.
        assertTrue(view.operate("deleteentry"));
        assertEquals(0, view.getModel().getEntryRowCount(LIST));

        // An outgoing contract whose conttype points to this type makes the type referenced.
        store("pmct_outcontract", "conttype", type);
        view = FormRuntime.open(TYPE, type);
        view.selectRows(LIST, 0);
        // Once the type is referenced, deleteentry returns false, the row stays, and a single
        // message says the type is in use.
        assertFalse(view.operate("deleteentry"));
        assertEquals(1, view.getModel().getEntryRowCount(LIST));
        assertEquals(Collections.singletonList("当前合同类型已被引用，不能删除清单模板分录行。"), view.getMessages());
    }

    /**
     * Takes alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key. Returns the primary key from Store.save.
     */
    private static Object store(String entity, Object... keyValues) {
        DynamicObject obj = Store.newObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return Store.save(obj);
    }
}
