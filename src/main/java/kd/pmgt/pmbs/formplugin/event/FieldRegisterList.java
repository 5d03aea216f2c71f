/*
 * Lets a user register, for each bill in a left tree of clouds, applications and bills, which
 * source fields feed each budget control dimension and which bill operations map to each budget
 * deduction action. Clicking a bill node loads its stored pmbs_bgcontrolbizreg records into a
 * field grid (budgetcontrolentry) and an operation grid (budgetopentity), and loads the bill's
 * condition formula, control target and init status from the node data. Edit takes a data mutex on
 * the node id. Save validates, writes the condition, fields, operations and operation rules, then
 * releases the lock and reloads. The whole tree is serialized into the page cache, and
 * getCurrentLeftTreeNode resolves the focused node from that copy, so initLeftTree must run before
 * any node lookup. Modal pickers and the formula editor hand their results back through
 * closedCallBack, keyed by action ids.
 */
package kd.pmgt.pmbs.formplugin.event;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.plugin.ConvertRuleSetPlugInProxy;
import kd.bos.entity.botp.plugin.args.LoadFuncTypesEventArgs;
import kd.bos.entity.botp.runtime.ConvertFuncLoader;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.service.bizrule.OpBizRuleSupport;
import kd.pmgt.pmbs.business.service.budgetreg.OuterBillRegisterService;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.EventBillTreeTypeEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.IdentifyValueEnum;
import kd.pmgt.pmbs.common.tree.BillListUtil;
import kd.pmgt.pmbs.formplugin.AbstractPmbsFormPlugin;
import kd.pmgt.pmbs.formplugin.event.botp.BillTreeBuildParameter;
import kd.pmgt.pmbs.formplugin.event.botp.EntityParseHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 事件处理单据字段注册列表
 */
public class FieldRegisterList extends AbstractPmbsFormPlugin implements TreeNodeClickListener {
    /**
     * Only addInsideBill writes to this logger, once for each bill number being registered.
     */
    private static final Log log = LogFactory.getLog(FieldRegisterList.class);

    /**
     * Page-cache key under which cacheLeftRoot stores the JSON of the whole left tree and
     * getCacheLeftRoot reads it back.
     */
    private static final String leftTree = "lefttree";
    public static final String BILLLISTAP = "billlistap";
    public static final String BILLLISTAP1 = "billlistap1";
    /**
     * Key of the tree control. It is used to register the click listener, to read the focused node
     * id and to redraw the tree.
     */
    private static final String treeviewap = "treeviewap";
    /**
     * Key in a picker's return map. buildRightTable uses its value to decide which grid the
     * returned field or operation goes into.
     */
    private static final String formtype = "formtype";
    /**
     * Builds the user's bill tree and finds its first bill node, and looks up structofbill rows by
     * id. Init, refresh, delete and the no-focus fallback in getCurrentLeftTreeNode all rely on
     * it.
     */
    protected BillListUtil billListUtil = new BillListUtil();
    /**
     * The three numbers below are compared with the "billType" entry of a node's data map, and
     * with the billtype column of a structofbill row, to tell application, bill and cloud nodes
     * apart.
     */
    private String billType_application = EventBillTreeTypeEnum.APPLICATION.getNumber();
    private String billType_bill = EventBillTreeTypeEnum.BILL.getNumber();
    private String billType_cloud = EventBillTreeTypeEnum.CLOUD.getNumber();
    private static final String BTN_ADD = "btnadd";
    private static final String BTN_DELETE = "btndelete";
    private static final String BAR_ADD = "baradd";
    /**
     * Besides being the toolbar key, BAR_EDIT is the operation key under which requireLock and
     * releaseLock take and free the data mutex.
     */
    private static final String BAR_EDIT = "baredit";
    private static final String BAR_DELETE = "bardelete";
    private static final String BAR_SAVE = "barsave";
    private static final String BAR_REFRESH = "barrefresh";
    private static final String BAR_EXIT = "barexit";

    /**
     * Page-cache key holding the node id this page locked in requireLock. releaseLock reads it to
     * know what to free.
     */
    private static final String CACHE_CURRENT_LOCKED_SYMBOL = "currentlockedsymbol";

    /**
     * Hooking the tree, the toolbar and the two buttons here routes their events to treeNodeClick,
     * itemClick and click respectively.
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeView leftTree = this.getView().getControl(treeviewap);
        leftTree.addTreeNodeClickListener(this);
        Toolbar toolbar = getControl("toolbarap");
        toolbar.addItemClickListener(this);
        addClickListeners(BTN_ADD, BTN_DELETE);
    }

    /**
     * These text fields open a picker or the formula editor through their button rather than by
     * typing. Each control is null-checked because it may not be in the layout, and every listener
     * lands in click, dispatched by control key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit sourceFieldNameEdit = this.getView().getControl("sourcefieldname");
        if (sourceFieldNameEdit != null) {
            sourceFieldNameEdit.addButtonClickListener(this);
        }
        TextEdit bizOpNameEdit = this.getView().getControl("bizopname");
        if (bizOpNameEdit != null) {
            bizOpNameEdit.addButtonClickListener(this);
        }
        TextEdit formulaTranslationEdit = this.getView().getControl("formulatranslation");
        if (formulaTranslationEdit != null) {
            formulaTranslationEdit.addButtonClickListener(this);
        }
        TextEdit fieldFormulaTranslationEdit = this.getView().getControl("fieldformulatranslation");
        if (fieldFormulaTranslationEdit != null) {
            fieldFormulaTranslationEdit.addButtonClickListener(this);
        }
        TextEdit defaultEdit = this.getView().getControl("defaultvaluetranslation");
        if (defaultEdit != null) {
            defaultEdit.addButtonClickListener(this);
        }
    }

    /**
     * The tree is built first because the grid loaders resolve the focused node from the cached
     * tree. With no bill in the tree, the grids stay empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initLeftTree(null);
        TreeNode leftNode = this.billListUtil.getUserBillTree();
        TreeNode firstNode = BillListUtil.getFirstBillNode(leftNode);
        if (firstNode == null) {
            return;
        }
        this.initRightTable(firstNode.getId());
        // Starts read-only: editRightTable(false) frees any lock this page holds and switches the
        // grids off.
        this.editRightTable(Boolean.FALSE);
    }

    /**
     * Toolbar dispatch. Saving and deleting both finish by reloading the focused node, so the
     * grids always show what is stored.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BAR_ADD:
                // Toolbar add behaves like the source-field button: it opens the field picker for
                // the focused bill, and the choice lands in the selected field-grid row.
                this.updateSourceFieldName();
                break;
            case BAR_REFRESH:
                this.barRefresh();
                break;
            case BAR_EXIT:
                this.getView().close();
                break;
            case BAR_DELETE:
                Tab tab = getControl("tabap");
                String currentTab = tab.getCurrentTab();
                // The field tab deletes from the field grid; any other tab from the operation grid.
                String entrySymbol = "field".equals(currentTab) ? "budgetcontrolentry" : "budgetopentity";
                EntryGrid entryGrid = this.getView().getControl(entrySymbol);
                // A focused bill is checked before the selection. Deletion itself happens only
                // after the user confirms, in confirmCallBack under "bardelete".
                TreeNode currentLeftNode = this.getCurrentLeftTreeNode();
                int[] selectRows = entryGrid.getSelectRows();
                if (currentLeftNode == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择单据。", "FieldRegisterList_0", "pmgt-pmbs-formplugin"));
                    return;
                }

                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择字段。", "FieldRegisterList_1", "pmgt-pmbs-formplugin"));
                    return;
                }
                // The confirm callback id matches BAR_DELETE, so the Yes answer is routed to
                // barDelete.
                ConfirmCallBackListener callBack = new ConfirmCallBackListener("bardelete", this);
                this.getView().showConfirm(ResManager.loadKDString("是否删除选择的单据注册字段或者操作？", "FieldRegisterList_2", "pmgt-pmbs-formplugin"), MessageBoxOptions.YesNo, callBack);
                break;
            // Save order: check the target, turn editing off and free the lock, write everything,
            // rebuild the tree with the same node focused, then click that node to reload both
            // grids from storage.
            case BAR_SAVE:
                // 控制目标为空提示错误
                Object controlTarget = this.getModel().getValue("controltarget");
                if (controlTarget == null || StringUtils.isEmpty((String) controlTarget)) {
                    throw new KDBizException(ResManager.loadKDString("请选择控制目标。", "FieldRegisterList_60", "pmgt-pmbs-formplugin"));
                }
                // Editing is switched off and the lock released before barSave runs, so the form
                // is read-only after the save whether it succeeds or throws.
                this.editRightTable(Boolean.FALSE);
                this.barSave();
                this.initLeftTree(this.getCurrentLeftTreeNode());
                // Re-clicking reloads the grids and drops any rows that updateOpBizRuleSet
                // appended to the operation collection during the save.
                this.clickLeftTreeNode(this.getCurrentLeftTreeNode());
                break;
            case BAR_EDIT:
                this.editRightTable(Boolean.TRUE);
                break;
            default:
                break;
        }
    }

    // 申请互斥锁
    private boolean requireLock(String billFormId) {
        // Takes an exclusive mutex on the node id within group "pmbs" for entity
        // pmbs_structofbill, under the edit operation key. On success the id is cached for
        // releaseLock and true is returned. On conflict a message naming the holder and client
        // kind is shown and false is returned. Any exception thrown while locking is wrapped as a
        // KDException with code MUTEX_REQUIRE_ERROR. A blank id is refused before any lock is
        // attempted.
        if (StringUtils.isEmpty(billFormId))
            throw new KDBizException(ResManager.loadKDString("锁对象不能为空。", "FieldRegisterList_34", "pmgt-pmbs-formplugin"));
        String groupId = "pmbs";
        String entityNumber = "pmbs_structofbill";
        try (DataMutex dataMutex = DataMutex.create()) {
            boolean require = dataMutex.require(billFormId, groupId, entityNumber, BAR_EDIT, false);
            if (!require) {
                String errMessage;
                Map<String, String> lockInfo = dataMutex.getLockInfo(billFormId, groupId, entityNumber);
                if (lockInfo != null) {
                    // The holder's user id comes from the lock info as text. The value -1 is shown
                    // as guest; any other id is looked up in bos_user. A non-numeric value throws
                    // and is wrapped by the catch below.
                    long userId = Long.parseLong(lockInfo.get("userid"));
                    String client = lockInfo.get("client");
                    String user = null;
                    if (userId == -1L) {
                        user = "guest";
                    } else {
                        // If the user row cannot be loaded, user stays null and the message is
                        // formatted with a null name.
                        DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
                        if (userObj != null) {
                            user = userObj.getString("name");
                        }
                    }
                    // A known client type picks a wording that says where the record is being
                    // edited. Without one, a generic "being edited by" text is used.
                    if (StringUtils.isNotBlank(client)) {
                        errMessage = getClientDescription(user, client);
                    } else {
                        errMessage = String.format(ResManager.loadKDStringExt("%s正在编辑该记录，请稍后再试或联系系统管理员。", "FieldRegisterList_50", "pmgt-pmbs-formplugin"), user);
                    }
                } else {
                    errMessage = ResManager.loadKDStringExt("该对象被锁定，请稍后再试，或联系系统管理员。", "FieldRegisterList_37", "pmgt-pmbs-formplugin");
                }
                this.getView().showErrorNotification(errMessage);
                return false;
            }
        } catch (Exception e) {
            // This catch also covers a failure while parsing the lock info and a failure when
            // closing the mutex.
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",
                    String.format(ResManager.loadKDString("申请互斥锁出错；错误信息：%s", "FieldRegisterList_43", "pmgt-pmbs-formplugin"), e.getMessage()));
            throw new KDException(e, ec);
        }
        // The id is cached only after the lock is actually held, so releaseLock never frees a node
        // this page did not lock.
        this.getPageCache().put(CACHE_CURRENT_LOCKED_SYMBOL, billFormId);
        return true;
    }

    // 释放锁
    private void releaseLock() {
        // Does nothing when no lock was recorded. The lock is requested again under the same key
        // and released only if that request succeeds. The cached id is not removed afterwards, so
        // a later call repeats the attempt on the same node.
        String lockedNodeId = this.getPageCache().get(CACHE_CURRENT_LOCKED_SYMBOL);
        if (StringUtils.isEmpty(lockedNodeId))
            return;
        String groupId = "pmbs";
        String entityNumber = "pmbs_structofbill";
        try (DataMutex dataMutex = DataMutex.create()) {
            boolean require = dataMutex.require(lockedNodeId, groupId, entityNumber, BAR_EDIT, false);
            if (require)
                dataMutex.release(lockedNodeId, entityNumber, BAR_EDIT);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("MUTEX_REQUIRE_ERROR",
                    String.format(ResManager.loadKDString("释放数据对象互斥锁出错，错误信息：%s", "FieldRegisterList_44", "pmgt-pmbs-formplugin"), e.getMessage())));
        }
    }

    /**
     * Maps the lock holder's client kind to a message. "web" and any unknown kind get the PC
     * wording, "mobile" gets the mobile wording, and "batch" or "MQ" get the background-task
     * wording. For example, client "api" falls through to the PC wording.
     */
    private String getClientDescription(String user, String clientType) {
        if ("web".equals(clientType)) {
            return String.format(ResManager.loadKDStringExt("%s正在PC端编辑该记录，请稍后再试或联系系统管理员。", "FieldRegisterList_51", "pmgt-pmbs-formplugin"), user);
        }
        if ("mobile".equals(clientType)) {
            return String.format(ResManager.loadKDStringExt("%s正在移动端编辑该记录，请稍后再试或联系系统管理员。", "FieldRegisterList_52", "pmgt-pmbs-formplugin"), user);
        }
        if ("batch".equals(clientType) || "MQ".equals(clientType)) {
            return String.format(ResManager.loadKDStringExt("%s正在后台任务编辑该记录，请稍后再试或联系系统管理员。", "FieldRegisterList_53", "pmgt-pmbs-formplugin"), user);
        }
        return String.format(ResManager.loadKDStringExt("%s正在PC端编辑该记录，请稍后再试或联系系统管理员。", "FieldRegisterList_51", "pmgt-pmbs-formplugin"), user);
    }

    // 单据字段编辑可用性
    private void editRightTable(boolean enable) {
        // Switching on happens only if requireLock succeeds, so a refused lock leaves the grids
        // read-only and shows the holder. Switching off always releases first. With no bill node,
        // neither happens and the current enablement stays as it is.
        TreeNode currentLeftTreeNode = this.getCurrentLeftTreeNode();
        // 未选择单据节点，默认不可编辑
        if (currentLeftTreeNode == null) {
            return;
        }
        if (enable && requireLock(currentLeftTreeNode.getId())) {
            this.doEditRightTable(true);
        }
        if (!enable) {
            releaseLock();
            this.doEditRightTable(false);
        }
    }

    /**
     * Grids and condition fields follow the flag, as does the save button. The edit button takes
     * the opposite state, so exactly one of edit and save is clickable.
     */
    private void doEditRightTable(Boolean enable) {
        this.getView().setEnable(enable, "budgetcontrolentry", "budgetopentity", "formulatranslation", "controltarget", "initstatus");
        this.getView().setEnable(enable, BAR_SAVE);
        this.getView().setEnable(!enable, BAR_EDIT);
    }

    /**
     * Frees the node lock when the page goes away, so a closed page does not keep the bill locked.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        this.releaseLock();
    }

    /**
     * Only the first change-set entry is read. Each case fixes up fields that depend on the one
     * that changed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            // When the source field name is cleared, its field number and entry flag are cleared
            // on the first selected field row, so a saved row carries no stale source. This
            // assumes a field row is selected.
            case "sourcefieldname":
                if (StringUtils.isBlank(newValue)) {
                    EntryGrid grid = this.getView().getControl("budgetcontrolentry");
                    int[] selectRows = grid.getSelectRows();
                    this.getModel().setValue("sourcefieldnumber", null, selectRows[0]);
                    this.getModel().setValue("isentryfield", null, selectRows[0]);
                }
                break;
            // The same cleanup for the operation grid: an emptied operation name also clears the
            // operation number on the first selected row.
            case "bizopname":
                if (StringUtils.isBlank(newValue)) {
                    EntryGrid grid = this.getView().getControl("budgetopentity");
                    int[] selectRows = grid.getSelectRows();
                    this.getModel().setValue("bizopnumber", null, selectRows[0]);
                }
                break;
            // A budget mapping only means something on the BUDGET dimension row. Setting one on
            // any other row puts it straight back to null.
            case "budgetmapping":
                DynamicObjectCollection budgetControlEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection("budgetcontrolentry");
                DynamicObject budgetControlEntity = budgetControlEntities.get(rowIndex);
                String budgetControlDimNum = budgetControlEntity.getString("budgetcontroldimnum");
                if (!StringUtils.equals(budgetControlDimNum, BillFieldTypeEnum.BUDGET.getNumber())) {
                    this.getModel().setValue("budgetmapping", null, rowIndex);
                }
                break;
            // Typed default text is handled here only for AMOUNT and PERIOD. Other dimensions get
            // their default from the picker callbacks in closedCallBack.
            case "defaultvaluetranslation":
                int row = this.getModel().getEntryCurrentRowIndex("budgetcontrolentry");
                String dimnum = this.getModel().getValue("budgetcontroldimnum", row).toString();
                if (dimnum.equals(BillFieldTypeEnum.AMOUNT.getNumber())) {
                    CRFormula formula = new CRFormula();
                    // For AMOUNT the typed text becomes both the expression and the translation of
                    // a CRFormula, stored as JSON in defaultvalue. A null value becomes "0". For
                    // example, typing 1500 stores expression "1500" and translation "1500".
                    String amount = newValue == null ? BigDecimal.ZERO.toString() : newValue.toString();
                    formula.setExpression(amount);
                    formula.setExprTran(amount);
                    String json = SerializationUtils.toJsonString(formula);
                    this.getModel().setValue("defaultvalue", json, row);
                }
                // For PERIOD, clearing the text also clears the stored default JSON. A non-empty
                // period text is left alone because the period picker already wrote the JSON.
                if (dimnum.equals(BillFieldTypeEnum.PERIOD.getNumber()) && (newValue == null || StringUtils.isEmpty(newValue.toString()))) {
                    this.getModel().setValue("defaultvalue", null, row);
                }
                break;
            // Under the BUDGETUSE or BUDGETOCCUPYANDUSE targets the period dimension becomes
            // required. Its label gains a "*" here, matching the star rule in initBudgetFieldTable
            // and the required check in updateBudgetField.
            case "controltarget":
                if (newValue == null)
                    break;
                DynamicObjectCollection budgetFieldEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("budgetcontrolentry");
                for (DynamicObject budgetField : budgetFieldEntries) {
                    BillFieldTypeEnum type = BillFieldTypeEnum.getEnumByNumber(budgetField.getString("budgetcontroldimnum"));
                    if (StringUtils.equals(type.getNumber(), BillFieldTypeEnum.PERIOD.getNumber())) {
                        String billFieldTypeEnumName = budgetField.getString("budgetcontroldimname");
                        if (StringUtils.equals(newValue.toString(), BudgetControlTargetEnum.BUDGETUSE.getValue()) || StringUtils.equals(newValue.toString(), BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue())) {
                            // The contains check keeps repeated changes from stacking stars.
                            // Switching to any other target removes every "*" from the label. For
                            // example, "Period" becomes "Period*" and then "Period" again.
                            if (!billFieldTypeEnumName.contains("*")) {
                                billFieldTypeEnumName = billFieldTypeEnumName + "*";
                            }
                        } else {
                            billFieldTypeEnumName = billFieldTypeEnumName.replace("*", "");
                        }
                        budgetField.set("budgetcontroldimname", billFieldTypeEnumName);
                    }
                }
                this.getView().updateView("budgetcontrolentry");
        }
    }

    /**
     * Two transactions run in sequence. The first covers the validation and the writes of
     * condition, fields and operations; the nested TX.required blocks inside those methods run
     * within it, so a failure in any step rolls all of them back. The rule update commits
     * separately afterwards, and a failure there does not undo the registrations. Each catch
     * rethrows, so the success message appears only when both transactions complete.
     */
    private void barSave() {
        try (TXHandle txHandle = TX.required()) {
            try {
                checkBudgetOperation();
                updateCondition();
                updateBudgetField();
                updateBudgetOperation();
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        try (TXHandle txHandle = TX.required()) {
            try {
                // 更新操作规则设置
                this.updateOpBizRuleSet();
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FieldRegisterList_22", "pmgt-pmbs-formplugin"));
    }

    /**
     * Simulates a click so that treeNodeClick reloads the grids for this node. A null node does
     * nothing.
     */
    private void clickLeftTreeNode(TreeNode node) {
        TreeView treeView = getControl("treeviewap");
        if (node != null) {
            treeView.treeNodeClick(node.getParentid(), node.getId());
        }
    }

    /**
     * 更新操作规则设置
     */
    private void updateOpBizRuleSet() {
        // Takes the bill from the first operation row. It then finds operation registrations of
        // other bills whose fieldtable equals this bill's number, and appends rows for them to the
        // in-memory operation collection. OpBizRuleSupport therefore sees this bill's mappings and
        // those of the other units together. With an empty grid or no bill, the support object
        // gets only the grid rows.
        DynamicObjectCollection budgetOperationEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("budgetopentity");
        String bizBillNumber = "";
        String bizBillId = "";
        if (budgetOperationEntries.size() > 0) {
            DynamicObject budgetOperation = budgetOperationEntries.get(0);
            DynamicObject opBill = budgetOperation.getDynamicObject("opbill");
            if (opBill != null) {
                bizBillNumber = opBill.getString("number");
                bizBillId = opBill.getPkValue().toString();
            }
        }
        if (StringUtils.isNotBlank(bizBillNumber) && StringUtils.isNotBlank(bizBillId)) {
            List<String> opList = new ArrayList<>(6);
            opList.add(BillFieldTypeEnum.TAKE_OPERATION.getNumber());
            opList.add(BillFieldTypeEnum.EXEC_OPERATION.getNumber());
            opList.add(BillFieldTypeEnum.RETURN_OPERATION.getNumber());
            opList.add(BillFieldTypeEnum.CLEAR_OPERATION.getNumber());
            opList.add(BillFieldTypeEnum.TAKEANDEXEC_OPERATION.getNumber());
            opList.add(BillFieldTypeEnum.RETURNANDCLEAR_OPERATION.getNumber());

            QFilter qFilter = new QFilter("fieldtable", "=", bizBillNumber);
            // Excluding this bill's own unit keeps the rows already in the grid from being added a
            // second time.
            qFilter.and("bizunitid", "!=", Long.parseLong(bizBillId));
            qFilter.and("type", "in", opList);
            // The first load only finds the ids. The second load by primary key fetches the full
            // records, including number and type.
            DynamicObject[] bgControlBizRegs = BusinessDataServiceHelper.load("pmbs_bgcontrolbizreg", "id", new QFilter[] { qFilter });
            if (bgControlBizRegs.length > 0) {
                List<Object> controlIds = Arrays.stream(bgControlBizRegs).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                bgControlBizRegs = BusinessDataServiceHelper.load(controlIds.toArray(), EntityMetadataCache.getDataEntityType("pmbs_bgcontrolbizreg"));
            }

            // Each appended row points opbill at this bill, so the rules are updated under this
            // bill even for mappings stored under another unit.
            DynamicObject structOfBill = BusinessDataServiceHelper.loadSingle(bizBillId, "pmbs_structofbill");
            DynamicObjectType dt = budgetOperationEntries.getDynamicObjectType();
            for (DynamicObject bgControlBizReg : bgControlBizRegs) {
                DynamicObject budgetOperation = new DynamicObject(dt);
                budgetOperation.set("opbill", structOfBill);
                if (StringUtils.isNotBlank(bgControlBizReg.getString("number"))) {
                    budgetOperation.set("bizopnumber", bgControlBizReg.getString("number"));
                }
                if (StringUtils.isNotBlank(bgControlBizReg.getString("type"))) {
                    budgetOperation.set("budgetopactionnum", bgControlBizReg.getString("type"));
                }

                budgetOperationEntries.add(budgetOperation);
            }
        }
        // The collection handed over includes the appended rows. They stay in the form model until
        // the node is reloaded after the save.
        OpBizRuleSupport opBizRuleSupport = new OpBizRuleSupport(budgetOperationEntries);
        opBizRuleSupport.updateOpBizRule();
    }

    /**
     * Collects the distinct non-blank action numbers of the operation rows and removes their rules
     * for the focused node's entity number, taken from the "number" entry of the node data. If
     * there is no node or no node data, nothing is deleted.
     */
    private void deleteOpBizRuleSet() {
        DynamicObjectCollection budgetOperationEntries = this.getModel().getEntryEntity("budgetopentity");
        OpBizRuleSupport opBizRuleSupport = new OpBizRuleSupport(budgetOperationEntries);
        TreeNode treeNode = this.getCurrentLeftTreeNode();
        if (treeNode != null) {
            Object data = treeNode.getData();
            if (data != null) {
                String entityNumber = ((HashMap) data).get("number").toString();
                // The set removes duplicates, so an action shared by several rows is deleted once.
                Set<String> opKeySet = budgetOperationEntries.stream().filter(o -> StringUtils.isNotBlank(o.getString("budgetopactionnum"))).map(o -> o.getString("budgetopactionnum")).collect(Collectors.toSet());
                opBizRuleSupport.deleteOpBizRule(entityNumber, opKeySet);
            }
        }
    }

    /**
     * 判断操作配置是否合法：
     *      1. 针对一张单据存在多个操作选择同一个单据操作，给出提示
     */
    private void checkBudgetOperation() {
        // Builds a map from business operation number to the set of deduction action types it may
        // map to. The map is seeded from other units' registrations on the same fieldtable, and
        // then each grid row is checked against it. A row whose operation is already mapped, but
        // whose action is not in that set, stops the save. For example, rows TAKE→audit and
        // EXEC→audit record audit→{TAKE} first, so the EXEC row throws.
        Map<String, Set<String>> budgetOperationMap = new HashMap<>();
        DynamicObjectCollection budgetOperationEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("budgetopentity");
        if (budgetOperationEntries.size() == 0) {
            return;
        }
        String bizBillNumber = "";
        String bizBillId = "";
        String bizBillName = "";
        // The bill identity used for the message and the query comes from the first row only;
        // every row is expected to carry the same opbill.
        DynamicObject budgetOperation = budgetOperationEntries.get(0);
        DynamicObject opBill = budgetOperation.getDynamicObject("opbill");
        if (opBill != null) {
            bizBillNumber = opBill.getString("number");
            bizBillId = opBill.getPkValue().toString();
            bizBillName = opBill.getString("name");
        }
        List<String> opList = new ArrayList<>(6);
        opList.add(BillFieldTypeEnum.TAKE_OPERATION.getNumber());
        opList.add(BillFieldTypeEnum.EXEC_OPERATION.getNumber());
        opList.add(BillFieldTypeEnum.RETURN_OPERATION.getNumber());
        opList.add(BillFieldTypeEnum.CLEAR_OPERATION.getNumber());
        opList.add(BillFieldTypeEnum.TAKEANDEXEC_OPERATION.getNumber());
        opList.add(BillFieldTypeEnum.RETURNANDCLEAR_OPERATION.getNumber());

        // With no bill on the first row the map starts empty, and only conflicts among the grid's
        // own rows are caught.
        if (StringUtils.isNotBlank(bizBillNumber) && StringUtils.isNotBlank(bizBillId)) {
            QFilter qFilter = new QFilter("fieldtable", "=", bizBillNumber);
            qFilter.and("bizunitid", "!=", Long.parseLong(bizBillId));
            qFilter.and("type", "in", opList);
            DynamicObject[] bgControlBizRegs = BusinessDataServiceHelper.load("pmbs_bgcontrolbizreg", "id", new QFilter[] { qFilter });
            if (bgControlBizRegs.length > 0) {
                List<Object> controlIds = Arrays.stream(bgControlBizRegs).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                bgControlBizRegs = BusinessDataServiceHelper.load(controlIds.toArray(), EntityMetadataCache.getDataEntityType("pmbs_bgcontrolbizreg"));
            }

            for (DynamicObject bgControlBizReg : bgControlBizRegs) {
                String opNumber = bgControlBizReg.getString("number");
                String opType = bgControlBizReg.getString("type");
                if (StringUtils.isNotBlank(opNumber) && StringUtils.isNotBlank(opType)) {
                    Set<String> budgetOperationSet = budgetOperationMap.get(opNumber);
                    if (budgetOperationSet == null) {
                        budgetOperationSet = new HashSet<>();
                    }
                    budgetOperationSet.add(opType);
                    budgetOperationMap.put(opNumber, budgetOperationSet);
                }
            }
        }

        // Rows lacking an action or an operation number are skipped. A first occurrence adds a new
        // single-element set, and later rows must match an action already in that set.
        for (DynamicObject budgetOperationEntry : budgetOperationEntries) {
            String bizOpNumber = budgetOperationEntry.getString("bizopnumber");
            String bizOpName = budgetOperationEntry.getString("bizopname");
            String budgetOpNumber = budgetOperationEntry.getString("budgetopactionnum");
            if (StringUtils.isNotBlank(budgetOpNumber) && StringUtils.isNotBlank(bizOpNumber)) {
                BillFieldTypeEnum type = BillFieldTypeEnum.getEnumByNumber(budgetOpNumber);
                Set<String> budgetOperationSet = budgetOperationMap.get(bizOpNumber);
                if (budgetOperationSet != null) {
                    // A set seeded from other units may hold several types. A row passes if its
                    // action is any one of them.
                    if (StringUtils.isNotBlank(type.getNumber()) && !budgetOperationSet.contains(type.getNumber())) {
                        String errorTip = String.format(ResManager.loadKDString("“%1$s”单据“%2$s”操作存在多个映射不同“预算扣减动作”的配置，请修改。", "FieldRegisterList_59",
                                "pmgt-pmbs-formplugin"), bizBillName, bizOpName);
                        throw new KDBizException(errorTip);
                    }
                } else {
                    budgetOperationMap.put(bizOpNumber, Sets.newHashSet(type.getNumber()));
                }
            }
        }
    }

    /**
     * 更新单据操作
     */
    private void updateBudgetOperation() {
        // Turns each operation row into a pmbs_bgcontrolbizreg record. A row with pk 0 gets a new
        // record; otherwise its stored record is loaded and overwritten. A row whose operation
        // number is blank goes to the delete list, a new row to the add list and the rest to the
        // update list. All three lists are written in one transaction.
        List<DynamicObject> addList = new ArrayList<>(16);
        List<DynamicObject> updateList = new ArrayList<>(16);
        List<DynamicObject> deleteList = new ArrayList<>(16);

        DynamicObjectCollection budgetOperationEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("budgetopentity");
        for (DynamicObject budgetOperationEntry : budgetOperationEntries) {
            long budgetControlPk = budgetOperationEntry.getLong("budgetoppk");
            DynamicObject controlBizReg;
            // A pk of 0 marks a row with no stored registration yet. initBudgetOperationTable
            // leaves budgetoppk unset on such rows.
            if (budgetControlPk == 0) {
                controlBizReg = BusinessDataServiceHelper.newDynamicObject("pmbs_bgcontrolbizreg");
            } else {
                controlBizReg = BusinessDataServiceHelper.loadSingle(budgetControlPk, "pmbs_bgcontrolbizreg");
            }
            BillFieldTypeEnum type = BillFieldTypeEnum.getEnumByNumber(budgetOperationEntry.getString("budgetopactionnum"));
            controlBizReg.set("type", type.getNumber());
            controlBizReg.set("typename", type.getName());

            // The modifier and modify time are refreshed on every save. The creator and create
            // time are filled only for new records.
            Long userId = RequestContext.get().getCurrUserId();
            controlBizReg.set("modifier", userId);

            // Converting the local time through the system zone gives the current instant as a
            // Date. Creator and creation time are set on a new record only.
            LocalDateTime localDateTime = LocalDateTime.now();
            ZoneId zone = ZoneId.systemDefault();
            Instant instant = localDateTime.atZone(zone).toInstant();
            Date createTime = Date.from(instant);
            if (budgetControlPk == 0) {
                controlBizReg.set("creator", userId);
                controlBizReg.set("createtime", createTime);
            }
            controlBizReg.set("modifytime", createTime);

            controlBizReg.set("name", budgetOperationEntry.getString("bizopname"));
            String fieldAlias = budgetOperationEntry.getString("bizopnumber");
            controlBizReg.set("fieldalias", fieldAlias);
            controlBizReg.set("number", fieldAlias);
            controlBizReg.set("isflex", false);
            controlBizReg.set("isprefab", "0");// 非预制
            controlBizReg.set("isdefault", "0");// 非默认

            // Every row must carry opapplication and opbill. initBudgetOperationTable or the
            // operation picker callback sets them.
            DynamicObject application = budgetOperationEntry.getDynamicObject("opapplication");
            DynamicObject bill = budgetOperationEntry.getDynamicObject("opbill");
            String bizSystemAlias = application.getString("name");
            Long bizSystemId = application.getLong("id");
            String bizUnitAlias = bill.getString("name");
            Long bizUnitId = bill.getLong("id");
            String fieldTable = bill.getString("fieldtable");
            controlBizReg.set("bizunitalias", bizUnitAlias);
            controlBizReg.set("bizunitid", bizUnitId);
            controlBizReg.set("bizsystemalias", bizSystemAlias);
            controlBizReg.set("bizsystemid", bizSystemId);
            // Operation registrations are always stored as non-entry, with the operation number
            // used as both number and fieldalias.
            controlBizReg.set("isentryfield", 0);

            controlBizReg.set("fieldtable", fieldTable);
            // A blank operation number means the action has been unmapped, so the stored record is
            // deleted rather than saved empty.
            if (StringUtils.isEmpty(fieldAlias)) {
                deleteList.add(controlBizReg);
                continue;
            } else if (budgetControlPk == 0) {
                addList.add(controlBizReg);
                continue;
            }
            updateList.add(controlBizReg);
        }

        // Updates run first, then inserts, then deletes by primary key. Any failure rolls back all
        // three and rethrows.
        try (TXHandle txHandle = TX.required()) {
            try {
                if (!CollectionUtils.isEmpty(updateList)) {
                    SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
                }
                if (!CollectionUtils.isEmpty(addList)) {
                    SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
                }
                if (!CollectionUtils.isEmpty(deleteList)) {
                    QFilter idFilter = new QFilter("id", "in", deleteList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
                    DeleteServiceHelper.delete("pmbs_bgcontrolbizreg", idFilter.toArray());
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 功能说明：更新条件
     */
    private void updateCondition() {
        // Copies the form's condition JSON, control target and init status onto the focused bill's
        // structofbill record and saves it. With no focused node nothing is written.
        Object formulaJsonValue = this.getModel().getValue("formulajson");
        Object controlTarget = this.getModel().getValue("controltarget");
        Object controlInitStatus = this.getModel().getValue("initstatus");
        TreeNode currentLeftTreeNode = this.getCurrentLeftTreeNode();
        if (currentLeftTreeNode == null) {
            return;
        }
        DynamicObject structOfBill = BusinessDataServiceHelper.loadSingle(currentLeftTreeNode.getId(), "pmbs_structofbill");
        structOfBill.set("formulajson", formulaJsonValue);
        structOfBill.set("controltarget", controlTarget);
        structOfBill.set("initstatus", controlInitStatus);
        SaveServiceHelper.save(new DynamicObject[] { structOfBill });
    }

    /**
     * Builds a fresh record for each field row, with its id taken from budgetcontrolpk, and
     * validates it first. Rows missing a required value are gathered into one error that aborts
     * before any write. Stored rows are replaced: the old record is deleted by id and the rebuilt
     * object is saved with the same id. Rows with no value source go to the delete list.
     */
    private void updateBudgetField() {
        List<DynamicObject> addList = new ArrayList<>(16);
        List<DynamicObject> updateList = new ArrayList<>(16);
        List<DynamicObject> deleteList = new ArrayList<>(16);
        String controlTarget = this.getModel().getDataEntity(true).getString("controltarget");
        DynamicObjectCollection budgetFieldEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("budgetcontrolentry");
        StringBuilder errorMsgBuilder = new StringBuilder(ResManager.loadKDString("维度映射：", "FieldRegisterList_23", "pmgt-pmbs-formplugin"));
        StringBuilder budgetRegErrorBuilder = new StringBuilder();
        for (DynamicObject budgetFieldEntry : budgetFieldEntries) {
            DynamicObject controlBizReg = BusinessDataServiceHelper.newDynamicObject("pmbs_bgcontrolbizreg");
            BillFieldTypeEnum type = BillFieldTypeEnum.getEnumByNumber(budgetFieldEntry.getString("budgetcontroldimnum"));
            String fieldAlias = budgetFieldEntry.getString("sourcefieldnumber");
            String sourceFieldName = budgetFieldEntry.getString("sourcefieldname");
            String identify = budgetFieldEntry.getString("identify");
            String valueModel = budgetFieldEntry.getString("valuemodel");
            String fieldFormula = budgetFieldEntry.getString("fieldformula");
            String defaultValue = budgetFieldEntry.getString("defaultvalue");
            CRFormula formula = new CRFormula();
            if (!StringUtils.isEmpty(defaultValue)) {
                formula = (CRFormula) SerializationUtils.fromJsonString(defaultValue, CRFormula.class);
            }
            String defaultExpressionValue = formula.getExpression();
            // unSetting is true when the row's chosen source has nothing behind it: a source field
            // with neither field nor default, a formula with neither formula nor default, or a
            // constant with no default. Any other identify value yields false. A blank
            // defaultvalue leaves a fresh CRFormula, so only a stored expression counts as a
            // default.
            boolean unSetting = IdentifyValueEnum.SOURCEBILLFIELD.getValue().equals(identify) && StringUtils.isEmpty(fieldAlias) && StringUtils.isEmpty(defaultExpressionValue) || IdentifyValueEnum.FORMULA.getValue()
                    .equals(identify) && StringUtils.isEmpty(fieldFormula) && StringUtils.isEmpty(defaultExpressionValue) || IdentifyValueEnum.CONSTANT.getValue()
                    .equals(identify) && StringUtils.isEmpty(defaultExpressionValue);
            // Under the two use targets the period row is required. An unset period is recorded
            // for the error and the row is skipped.
            if ((StringUtils.equals(controlTarget, BudgetControlTargetEnum.BUDGETUSE.getValue()) || StringUtils.equals(controlTarget, BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue())) && StringUtils
                    .equals(type.getNumber(), BillFieldTypeEnum.PERIOD.getNumber()) && unSetting) {
                budgetRegErrorBuilder.append(type.getName());
                budgetRegErrorBuilder.append("、");
                continue;
            }
            // Types flagged as necessary are required whatever the target.
            if (type.isNecessary() && unSetting) {
                budgetRegErrorBuilder.append(type.getName());
                budgetRegErrorBuilder.append("、");
                continue;
            }
            // The grid pk becomes the record id, so the delete-then-save below reuses the stored
            // id. It stays 0 for rows never stored.
            long budgetControlPk = budgetFieldEntry.getLong("budgetcontrolpk");
            controlBizReg.set("id", budgetControlPk);
            controlBizReg.set("type", type.getNumber());
            controlBizReg.set("typename", type.getName());
            controlBizReg.set("fieldalias", fieldAlias);
            controlBizReg.set("number", fieldAlias);
            controlBizReg.set("name", new LocaleString(sourceFieldName));
            controlBizReg.set("isflex", false);
            controlBizReg.set("isprefab", "0");// 非预制
            controlBizReg.set("isdefault", "0");// 非默认
            controlBizReg.set("version", budgetFieldEntry.get("version"));

            DynamicObject application = budgetFieldEntry.getDynamicObject("application");
            DynamicObject bill = budgetFieldEntry.getDynamicObject("bill");
            String bizSystemAlias = application.getString("name");
            Long bizSystemId = application.getLong("id");
            String bizUnitAlias = bill.getString("name");
            Long bizUnitId = bill.getLong("id");
            String fieldTable = bill.getString("fieldtable");
            // Checks that the chosen source field has the right kind for its dimension. A mismatch
            // throws and aborts the save before this method writes anything.
            this.checkType(budgetFieldEntry, fieldTable);

            controlBizReg.set("bizunitalias", bizUnitAlias);
            controlBizReg.set("bizunitid", bizUnitId);
            controlBizReg.set("bizsystemalias", bizSystemAlias);
            controlBizReg.set("bizsystemid", bizSystemId);

            controlBizReg.set("fieldtable", fieldTable);
            controlBizReg.set("name", budgetFieldEntry.getString("sourcefieldname"));
            controlBizReg.set("isentryfield", budgetFieldEntry.getString("isentryfield"));
            DynamicObject budgetMapping = budgetFieldEntry.getDynamicObject("budgetmapping");
            // An empty mapping is stored as 0L rather than left null.
            controlBizReg.set("budgetmapping", budgetMapping == null ? 0L : budgetMapping);
            controlBizReg.set("identify", identify);
            controlBizReg.set("fieldformula", fieldFormula);
            controlBizReg.set("defaultvalue", defaultValue);
            controlBizReg.set("valuemodel", valueModel);

            // Optional rows left unset are deleted. Rows never stored also reach this list, with
            // id 0.
            if (unSetting) {
                deleteList.add(controlBizReg);
                continue;
            }
            if (budgetControlPk == 0) {
                addList.add(controlBizReg);
                continue;
            }
            updateList.add(controlBizReg);
        }
        // The trailing one-character separator is removed before the names go into the message.
        // For example, unset Period and Project give "Period、Project、", which becomes
        // "Period、Project" after the prefix.
        if (StringUtils.isNotEmpty(budgetRegErrorBuilder.toString())) {
            budgetRegErrorBuilder.deleteCharAt(budgetRegErrorBuilder.length() - 1);
            errorMsgBuilder.append(budgetRegErrorBuilder);
            throw new KDBizException(String.format(ResManager.loadKDString("%s为必填项，请配置对应字段。", "FieldRegisterList_54", "pmgt-pmbs-formplugin"), errorMsgBuilder));
        }
        // Deletes run first, then inserts, then updates. For updates the existing records are
        // deleted by id and the rebuilt objects saved, replacing every stored column. Any failure
        // rolls all of it back.
        try (TXHandle txHandle = TX.required()) {
            try {
                if (!CollectionUtils.isEmpty(deleteList)) {
                    QFilter idFilter = new QFilter("id", "in", deleteList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
                    DeleteServiceHelper.delete("pmbs_bgcontrolbizreg", idFilter.toArray());
                }
                if (!CollectionUtils.isEmpty(addList)) {
                    SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
                }
                // Deleting before saving means columns not set on the rebuilt object do not
                // survive from the old record.
                if (!CollectionUtils.isEmpty(updateList)) {
                    QFilter idFilter = new QFilter("id", "in", updateList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
                    DeleteServiceHelper.delete("pmbs_bgcontrolbizreg", idFilter.toArray());
                    SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 功能说明： 校验类型
     */
    protected void checkType(DynamicObject budgetFieldEntry, String fieldTable) {
        BillFieldTypeEnum type = BillFieldTypeEnum.getEnumByNumber(budgetFieldEntry.getString("budgetcontroldimnum"));
        String fieldNumber = budgetFieldEntry.getString("sourcefieldnumber");
        if (StringUtils.isEmpty(fieldNumber)) {
            return;
        }
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(fieldTable).getProperties();

        // A budget field of another kind is accepted only when a budget mapping translates it, so
        // this rule needs budgetmapping to be filled on that row.
        if (type == BillFieldTypeEnum.BUDGET) {
            IDataEntityProperty property = findProperty(properties, fieldNumber);
            if (!(property instanceof BasedataProp) || !StringUtils.equals(((BasedataProp) property).getBaseEntityId(), "pmas_projectbudget")) {
                DynamicObject budgetMapping = budgetFieldEntry.getDynamicObject("budgetmapping");
                if (budgetMapping == null) {
                    throw new KDBizException(ResManager.loadKDString("配置的预算项维度字段类型不是项目预算项时，需填写预算映射维度。", "FieldRegisterList_25", "pmgt-pmbs-formplugin"));
                }
            }
        }
        if (type == BillFieldTypeEnum.PROJECT) {
            IDataEntityProperty property = findProperty(properties, fieldNumber);
            if (!(property instanceof BasedataProp) || !StringUtils.equals(((BasedataProp) property).getBaseEntityId(), "bd_project")) {
                throw new KDBizException(ResManager.loadKDString("配置的项目维度不是项目号，请重新填写。", "FieldRegisterList_26", "pmgt-pmbs-formplugin"));
            }
        }
        if (type == BillFieldTypeEnum.CURRENCY) {
            IDataEntityProperty property = findProperty(properties, fieldNumber);
            if (!(property instanceof CurrencyProp)) {
                throw new KDBizException(ResManager.loadKDString("配置的币别维度不是币别，请重新填写。", "FieldRegisterList_31", "pmgt-pmbs-formplugin"));
            }
        }
        if (type == BillFieldTypeEnum.AMOUNT) {
            IDataEntityProperty property = findProperty(properties, fieldNumber);
            if (!(property instanceof AmountProp)) {
                throw new KDBizException(ResManager.loadKDString("配置的金额维度不是金额，请重新填写。", "FieldRegisterList_32", "pmgt-pmbs-formplugin"));
            }
        }
    }

    /**
     * Resolves a dotted field path of one to three segments: "field", "entry.field" or
     * "entry.subentry.field". For example, "entryentity.amount" finds the entry property
     * entryentity and looks up "amount" among its item properties. A path of four or more
     * segments, or one that is not found, throws the not-exist message.
     */
    private IDataEntityProperty findProperty(DataEntityPropertyCollection properties, String fieldNumber) {
        if (StringUtils.isEmpty(fieldNumber))
            throw new KDBizException(String.format(ResManager.loadKDString("单据不存在【%s】字段。", "FieldRegisterList_27", "pmgt-pmbs-formplugin"), fieldNumber));
        // A blank path is refused before splitting, so splits always has at least one element.
        String[] splits = fieldNumber.split("\\.");
        for (IDataEntityProperty billProperty : properties) {
            if (splits.length == 1 && StringUtils.equals(billProperty.getName(), splits[0])) {
                return billProperty;
            } else if (splits.length == 2 && StringUtils.equals(billProperty.getName(), splits[0])) {
                if (billProperty instanceof EntryProp) {
                    DataEntityPropertyCollection entryProperties = ((EntryProp) billProperty).getDynamicCollectionItemPropertyType().getProperties();
                    return findProperty(entryProperties, splits[1]);
                }
            } else if (splits.length == 3 && StringUtils.equals(billProperty.getName(), splits[0])) {
                if (billProperty instanceof EntryProp) {
                    DataEntityPropertyCollection entryProperties = ((EntryProp) billProperty).getDynamicCollectionItemPropertyType().getProperties();
                    DataEntityPropertyCollection subEntryProperties = ((EntryProp) findProperty(entryProperties, splits[1])).getDynamicCollectionItemPropertyType().getProperties();
                    return findProperty(subEntryProperties, splits[2]);
                }
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("单据不存在【%s】字段。", "FieldRegisterList_27", "pmgt-pmbs-formplugin"), fieldNumber));
    }

    /**
     * Reads a value from the node's data map. If the key is absent it falls back to the upper-case
     * key, so "formulajson" also matches "FORMULAJSON".
     */
    protected Object getNodeProperty(String key, TreeNode treeNode) {
        Object data = treeNode.getData();
        Map<String, Object> nodeData = (Map<String, Object>) data;
        return (nodeData.get(key) != null) ? nodeData.get(key) : nodeData.get(key.toUpperCase());
    }

    /**
     * 树节点点击触发
     *
     * @see kd.bos.form.control.events.TreeNodeClickListener#treeNodeClick(TreeNodeEvent)
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The node type comes from the focused node in the cached tree, while the grids load by
        // the event's node id. A bill node loads its registrations and frees the lock. Any other
        // node type empties both grids without touching the lock.
        Object currentNodeId = evt.getNodeId();
        TreeNode currentLeftTreeNode = this.getCurrentLeftTreeNode();
        if (currentLeftTreeNode == null) {
            return;
        }
        Map<String, String> nodeData = (Map<String, String>) currentLeftTreeNode.getData();
        if (StringUtils.equals(nodeData.get("billType"), this.billType_bill)) {
            this.initRightTable(currentNodeId.toString());
            this.editRightTable(Boolean.FALSE);
        } else {
            // The collections are cleared in the model first, and then each grid is redrawn so the
            // view matches.
            this.getModel().getDataEntity(true).getDynamicObjectCollection("budgetcontrolentry").clear();
            this.getModel().getDataEntity(true).getDynamicObjectCollection("budgetopentity").clear();
            this.getView().updateView("budgetcontrolentry");
            this.getView().updateView("budgetopentity");
        }
    }

    /**
     * Loads the field registrations by unit id and field types, and the operation registrations by
     * fieldtable equal to the bill's number plus the unit id and operation types. Each is loaded
     * in two steps: ids first, then full records by primary key. treeNodeId must be numeric.
     */
    private void initRightTable(String treeNodeId) {
        List<String> fieldList = new ArrayList<>(6);
        fieldList.add(BillFieldTypeEnum.PROJECT.getNumber());
        fieldList.add(BillFieldTypeEnum.BUDGETTYPE.getNumber());
        fieldList.add(BillFieldTypeEnum.BUDGET.getNumber());
        fieldList.add(BillFieldTypeEnum.PERIOD.getNumber());
        fieldList.add(BillFieldTypeEnum.CURRENCY.getNumber());
        fieldList.add(BillFieldTypeEnum.AMOUNT.getNumber());

        QFilter fieldFilter = new QFilter("bizunitid", "=", Long.parseLong(treeNodeId));
        fieldFilter.and("type", "in", fieldList);
        // 加载预算字段
        DynamicObject[] fieldRegData = BusinessDataServiceHelper.load("pmbs_bgcontrolbizreg", "", fieldFilter.toArray());
        Object[] fieldObjects = Arrays.stream(fieldRegData).map(DataEntityBase::getPkValue).toArray();
        fieldRegData = BusinessDataServiceHelper.load(fieldObjects, EntityMetadataCache.getDataEntityType("pmbs_bgcontrolbizreg"));
        List<String> opList = new ArrayList<>(6);
        opList.add(BillFieldTypeEnum.TAKE_OPERATION.getNumber());
        opList.add(BillFieldTypeEnum.EXEC_OPERATION.getNumber());
        opList.add(BillFieldTypeEnum.RETURN_OPERATION.getNumber());
        opList.add(BillFieldTypeEnum.CLEAR_OPERATION.getNumber());
        opList.add(BillFieldTypeEnum.TAKEANDEXEC_OPERATION.getNumber());
        opList.add(BillFieldTypeEnum.RETURNANDCLEAR_OPERATION.getNumber());
        // 加载操作
        Long id = Long.parseLong(treeNodeId);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType("pmbs_structofbill"));
        QFilter opFilter = new QFilter("fieldtable", "=", bill.getString("number"));
        opFilter.and("type", "in", opList);
        opFilter.and("bizunitid", "=", id);
        DynamicObject[] opRegData = BusinessDataServiceHelper.load("pmbs_bgcontrolbizreg", "", opFilter.toArray());
        Object[] opObjects = Arrays.stream(opRegData).map(DataEntityBase::getPkValue).toArray();
        opRegData = BusinessDataServiceHelper.load(opObjects, EntityMetadataCache.getDataEntityType("pmbs_bgcontrolbizreg"));

        // The condition is loaded first because it sets controltarget, and initBudgetFieldTable
        // reads that target to decide whether the period label gets a star.
        initCondition();
        initBudgetFieldTable(fieldRegData);
        initBudgetOperationTable(opRegData);
    }

    /**
     * Fills the condition fields from the focused node's data: the formula JSON is expanded
     * through receiveFormula, and control target and init status are set directly. With no node
     * nothing changes.
     */
    private void initCondition() {
        TreeNode currentLeftTreeNode = this.getCurrentLeftTreeNode();
        if (currentLeftTreeNode == null) {
            return;
        }
        // receiveFormula clears the condition fields when the JSON is blank, so a bill without a
        // condition shows empty fields.
        Object formulaJson = getNodeProperty("formulajson", currentLeftTreeNode);
        receiveFormula(formulaJson.toString(), "formulatranslation");
        Object controlTarget = getNodeProperty("controltarget", currentLeftTreeNode);
        Object initStatus = getNodeProperty("initstatus", currentLeftTreeNode);
        this.getModel().setValue("controltarget", controlTarget);
        this.getModel().setValue("initstatus", initStatus);
        this.getView().updateView("controltarget");
        this.getView().updateView("initstatus");
    }

    /**
     * Rebuilds the operation grid with one row per operation-type enum, in enum order. Each row
     * carries the parent node as application and the node as bill, and takes its name, number and
     * pk from the first stored registration of the same type. The grid is cleared before the node
     * check, so with no node it ends up empty.
     */
    private void initBudgetOperationTable(DynamicObject[] bdControlBizRegData) {
        DynamicObjectCollection bgOperationEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("budgetopentity");
        bgOperationEntries.clear();
        TreeNode currentNode = getCurrentLeftTreeNode();
        if (currentNode == null) {
            return;
        }
        Map<String, String> nodeData = (Map<String, String>) currentNode.getData();
        String bizUnitId = nodeData.get("id");
        String bizSystemId = currentNode.getParentid();
        DynamicObject application = BusinessDataServiceHelper.loadSingle(bizSystemId, "pmbs_structofbill");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(bizUnitId, "pmbs_structofbill");
        // Each action always gets a row, so saving writes a record for every action that has an
        // operation number and deletes any stored one whose number was cleared.
        for (BillFieldTypeEnum billFieldTypeEnum : BillFieldTypeEnum.getEnumsByType("operation")) {
            DynamicObject bgOperationEntry = bgOperationEntries.addNew();
            bgOperationEntry.set("budgetopaction", billFieldTypeEnum.getName());
            bgOperationEntry.set("budgetopactionnum", billFieldTypeEnum.getNumber());
            bgOperationEntry.set("opapplication", application);
            bgOperationEntry.set("opbill", bill);

            // Only the first matching registration is used, so one action maps to at most one
            // operation.
            for (DynamicObject bdControlBizReg : bdControlBizRegData) {
                if (StringUtils.equals(bdControlBizReg.getString("type"), billFieldTypeEnum.getNumber())) {
                    bgOperationEntry.set("budgetoppk", bdControlBizReg.getPkValue());
                    bgOperationEntry.set("bizopname", bdControlBizReg.getString("name"));
                    bgOperationEntry.set("bizopnumber", bdControlBizReg.getString("number"));
                    break;
                }
            }
        }
        this.getView().updateView("budgetopentity");
    }

    /**
     * Rebuilds the field grid with one row per field-type enum except those in ignoreFieldType.
     * Each row is labelled, given a default source, and then filled from the first stored
     * registration of the same type. The grid is cleared before the node check, so with no node it
     * stays empty.
     */
    private void initBudgetFieldTable(DynamicObject[] bdControlBizRegData) {
        DynamicObjectCollection bgFieldEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("budgetcontrolentry");
        bgFieldEntries.clear();
        TreeNode currentNode = getCurrentLeftTreeNode();
        if (currentNode == null) {
            return;
        }
        Map<String, String> nodeData = (Map<String, String>) currentNode.getData();
        String bizUnitId = nodeData.get("id");
        String bizSystemId = currentNode.getParentid();
        // 应用信息
        DynamicObject application = BusinessDataServiceHelper.loadSingle(bizSystemId, "pmbs_structofbill");
        // 单据信息
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(bizUnitId, "pmbs_structofbill");
        // This reads controltarget as just set by initCondition.
        String controlTarget = this.getModel().getDataEntity().getString("controltarget");
        for (BillFieldTypeEnum billFieldTypeEnum : BillFieldTypeEnum.getEnumsByType("field")) {
            if (ignoreFieldType(billFieldTypeEnum)) {
                continue;
            }
            DynamicObject bgFieldEntry = bgFieldEntries.addNew();
            String billFieldTypeEnumName = billFieldTypeEnum.getName();
            // A star marks required rows. Necessary types always get one, and the period row also
            // gets one under the two use targets. For example, a non-necessary period under
            // BUDGETUSE is labelled "Period*".
            if (billFieldTypeEnum.isNecessary()) {
                billFieldTypeEnumName = billFieldTypeEnum.getName() + "*";
            }
            if ((StringUtils.equals(controlTarget, BudgetControlTargetEnum.BUDGETUSE.getValue()) || StringUtils.equals(controlTarget, BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue())) && StringUtils
                    .equals(billFieldTypeEnum.getNumber(), BillFieldTypeEnum.PERIOD.getNumber())) {
                billFieldTypeEnumName = billFieldTypeEnum.getName() + "*";
            }
            bgFieldEntry.set("budgetcontroldimname", billFieldTypeEnumName);
            bgFieldEntry.set("budgetcontroldimnum", billFieldTypeEnum.getNumber());
            bgFieldEntry.set("application", application);
            bgFieldEntry.set("bill", bill);
            // New rows start at version 2, and a stored registration overwrites this with its own
            // version.
            bgFieldEntry.set("version", BigDecimal.valueOf(2L));

            // The budget type defaults to a constant, because it is chosen from a picker. Every
            // other dimension defaults to a source bill field.
            String defaultIdentify = IdentifyValueEnum.SOURCEBILLFIELD.getValue();
            if (billFieldTypeEnum.getNumber().equalsIgnoreCase(BillFieldTypeEnum.BUDGETTYPE.getNumber())) {
                defaultIdentify = IdentifyValueEnum.CONSTANT.getValue();
            }
            bgFieldEntry.set("identify", defaultIdentify);
            for (DynamicObject bdControlBizReg : bdControlBizRegData) {
                if (StringUtils.equals(bdControlBizReg.getString("type"), billFieldTypeEnum.getNumber())) {
                    bgFieldEntry.set("budgetcontrolpk", bdControlBizReg.getPkValue());
                    bgFieldEntry.set("sourcefieldname", bdControlBizReg.getString("name"));
                    bgFieldEntry.set("sourcefieldnumber", bdControlBizReg.getString("number"));
                    bgFieldEntry.set("budgetmapping", bdControlBizReg.getDynamicObject("budgetmapping"));
                    bgFieldEntry.set("isentryfield", bdControlBizReg.getBoolean("isentryfield"));
                    bgFieldEntry.set("version", bdControlBizReg.getBigDecimal("version"));
                    bgFieldEntry.set("valuemodel", bdControlBizReg.getString("valuemodel"));

                    String identity = bdControlBizReg.getString("identify");
                    // A blank stored identify falls back to source bill field, so older records
                    // without one still load as field-sourced.
                    bgFieldEntry.set("identify", StringUtils.isBlank(identity) ? IdentifyValueEnum.SOURCEBILLFIELD.getValue() : identity);
                    String formulaJson = bdControlBizReg.getString("fieldformula");
                    if (StringUtils.isNotBlank(formulaJson)) {
                        CRFormula formula = (CRFormula) SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
                        bgFieldEntry.set("fieldformula", formulaJson);
                        // The stored field formula is shown through tranExpression, which swaps
                        // field keys for their captions from the bill tree.
                        String exprTran = tranExpression(formula.getExpression(), "fieldformulatranslation");
                        bgFieldEntry.set("fieldformulatranslation", exprTran);
                    }

                    String defaultValueJson = bdControlBizReg.getString("defaultvalue");
                    if (StringUtils.isNotBlank(defaultValueJson)) {
                        CRFormula defaultValueFormula = (CRFormula) SerializationUtils.fromJsonString(defaultValueJson, CRFormula.class);
                        bgFieldEntry.set("defaultvalue", defaultValueJson);
                        // The stored translation is shown first. It is then replaced with the
                        // localized income or expense label for "IN"/"OUT", or with the looked-up
                        // name when the row is CURRENCY or BUDGET.
                        bgFieldEntry.set("defaultvaluetranslation", defaultValueFormula.getExprTran());
                        String expression = defaultValueFormula.getExpression();
                        if (expression != null) {
                            // For CURRENCY and BUDGET rows, any expression other than "IN"/"OUT"
                            // is parsed as a record id, so it must be numeric. The name is only
                            // used if the record exists and the name is non-empty.
                            if ("IN".equals(expression)) {
                                bgFieldEntry.set("defaultvaluetranslation", ResManager.loadKDString("收入", "FieldRegisterList_56", "pmgt-pmbs-formplugin"));
                            } else if ("OUT".equals(expression)) {
                                bgFieldEntry.set("defaultvaluetranslation", ResManager.loadKDString("支出", "FieldRegisterList_55", "pmgt-pmbs-formplugin"));
                            } else {
                                if ("CURRENCY".equals(billFieldTypeEnum.getNumber())) {
                                    if (QueryServiceHelper.exists("bd_currency", Long.parseLong(expression))) {
                                        DynamicObject currency = BusinessDataServiceHelper.loadSingle(Long.parseLong(expression), "bd_currency");
                                        if (currency != null) {
                                            String name = ((OrmLocaleValue) currency.get("name")).getLocaleValue();
                                            if (StringUtils.isNotEmpty(name)) {
                                                bgFieldEntry.set("defaultvaluetranslation", name);
                                            }
                                        }
                                    }
                                } else if ("BUDGET".equals(billFieldTypeEnum.getNumber())) {
                                    if (QueryServiceHelper.exists("pmbs_budgetitem", Long.parseLong(expression))) {
                                        DynamicObject budgetItem = BusinessDataServiceHelper.loadSingle(Long.parseLong(expression), "pmbs_budgetitem");
                                        if (budgetItem != null) {
                                            String name = ((OrmLocaleValue) budgetItem.get("name")).getLocaleValue();
                                            if (StringUtils.isNotEmpty(name)) {
                                                bgFieldEntry.set("defaultvaluetranslation", name);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            }
            // Once any registration was loaded, a row whose stored version came back null gets 0.
            // Unmatched rows keep the initial 2.
            if (bdControlBizRegData.length > 0 && bgFieldEntry.getBigDecimal("version") == null) {
                bgFieldEntry.set("version", BigDecimal.ZERO);
            }
        }
        this.getView().updateView("budgetcontrolentry");
    }

    /**
     * 功能说明：忽略导入的字段名称
     */
    protected boolean ignoreFieldType(BillFieldTypeEnum billFieldTypeEnum) {
        // These types never get a field-grid row, so they are never offered for registration.
        // Being protected, a subclass can change the list.
        List<BillFieldTypeEnum> enums = Arrays.asList(BillFieldTypeEnum.BILL_NO, BillFieldTypeEnum.BILL_NAME, BillFieldTypeEnum.CREATOR, BillFieldTypeEnum.CREATE_TIME, BillFieldTypeEnum.AUDITOR,
                BillFieldTypeEnum.AUDIT_TIME, BillFieldTypeEnum.CONTRACT, BillFieldTypeEnum.ENTRYID);
        return enums.contains(billFieldTypeEnum);
    }

    /**
     * Dispatch for the two buttons and for the text-field buttons registered in registerListener.
     * Each key opens a picker, a confirmation or the formula editor, and the result comes back
     * through confirmCallBack or closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_ADD:
                this.btnAdd();
                break;
            case BTN_DELETE:
                // Only a focused node is checked here. What may be deleted is decided in btnDelete
                // after the user confirms.
                TreeNode currentNode = this.getCurrentLeftTreeNode();
                if (currentNode == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择一个左树节点。", "FieldRegisterList_3", "pmgt-pmbs-formplugin"));
                    return;
                }
                ConfirmCallBackListener callBack = new ConfirmCallBackListener("btndelete", this);
                getView().showConfirm(ResManager.loadKDString("是否删除选择的单据注册信息？", "FieldRegisterList_4", "pmgt-pmbs-formplugin"), MessageBoxOptions.YesNo, callBack);
                break;
            case "sourcefieldname":
                this.updateSourceFieldName();
                break;
            case "bizopname":
                this.updateBizOperation();
                break;
            // Opens the formula editor on the stored condition JSON, or on an empty CRFormula's
            // JSON when none exists. It passes along the focused bill's entity name and its field
            // tree. The result returns under "formulatranslation" to receiveFormula.
            case "formulatranslation":
                String formula = (String) this.getModel().getValue("formulajson");
                if (StringUtils.isBlank(formula)) {
                    CRFormula crFormula = new CRFormula();
                    formula = SerializationUtils.toJsonString(crFormula);
                }
                // getSrcMainType throws if the focused node's number has no metadata, so the
                // editor only opens for a real bill entity.
                MainEntityType sourceMainType = this.getSrcMainType();
                BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);
                parameter.setIncludePKField(true);
                TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter, "formulatranslation");
                String billNodeJson = SerializationUtils.toJsonString(billTreeNode);
                this.showFormulaForm(formula, sourceMainType.getName(), billNodeJson, "formulatranslation");
                break;
            case "fieldformulatranslation":
                String fieldFormula = (String) this.getModel().getValue("fieldformula");
                if (StringUtils.isBlank(fieldFormula)) {
                    CRFormula crFormula = new CRFormula();
                    fieldFormula = SerializationUtils.toJsonString(crFormula);
                }
                MainEntityType fieldSourceMainType = this.getSrcMainType();
                BillTreeBuildParameter fieldParameter = new BillTreeBuildParameter(fieldSourceMainType);
                fieldParameter.setIncludePKField(true);
                TreeNode fieldBillTreeNode = EntityParseHelper.buildBillTreeNodes(fieldParameter, "fieldformulatranslation");
                String fieldBillNodeJson = SerializationUtils.toJsonString(fieldBillTreeNode);
                this.showFormulaForm(fieldFormula, fieldSourceMainType.getName(), fieldBillNodeJson, "fieldformulatranslation");
                break;
            // The picker is chosen by the dimension of the current field row. The project and
            // budget item lists are filtered to enabled records; the period and currency lists are
            // not. Each picker answers under its own "defaultvalue_*" id. No picker opens for
            // AMOUNT, which is typed directly and handled in propertyChanged.
            case "defaultvaluetranslation":
                int row = this.getModel().getEntryCurrentRowIndex("budgetcontrolentry");
                Object value = this.getModel().getValue("budgetcontroldimnum", row);
                if (BillFieldTypeEnum.BUDGETTYPE.getNumber().equals(value.toString())) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("pmbs_budgettype");
                    showParameter.setCloseCallBack(new CloseCallBack(this, "defaultvalue_budgettype"));
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(showParameter);
                } else if (BillFieldTypeEnum.PROJECT.getNumber().equals(value.toString())) {
                    // The list form is named by the entity type's name, and its close callback id
                    // selects the matching branch in closedCallBack.
                    BasedataEntityType dt = (BasedataEntityType) EntityMetadataCache.getDataEntityType("bd_project");
                    ListShowParameter para = ShowFormHelper.createShowListForm(dt.getName(), false);
                    para.setCloseCallBack(new CloseCallBack(this, "defaultvalue_project"));
                    QFilter filter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
                    para.getListFilterParameter().getQFilters().add(filter);
                    this.getView().showForm(para);
                } else if (BillFieldTypeEnum.BUDGET.getNumber().equals(value.toString())) {
                    BasedataEntityType dt = (BasedataEntityType) EntityMetadataCache.getDataEntityType("pmbs_budgetitem");
                    ListShowParameter para = ShowFormHelper.createShowListForm(dt.getName(), false);
                    para.setCloseCallBack(new CloseCallBack(this, "defaultvalue_budget"));
                    QFilter filter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
                    para.getListFilterParameter().getQFilters().add(filter);
                    this.getView().showForm(para);
                } else if (BillFieldTypeEnum.PERIOD.getNumber().equals(value.toString())) {
                    BasedataEntityType dt = (BasedataEntityType) EntityMetadataCache.getDataEntityType("bd_period");
                    ListShowParameter para = ShowFormHelper.createShowListForm(dt.getName(), false);
                    para.setCloseCallBack(new CloseCallBack(this, "defaultvalue_period"));
                    this.getView().showForm(para);
                } else if (BillFieldTypeEnum.CURRENCY.getNumber().equals(value.toString())) {
                    BasedataEntityType dt = (BasedataEntityType) EntityMetadataCache.getDataEntityType("bd_currency");
                    ListShowParameter para = ShowFormHelper.createShowListForm(dt.getName(), false);
                    para.setCloseCallBack(new CloseCallBack(this, "defaultvalue_currency"));
                    this.getView().showForm(para);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads "number" from the focused node's data and returns that entity's type. If no metadata
     * has that number, it throws a business error naming it.
     */
    public MainEntityType getSrcMainType() {
        TreeNode currentLeftTreeNode = this.getCurrentLeftTreeNode();
        String srcEntityNumber = (String) getNodeProperty("number", currentLeftTreeNode);
        boolean isMeta = MetadataDao.checkNumber(srcEntityNumber);
        if (!isMeta)
            throw new KDBizException(
                    String.format(ResManager.loadKDString("number为%1$s的元数据不存在。", "FieldRegisterList_57", "pmgt-pmbs-formplugin"), srcEntityNumber));
        return EntityMetadataCache.getDataEntityType(srcEntityNumber);
    }

    /**
     * Opens botp_formula modally with the formula JSON, entity name, field tree JSON and function
     * list. The close callback id is the caller's control key, so closedCallBack sends the result
     * to receiveFormula with that same key.
     */
    private void showFormulaForm(String formulaJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_formula");
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // The function list is built for the same control key, so the condition editor also offers
        // the cloud function.
        String funcsXML = this.getFuncsXML(this, sourceCtrlKey);
        showParameter.getCustomParams().put("functiontypes", funcsXML);

        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Starts from the common functions. For the condition editor it adds all the business-cloud
     * function groups but only the single function with id GetSrcEntityNumber. Conversion rule
     * plugins may then change the set through fireLoadFuncTypes. The XML is cached in the given
     * plugin's page cache as well as returned.
     */
    public String getFuncsXML(AbstractFormPlugin plugin, String sourceCtrlKey) {
        FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
        // Only the condition editor gets the cloud additions; the field formula editor sees just
        // the common functions plus whatever the plugins add.
        if (StringUtils.equals("formulatranslation", sourceCtrlKey)) {
            FunctionTypes cloudFunc = ConvertFuncLoader.loadBizCloudFuncTypes();
            functionTypes.getFunctionGroups().addAll(cloudFunc.getFunctionGroups());
            List<FunctionType> functionTypesList = cloudFunc.getFunctionTypes();
            if (!functionTypesList.isEmpty()) {
                Optional<FunctionType> first = functionTypesList.stream().filter(o -> StringUtils.equals(o.getId(), "GetSrcEntityNumber")).findFirst();
                first.ifPresent(functionType -> functionTypes.getFunctionTypes().add(functionType));
            }
        }
        // The plugin proxy is built on first use from the focused bill, so its plugins see this
        // bill's entity as both source and target.
        LoadFuncTypesEventArgs args = new LoadFuncTypesEventArgs(functionTypes);
        this.getRuleSetPlugInProxy().fireLoadFuncTypes(args);
        String funcsXML = FunctionTypes.serializeToXML(args.getFuncTypes());
        plugin.getPageCache().put("functiontypes", funcsXML);
        return funcsXML;
    }

    private ConvertRuleSetPlugInProxy ruleSetPlugInProxy;

    /**
     * Built once per plugin instance from the focused bill and reused afterwards. Source and
     * target context are both that bill's entity; its link set's conversion rule plugins are
     * collected once.
     */
    public ConvertRuleSetPlugInProxy getRuleSetPlugInProxy() {
        if (ruleSetPlugInProxy != null) {
            return ruleSetPlugInProxy;
        }

        BillEntityType srcMainType = null;
        BillEntityType tgtMainType = null;
        List<CRPlugin> plugins = new ArrayList<>();
        String srcEntityNumber = getSrcMainType().getName();
        if (StringUtils.isNotBlank(srcEntityNumber)) {
            srcMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(srcEntityNumber);
            LinkSetElement srcLinkSet = ConvertMetaServiceHelper.loadLinkSet(srcEntityNumber);
            if (srcLinkSet != null && srcLinkSet.getConvRulePlugIns() != null) {
                plugins.addAll(srcLinkSet.getConvRulePlugIns());
            }
        }
        String tgtEntityNumber = getSrcMainType().getName();
        if (StringUtils.isNotBlank(tgtEntityNumber)) {
            tgtMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(tgtEntityNumber);
            LinkSetElement tgtLinkSet = ConvertMetaServiceHelper.loadLinkSet(tgtEntityNumber);
            if (tgtLinkSet != null && tgtLinkSet.getConvRulePlugIns() != null && !tgtEntityNumber.equals(srcEntityNumber)) {
                plugins.addAll(tgtLinkSet.getConvRulePlugIns());
            }
        }
        ruleSetPlugInProxy = new ConvertRuleSetPlugInProxy(plugins);
        ruleSetPlugInProxy.setContext(srcMainType, tgtMainType);
        return ruleSetPlugInProxy;
    }

    // 单据操作注册
    private void updateBizOperation() {
        // Opens pmbs_eventfield in operation mode. The ids come from the focused node's
        // structofbill row: for an application node only the application id, for a bill node the
        // bill id and its parent, and for other types both stay null. The result returns under
        // "operation".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmbs_eventfield");
        TreeNode leftClickNode = this.getCurrentLeftTreeNode();
        if (leftClickNode == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择一个左树节点。", "FieldRegisterList_3", "pmgt-pmbs-formplugin"));
            return;
        }
        Map<String, Object> customs = new HashMap<>(16);
        String bizSystemId = null;
        String bizUnitId = null;
        // The node id is parsed as a number, and the structofbill row it finds must exist.
        DynamicObject biz = this.billListUtil.queryFieldTableByID(Long.valueOf(leftClickNode.getId()));
        String billType = biz.getString("billtype");
        if (this.billType_application.equals(billType)) {
            bizSystemId = biz.getString("id");
        } else if (this.billType_bill.equals(billType)) {
            bizUnitId = biz.getString("id");
            bizSystemId = biz.getString("parent");
        }
        customs.put("application", bizSystemId);
        customs.put("bill", bizUnitId);
        customs.put("formtype", "operation");
        showParameter.setCustomParams(customs);
        CloseCallBack closeCallBack = new CloseCallBack(this, "operation");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("单据操作注册", "FieldRegisterList_28", "pmgt-pmbs-formplugin"));
        this.getView().showForm(showParameter);
    }

    /**
     * With a focused node id, the node is found in the cached tree, searching up to depth 10.
     * Without focus, a fresh tree is built and its first bill node returned, so callers can get a
     * node even before the user clicks one.
     */
    private TreeNode getCurrentLeftTreeNode() {
        TreeView treeView = getControl(treeviewap);
        String nodeId = treeView.getTreeState().getFocusNodeId();
        if (nodeId != null) {
            TreeNode leftTree = this.getCacheLeftRoot();
            return leftTree.getTreeNode(nodeId, 10);
        } else {
            // 获取树节点为空，默认获取列表第一个单据
            TreeNode leftNode = this.billListUtil.getUserBillTree();
            // An empty user tree yields null, which every caller checks before using the node.
            if (leftNode == null) {
                return null;
            }
            return BillListUtil.getFirstBillNode(leftNode);
        }
    }

    /**
     * 应用下 添加单据
     */
    private void btnAdd() {
        // Only nodes not marked as from outside open the inside-bill picker. "isFromOuter" absent
        // or "false" qualifies, and any other value does nothing.
        TreeNode currentNode = this.getCurrentLeftTreeNode();
        if (currentNode == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择一个左树节点。", "FieldRegisterList_3", "pmgt-pmbs-formplugin"));
            return;
        }
        Map<String, String> nodeData = (Map<String, String>) currentNode.getData();
        // The flag is stored as text in the node data, so it is compared as a string.
        if (nodeData.get("isFromOuter") == null || nodeData.get("isFromOuter").equals("false")) {
            this.showAddInsideBillForm();
        }
    }

    /**
     * A node counts as a bill only when its data map's "billType" equals the bill type number. A
     * null node or missing data gives false.
     */
    private boolean checkNodeIsBill(TreeNode node) {
        if (node != null && node.getData() != null) {
            Map<String, String> nodeData = (Map<String, String>) node.getData();
            String billType = nodeData.get("billType");
            return billType != null && billType.equals(this.billType_bill);
        }
        return false;
    }

    /**
     * Opens pmbs_addinsidebill as a 1200 by 650 modal list in add-new status. Its custom params
     * turn off the extension and menu-order display. The selected rows return under
     * "addInsideBill" to addInsideBill.
     */
    private void showAddInsideBillForm() {
        ListShowParameter formShowParameter = ShowFormHelper.createShowListForm("pmbs_addinsidebill", true);
        CloseCallBack closeCallBack = new CloseCallBack(this, "addInsideBill");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCaption(ResManager.loadKDString("内部系统控制单据注册", "FieldRegisterList_5", "pmgt-pmbs-formplugin"));
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("650");
        css.setWidth("1200");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        Map<String, Object> customParams = new HashMap<>(10);
        customParams.put("showExt", "false");
        customParams.put("showFormBillByMenuOrder", "false");
        formShowParameter.setCustomParams(customParams);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Collects the structofbill ids to delete according to the node type, then deletes them in one
     * transaction and rebuilds the tree. For example, deleting a bill that is the only child of
     * application A, where A is the only child of a non-root cloud C, yields ids A, C and the
     * bill. Root nodes are refused, and a bill with prefab registrations or a cloud whose
     * applications have registrations is refused.
     */
    private void btnDelete() {
        TreeNode currentNode = this.getCurrentLeftTreeNode();
        if (currentNode == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择一个左树节点。", "FieldRegisterList_3", "pmgt-pmbs-formplugin"));
            return;
        }
        String currentNodeId = currentNode.getId();
        String billTreeType = getBillTypeOfNode(currentNode);
        List<String> deleteIds = new ArrayList<>(16);
        // Application node: its bills are collected, the application id is added back, and the
        // parent is removed too when the application was its only child and the parent is not the
        // root.
        if (this.billType_application.equals(billTreeType)) {
            deleteIds.add(currentNodeId);
            // getBillIdByApplication returns a new list holding only the bills, which is why the
            // application id is appended again below.
            deleteIds = getBillIdByApplication(deleteIds);
            String parentId = currentNode.getParentid();
            TreeNode root = getCacheLeftRoot();
            // The parent is searched in the cached tree to depth 4. If it is not found, only the
            // application and its bills go.
            TreeNode parentNode = root.getTreeNode(parentId, 4);
            if (parentNode != null && checkParentHaveOneChild(parentNode.getId(), currentNodeId) && !EventBillTreeTypeEnum.ROOT.getNumber().equals(getBillTypeOfNode(parentNode))) {
                deleteIds.add(parentNode.getId());
            }
            deleteIds.add(currentNodeId);
        } else if (this.billType_bill.equals(billTreeType)) {
            // The bill's number is its fieldtable, which identifies its registrations in the
            // deletion below.
            Object number = ((HashMap) currentNode.getData()).get("number");

            QFilter qFilter = new QFilter("bizunitid", "=", Long.parseLong(currentNodeId));
            QFilter isPreFab = new QFilter("isprefab", "=", "1");
            // Any registration of this unit marked prefab ("1") blocks the deletion before
            // anything is removed.
            DynamicObjectCollection fields = QueryServiceHelper.query("pmbs_bgcontrolbizreg", "id", new QFilter[] { qFilter, isPreFab });

            // 判断该单据是否是预制的 如果是预制的则不能删除数据
            if (!fields.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("该单据为预制数据不能删除。",
                        "FieldRegisterList_48", "pmgt-pmbs-formplugin"));
                return;
            }
            // 删除操作规则配置
            // The rules go with the bill, before its nodes, while the grid still holds its
            // operation rows and its node is focused.
            deleteOpBizRuleSet();

            //如果该单据拥有字段，需要先删除该单据下字段
            if (this.ownUnitField(currentNodeId)) {
                QFilter numberFilter = new QFilter("fieldtable", "=", number);
                numberFilter.and("bizunitid", "=", Long.parseLong(currentNodeId));
                DeleteServiceHelper.delete("pmbs_bgcontrolbizreg", numberFilter.toArray());
            }
            // When the bill is its parent's only child, the parent goes too, and so does the
            // grandparent under the same only-child rule unless it is the root. The parent must be
            // present in the cached tree.
            String parentId = currentNode.getParentid();
            if (checkParentHaveOneChild(parentId, currentNodeId)) {
                deleteIds.add(parentId);
                TreeNode root = getCacheLeftRoot();
                TreeNode parentNode = root.getTreeNode(parentId, 4);
                // root.getTreeNode is searched to depth 4. A null grandparent means only the
                // parent is added.
                TreeNode pParentNode = root.getTreeNode(parentNode.getParentid(), 4);
                // 上级节点若也只剩这一个子节点且不是根节点，一并删除
                if (pParentNode != null && checkParentHaveOneChild(pParentNode.getId(), parentId) && !EventBillTreeTypeEnum.ROOT.getNumber().equals(getBillTypeOfNode(pParentNode))) {
                    deleteIds.add(pParentNode.getId());
                }
            }
            deleteIds.add(currentNodeId);
        } else if (EventBillTreeTypeEnum.ROOT.getNumber().equals(billTreeType)) {
            getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "FieldRegisterList_10", "pmgt-pmbs-formplugin"));
        } else if (this.billType_cloud.equals(billTreeType)) {
            // 删除云节点，需要判断其下应用的单据是否拥有字段
            List<String> applicationIds = this.getApplicationByCloud(currentNode.getId());
            // The cloud is refused if any registration lists one of its applications as
            // bizsystemid. This check looks only at registrations, not at whether bills exist.
            if (checkCloudFields(applicationIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("应用下单据拥有字段的单据不能删除。", "FieldRegisterList_11", "pmgt-pmbs-formplugin"));
                return;
            }
            // The cloud, its applications and their bills are all collected, so the whole subtree
            // goes in one delete.
            List<String> billIds = this.getBillIdByApplication(applicationIds);
            applicationIds.add(currentNode.getId());
            applicationIds.addAll(billIds);
            deleteIds.addAll(applicationIds);
        }
        // The rule and registration deletions for a bill happen above and are not part of this
        // transaction, which covers only the structofbill rows.
        if (!deleteIds.isEmpty()) {
            try (TXHandle th = TX.required()) {
                try {
                    // Ids are parsed to Long for the "in" filter. An id collected twice just
                    // appears twice in the list.
                    List<Long> collect = deleteIds.stream().map(Long::parseLong).collect(Collectors.toList());
                    DeleteServiceHelper.delete("pmbs_structofbill", new QFilter[] { new QFilter("id", "in", collect) });
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "FieldRegisterList_46", "pmgt-pmbs-formplugin"));
                    this.initLeftTree(null);
                } catch (Exception e) {
                    th.markRollback();
                    // A failed delete is rolled back and rethrown as a business error with the
                    // cause's message.
                    throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%s。", "FieldRegisterList_47", "pmgt-pmbs-formplugin"), e.getMessage()));
                }
            }
        }
    }

    /**
     * True when any registration has this unit id. btnDelete uses it to decide whether the unit's
     * registrations must be removed.
     */
    private boolean ownUnitField(String bizUnitId) {
        QFilter qFilter = new QFilter("bizunitid", "=", Long.parseLong(bizUnitId));
        DynamicObjectCollection fields = QueryServiceHelper.query("pmbs_bgcontrolbizreg", "id", new QFilter[] { qFilter });
        return fields != null && !fields.isEmpty();
    }

    /**
     * Returns the "billType" entry of the node data, or null when the node has no data.
     */
    private String getBillTypeOfNode(TreeNode node) {
        String billType = null;
        Map<String, String> nodeData = (Map<String, String>) node.getData();
        if (nodeData != null) {
            billType = nodeData.get("billType");
        }
        return billType;
    }

    /**
     * Reads up to three child ids of the parent, stopping once more than two are found. It returns
     * true when there are none, or when the only child is childId. For example, children [5] with
     * childId "5" give true, while [5, 6] give false.
     */
    private boolean checkParentHaveOneChild(String parentId, String childId) {
        List<String> childIds = new ArrayList<>(16);
        QFilter parentFilter = new QFilter("parent", "=", Long.parseLong(parentId));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("checkParentHaveOneChild", "pmbs_structofbill", "id", new QFilter[] { parentFilter }, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String id = row.getString("id");
                childIds.add(id);
                // Three ids are enough to know the answer is false, so the scan stops early
                // instead of reading every child.
                if (childIds.size() > 2) {
                    break;
                }
            }
            dataSet.close();
            if (childIds.isEmpty()) {
                return true;
            }
            if (childIds.size() == 1 && childId.equals(childIds.get(0))) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the ids of the cloud's direct children. The list is mutable, and btnDelete appends
     * further ids to it.
     */
    private List<String> getApplicationByCloud(String cloudId) {
        List<String> applicationIds = new ArrayList<>(16);
        QFilter parentFilter = new QFilter("parent", "=", Long.parseLong(cloudId));
        DataSet applications = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmbs_structofbill", "id", new QFilter[] { parentFilter }, null);
        while (applications.hasNext()) {
            Row row = applications.next();
            applicationIds.add(row.getString("id"));
        }
        applications.close();
        return applicationIds;
    }

    /**
     * Returns the ids of all direct children of the given nodes, parsed to Long for the "in"
     * filter.
     */
    private List<String> getBillIdByApplication(List<String> applicationIds) {
        List<String> billIds = new ArrayList<>(16);
        QFilter parentFilter = new QFilter("parent", "in", applicationIds.stream().map(Long::parseLong).toArray());
        DataSet bills = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmbs_structofbill", "id", new QFilter[] { parentFilter }, null);
        while (bills.hasNext()) {
            Row row = bills.next();
            billIds.add(row.getString("id"));
        }
        bills.close();
        return billIds;
    }

    /**
     * An empty list returns false without querying. Otherwise any registration whose bizsystemid
     * is one of these ids counts.
     */
    private boolean checkCloudFields(List<String> applicationIds) {
        if (!applicationIds.isEmpty()) {
            QFilter bizSystemIdFilter = new QFilter("bizsystemid", "in", applicationIds.stream().map(Long::parseLong).toArray());
            return QueryServiceHelper.exists("pmbs_bgcontrolbizreg", new QFilter[] { bizSystemIdFilter });
        }
        return false;
    }

    /**
     * Opens pmbs_eventfield in field mode for a bill node. It passes the parent id as application,
     * the node id as bill and the isFromOuter flag. The result returns under "field" to
     * buildBudgetFieldTable. Non-bill nodes get a tip instead.
     */
    private void updateSourceFieldName() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmbs_eventfield");
        TreeNode currentNode = this.getCurrentLeftTreeNode();
        // checkNodeIsBill also returns false for a null node, so the else branch covers both
        // having no node and having a non-bill node.
        if (currentNode != null && this.checkNodeIsBill(currentNode)) {
            Map<String, Object> customs = new HashMap<>(16);
            Map<String, String> nodeData = (Map<String, String>) currentNode.getData();
            String isFromOuter = nodeData.get("isFromOuter");
            String bizUnitId = nodeData.get("id");
            String bizSystemId = currentNode.getParentid();

            customs.put("application", bizSystemId);
            customs.put("bill", bizUnitId);
            customs.put("isFromOuter", isFromOuter);
            customs.put("formtype", "field");
            showParameter.setCustomParams(customs);
            CloseCallBack fieldCloseCallBack = new CloseCallBack(this, "field");
            showParameter.setCloseCallBack(fieldCloseCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择一个单据。", "FieldRegisterList_14", "pmgt-pmbs-formplugin"));
        }
    }

    /**
     * Works like the page's first load: the tree is rebuilt, focus goes to the first bill, that
     * bill's registrations are loaded, and editing is turned off.
     */
    private void barRefresh() {
        this.initLeftTree(null);
        TreeNode leftNode = this.billListUtil.getUserBillTree();
        TreeNode firstNode = BillListUtil.getFirstBillNode(leftNode);
        if (firstNode == null) {
            return;
        }
        // The first bill is loaded whatever node was focused before the refresh.
        this.initRightTable(firstNode.getId());
        this.editRightTable(Boolean.FALSE);
    }

    /**
     * Routes every modal result by its action id, whether it comes from the pickers, the formula
     * editor or the inside-bill list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object backData;
        switch (actionId) {
            // Only a ListSelectedRowCollection triggers registration. The focused node is
            // re-clicked either way so the grids reload.
            case "addInsideBill":
                backData = closedCallBackEvent.getReturnData();
                if (backData != null && backData.getClass().equals(ListSelectedRowCollection.class)) {
                    this.addInsideBill((ListSelectedRowCollection) backData);
                }
                this.clickLeftTreeNode(this.getCurrentLeftTreeNode());
                break;
            // The picker may ask for a follow-up page through "opennewpage". openNewPage then
            // reopens pmbs_eventfield, whose close returns under the formtype in the data. The
            // current return data is still applied to the selected row.
            case "field":
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // The flag is cast to Boolean only after the null check, so a missing flag skips
                // the follow-up page.
                if (returnData != null && returnData.get("opennewpage") != null && (Boolean) returnData.get("opennewpage")) {
                    this.openNewPage(returnData);
                }
                Tab tab = getControl("tabap");
                tab.activeTab("field");
                this.buildRightTable(returnData);
                break;
            case "operation":
                returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData != null && returnData.get("opennewpage") != null && (Boolean) returnData.get("opennewpage")) {
                    this.openNewPage(returnData);
                }
                tab = getControl("tabap");
                tab.activeTab("operation");
                this.buildRightTable(returnData);
                break;
            case "formulatranslation":
                backData = closedCallBackEvent.getReturnData();
                this.receiveFormula(backData, actionId);
                break;
            case "fieldformulatranslation":
                backData = closedCallBackEvent.getReturnData();
                this.receiveFormula(backData, actionId);
                break;
            // The budget type picker returns a plain string, which is stored as the expression.
            // Only "OUT" and "IN" get a translation and a visible label. Any other string is
            // stored as an expression with neither.
            case "defaultvalue_budgettype":
                backData = closedCallBackEvent.getReturnData();
                if (backData instanceof String) {
                    String budgetType = backData.toString();
                    CRFormula formula = new CRFormula();
                    formula.setExpression(budgetType);
                    if ("OUT".equals(backData.toString())) {
                        formula.setExprTran(ResManager.loadKDString("支出", "FieldRegisterList_55", "pmgt-pmbs-formplugin"));
                    } else if ("IN".equals(backData.toString())) {
                        formula.setExprTran(ResManager.loadKDString("收入", "FieldRegisterList_56", "pmgt-pmbs-formplugin"));
                    }
                    String json = SerializationUtils.toJsonString(formula);

                    int row = this.getModel().getEntryCurrentRowIndex("budgetcontrolentry");
                    this.getModel().setValue("defaultvalue", json, row);
                    if ("OUT".equals(backData.toString())) {
                        this.getModel().setValue("defaultvaluetranslation", ResManager.loadKDString("支出", "FieldRegisterList_55", "pmgt-pmbs-formplugin"), row);
                    } else if ("IN".equals(backData.toString())) {
                        this.getModel().setValue("defaultvaluetranslation", ResManager.loadKDString("收入", "FieldRegisterList_56", "pmgt-pmbs-formplugin"), row);
                    }
                }
                break;
            // The project, budget item, period and currency branches share one pattern: the first
            // selected row's pk becomes the expression and the record's name the translation, both
            // written into the current field row.
            case "defaultvalue_project":
                backData = closedCallBackEvent.getReturnData();
                if (backData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection rData = (ListSelectedRowCollection) backData;
                    if (StringUtils.isBlank(backData) || rData.size() == 0) {
                        break;
                    }
                    // The pk is cast to Long, so the picked list must use numeric primary keys.
                    Long pkId = (Long) rData.get(0).getPrimaryKeyValue();
                    DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_project");
                    DynamicObject project = BusinessDataServiceHelper.loadSingle(pkId, dt);
                    CRFormula formula = new CRFormula();
                    formula.setExprTran(project.getString("name"));
                    formula.setExpression(pkId.toString());
                    String json = SerializationUtils.toJsonString(formula);

                    int row = this.getModel().getEntryCurrentRowIndex("budgetcontrolentry");
                    this.getModel().setValue("defaultvalue", json, row);
                    this.getModel().setValue("defaultvaluetranslation", formula.getExprTran(), row);
                }
                break;
            case "defaultvalue_budget":
                backData = closedCallBackEvent.getReturnData();
                if (backData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection rData = (ListSelectedRowCollection) backData;
                    if (StringUtils.isBlank(backData) || rData.size() == 0) {
                        break;
                    }
                    Long pkId = (Long) rData.get(0).getPrimaryKeyValue();
                    DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmbs_budgetitem");
                    DynamicObject budget = BusinessDataServiceHelper.loadSingle(pkId, dt);
                    CRFormula formula = new CRFormula();
                    formula.setExprTran(budget.getString("name"));
                    formula.setExpression(pkId.toString());
                    String json = SerializationUtils.toJsonString(formula);

                    int row = this.getModel().getEntryCurrentRowIndex("budgetcontrolentry");
                    this.getModel().setValue("defaultvalue", json, row);
                    this.getModel().setValue("defaultvaluetranslation", formula.getExprTran(), row);
                }
                break;
            // Writing defaultvaluetranslation may reach propertyChanged, whose branch for that
            // field acts only on AMOUNT rows and on empty PERIOD text. A named period therefore
            // keeps the JSON set here.
            case "defaultvalue_period":
                backData = closedCallBackEvent.getReturnData();
                if (backData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection rData = (ListSelectedRowCollection) backData;
                    if (StringUtils.isBlank(backData) || rData.size() == 0) {
                        break;
                    }
                    Long pkId = (Long) rData.get(0).getPrimaryKeyValue();
                    DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_period");
                    DynamicObject period = BusinessDataServiceHelper.loadSingle(pkId, dt);
                    CRFormula formula = new CRFormula();
                    formula.setExprTran(period.getString("name"));
                    formula.setExpression(pkId.toString());
                    String json = SerializationUtils.toJsonString(formula);

                    int row = this.getModel().getEntryCurrentRowIndex("budgetcontrolentry");
                    this.getModel().setValue("defaultvalue", json, row);
                    this.getModel().setValue("defaultvaluetranslation", formula.getExprTran(), row);
                }
                break;
            case "defaultvalue_currency":
                backData = closedCallBackEvent.getReturnData();
                if (backData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection rData = (ListSelectedRowCollection) backData;
                    if (StringUtils.isBlank(backData) || rData.size() == 0) {
                        break;
                    }
                    Long pkId = (Long) rData.get(0).getPrimaryKeyValue();
                    DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_currency");
                    DynamicObject currency = BusinessDataServiceHelper.loadSingle(pkId, dt);
                    CRFormula formula = new CRFormula();
                    formula.setExprTran(currency.getString("name"));
                    formula.setExpression(pkId.toString());
                    String json = SerializationUtils.toJsonString(formula);

                    int row = this.getModel().getEntryCurrentRowIndex("budgetcontrolentry");
                    this.getModel().setValue("defaultvalue", json, row);
                    this.getModel().setValue("defaultvaluetranslation", formula.getExprTran(), row);
                }
                break;
            default:
                break;
        }
    }

    /**
     * For the condition, the JSON, the translated expression, the description and the raw
     * expression are stored. For a field formula, the JSON is stored with the description as its
     * translation. A blank result clears what the key names: the condition fields, or the row's
     * field formula.
     */
    private void receiveFormula(Object formulaJson, String callbackKey) {
        // Keys are compared ignoring case, and any other key leaves the model unchanged. The
        // expression translation is computed for both kinds but stored only for the condition.
        if (StringUtils.isNotBlank(formulaJson)) {
            CRFormula formula = (CRFormula) SerializationUtils.fromJsonString(formulaJson.toString(), CRFormula.class);
            String conditionFormula = formula.getExpression();
            // The translation always uses the "formulatranslation" field tree to look up captions.
            String conditionTran = this.tranExpression(conditionFormula, "formulatranslation");
            String conditionDesc = formula.getExprDesc();
            if ("formulatranslation".equalsIgnoreCase(callbackKey)) {
                this.getModel().setValue("formulajson", formulaJson);
                this.getModel().setValue("formulatranslation", conditionTran);
                this.getModel().setValue("conditiondesc", conditionDesc);
                this.getModel().setValue("conditionformula", conditionFormula);
            } else if ("fieldformulatranslation".equalsIgnoreCase(callbackKey)) {
                this.getModel().setValue("fieldformula", formulaJson);
                this.getModel().setValue("fieldformulatranslation", conditionDesc);
            }
        } else if ("formulatranslation".equalsIgnoreCase(callbackKey)) {
            this.getModel().setValue("formulajson", null);
            this.getModel().setValue("formulatranslation", null);
            this.getModel().setValue("conditiondesc", null);
            this.getModel().setValue("conditionformula", null);
        } else if ("fieldformulatranslation".equalsIgnoreCase(callbackKey)) {
            this.getModel().setValue("fieldformula", null);
            this.getModel().setValue("fieldformulatranslation", null);
        }
    }

    /**
     * After "btndelete" the focused node is clicked again to refresh the grids. "bardelete" deletes
     * the selected rows' registrations, then reloads the node the same way.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a Yes answer acts. Both deletions re-click the focused node afterwards so the grids
        // show what remains.
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes) {
            switch (e.getCallBackId()) {
                case BTN_DELETE:
                    this.btnDelete();
                    this.clickLeftTreeNode(this.getCurrentLeftTreeNode());
                    break;
                case BAR_DELETE:
                    this.barDelete();
                    this.clickLeftTreeNode(this.getCurrentLeftTreeNode());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Deletes the stored registrations of the selected rows of the current tab's grid, and for
     * operation rows the focused bill's rules of their actions.
     */
    private void barDelete() {
        // Rows whose pk is 0 were never stored, so they are skipped. The stored registrations of
        // the selected rows are deleted by id.
        Tab tab = getControl("tabap");
        boolean isField = "field".equals(tab.getCurrentTab());
        String entrySymbol = isField ? "budgetcontrolentry" : "budgetopentity";
        EntryGrid entryGrid = this.getView().getControl(entrySymbol);
        DynamicObjectCollection entries = this.getModel().getEntryEntity(entrySymbol);
        List<Long> pks = new ArrayList<>(16);
        Set<String> actions = new HashSet<>(16);
        // getSelectRows supplies indexes into the model collection of the same entry, so
        // entries.get(row) reads the selected row.
        for (int row : entryGrid.getSelectRows()) {
            long pk = entries.get(row).getLong(isField ? "budgetcontrolpk" : "budgetoppk");
            if (pk != 0L) {
                pks.add(pk);
                if (!isField) {
                    actions.add(entries.get(row).getString("budgetopactionnum"));
                }
            }
        }
        // The delete runs even when no selected row was stored, in which case the id list is
        // empty.
        DeleteServiceHelper.delete("pmbs_bgcontrolbizreg", new QFilter[] { new QFilter("id", "in", pks) });
        // Rules are removed only for operation rows that were stored, using the focused node's
        // entity number and the distinct action numbers collected above.
        if (!actions.isEmpty()) {
            String entityNumber = ((Map<String, String>) this.getCurrentLeftTreeNode().getData()).get("number");
            new OpBizRuleSupport(entries).deleteOpBizRule(entityNumber, actions);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "FieldRegisterList_46", "pmgt-pmbs-formplugin"));
    }

    /**
     * Checks each selected form's runtime entity metadata. A form with no metadata, or with dev
     * type "2", aborts the whole batch before anything is registered. The valid numbers are then
     * registered through OuterBillRegisterService under the inside root node, and the tree is
     * rebuilt.
     */
    private void addInsideBill(ListSelectedRowCollection rowDatas) {
        List<String> returnBillNums = new ArrayList<>(16);
        for (ListSelectedRow row : rowDatas) {
            String number = String.valueOf(row.getNumber());
            log.info("当前注册单据标识为: {}", number);
            EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(number, MetaCategory.Form), MetaCategory.Entity);
            // The check runs row by row, but no registration happens until every row has passed.
            if (entityMeta != null && !entityMeta.getDevType().equals("2")) {
                returnBillNums.add(number);
            } else {
                throw new KDBizException(ResManager.loadKDString("请选择原单进行注册。", "FieldRegisterList_49", "pmgt-pmbs-formplugin"));
            }
        }
        if (!returnBillNums.isEmpty()) {
            OuterBillRegisterService registerService = new OuterBillRegisterService();
            // INSIDE_NODE_ID is cached by cacheTopNodeId during initLeftTree, so the tree must
            // have been built on this page.
            String insideNodeId = getPageCache().get("INSIDE_NODE_ID");
            registerService.dealOuterBill(returnBillNums, insideNodeId);
            initLeftTree(null);
        }
    }

    /**
     * Creates structofbill nodes for the clouds and applications in app2Cloud whose numbers are
     * not in numbers, saving the clouds before the applications.
     */
    private void append2DB(String insideNodeId, DynamicObjectCollection appInfos, Map<String, String> app2Cloud, Set<String> numbers) {
        // Cloud numbers already present are removed first, so only missing clouds are created,
        // under insideNodeId and once each.
        Set<String> cloudNumbers = new HashSet<>(16);
        cloudNumbers.addAll(app2Cloud.values());
        cloudNumbers.removeAll(numbers);
        if (!cloudNumbers.isEmpty()) {
            List<DynamicObject> dynamicObjects = new ArrayList<>(cloudNumbers.size());
            for (DynamicObject appInfo : appInfos) {
                String cloudNumber = appInfo.getString("bizcloud.number");
                if (cloudNumbers.remove(cloudNumber)) {
                    String appNumber = appInfo.getString("bizcloud.name");
                    DynamicObject node = createNode(appNumber, cloudNumber, insideNodeId, null, null, this.billType_cloud, false);
                    dynamicObjects.add(node);
                }
                if (cloudNumbers.isEmpty()) {
                    break;
                }
            }
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        }
        // For each missing application, the parent cloud's row is found by its number. That cloud
        // row must exist, which the earlier cloud save ensures for new clouds.
        Set<String> appNumberSet = new HashSet<>(16);
        appNumberSet.addAll(app2Cloud.keySet());
        appNumberSet.removeAll(numbers);
        if (!appNumberSet.isEmpty()) {
            List<DynamicObject> dynamicObjects = new ArrayList<>(appNumberSet.size());
            for (DynamicObject appInfo : appInfos) {
                String appNumber = appInfo.getString("number");
                if (appNumberSet.contains(appNumber)) {
                    String appName = appInfo.getString("name");
                    String cloudNumber = appInfo.getString("bizcloud.number");
                    QFilter qFilter = new QFilter("number", "=", cloudNumber);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmbs_structofbill", "id,number", qFilter.toArray());
                    DynamicObject node = createNode(appName, appNumber, dynamicObject.getString("id"), null, null, this.billType_bill, false);
                    dynamicObjects.add(node);
                    appNumberSet.remove(cloudNumber);
                }
                if (appNumberSet.isEmpty()) {
                    break;
                }
            }
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Reopens pmbs_eventfield with the returned map as its parameters. Its close callback id is
     * the map's formtype, so the next result lands again in the "field" or "operation" branch.
     */
    private void openNewPage(Map<String, Object> returnData) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmbs_eventfield");
        showParameter.setCustomParams(returnData);
        // formtype must be present in the returned map, because it names the callback.
        CloseCallBack closeCallBack = new CloseCallBack(this, (String) returnData.get("formtype"));
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * The top-level node ids are cached before the tree is drawn. The whole tree is also
     * serialized into the page cache, because getCurrentLeftTreeNode searches that copy. Focus goes
     * to curNode when given, otherwise to the first bill.
     */
    private void initLeftTree(TreeNode curNode) {
        // The tree is rebuilt from billListUtil on every call. The top node ids and the tree JSON
        // are cached here, and getCurrentLeftTreeNode and the delete logic rely on that cached
        // copy.
        TreeView treeLeft = this.getView().getControl(treeviewap);
        // 左树
        TreeNode leftNode = this.billListUtil.getUserBillTree();
        TreeNode firstNode = BillListUtil.getFirstBillNode(leftNode);
        this.cacheTopNodeId(leftNode);
        // The view's nodes are cleared before the new tree is added, so a rebuild does not
        // duplicate nodes.
        treeLeft.deleteAllNodes();
        treeLeft.updateNode(leftNode);
        this.cacheLeftRoot(leftNode);
        treeLeft.addNode(leftNode);
        if (curNode != null) {
            treeLeft.focusNode(curNode);
        } else if (firstNode != null) {
            treeLeft.focusNode(firstNode);
        }
        // 设置树展开信息
        this.spreadAllNode(leftNode);
    }

    /**
     * Marks this node and every descendant as opened, depth first. A null node or a leaf without
     * children stops the recursion.
     */
    private void spreadAllNode(TreeNode treenode) {
        if (treenode != null) {
            treenode.setIsOpened(true);
            if (null != treenode.getChildren()) {
                List<TreeNode> nodes = treenode.getChildren();
                for (TreeNode t : nodes) {
                    spreadAllNode(t);
                }
            }
        }
    }

    /**
     * Caches the ids of the root's children numbered INSIDE_NODE and OUTER_NODE. addInsideBill
     * reads INSIDE_NODE_ID as the parent for newly registered bills.
     */
    private void cacheTopNodeId(TreeNode leftNode) {
        if (leftNode.getChildren() != null) {
            leftNode.getChildren().forEach(node -> {
                Map<String, String> data = (Map<String, String>) node.getData();
                if (data.get("number") != null && data.get("number").equals("INSIDE_NODE")) {
                    getPageCache().put("INSIDE_NODE_ID", node.getId());
                } else if (data.get("number") != null && data.get("number").equals("OUTER_NODE")) {
                    getPageCache().put("OUTER_NODE_ID", node.getId());
                }
            });
        }
    }

    /**
     * A null result means the picker was closed without a choice, and nothing changes.
     */
    private void buildRightTable(Map<String, Object> returnData) {
        if (returnData == null) {
            return;
        }
        Object formType = returnData.get(FieldRegisterList.formtype);
        // Only "operation" selects the operation grid. Any other formtype is treated as a field
        // choice.
        if (StringUtils.equals(formType.toString(), "operation")) {
            this.buildBudgetOperationTable(returnData);
        } else {
            this.buildBudgetFieldTable(returnData);
        }
    }

    /**
     * Writes the chosen operation's name, long number, application and bill into the first
     * selected operation row. The application and bill rows are loaded by the ids in the return
     * map, and a row must be selected.
     */
    private void buildBudgetOperationTable(Map<String, Object> returnData) {
        Object name = returnData.get("name");
        Object longNumber = returnData.get("longnumber");
        Object applicationString = returnData.get("application");
        Object billString = returnData.get("bill");
        EntryGrid budgetOperationEntryGrid = this.getView().getControl("budgetopentity");
        // Only the first selected row is used when several are selected.
        int[] selectRows = budgetOperationEntryGrid.getSelectRows();
        DynamicObjectCollection budgetOperationEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("budgetopentity");
        DynamicObject currentEntry = budgetOperationEntries.get(selectRows[0]);
        DynamicObject application = BusinessDataServiceHelper.loadSingle(applicationString, "pmbs_structofbill");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billString, "pmbs_structofbill");
        currentEntry.set("bizopname", name);
        currentEntry.set("bizopnumber", longNumber);
        currentEntry.set("opapplication", application);
        currentEntry.set("opbill", bill);
        this.getView().updateView("budgetopentity");
    }

    /**
     * Writes the chosen field's name, long number, application, bill and entry flag into the first
     * selected field row, then asks for edit mode.
     */
    private void buildBudgetFieldTable(Map<String, Object> returnData) {
        Object name = returnData.get("name");
        Object longNumber = returnData.get("longnumber");
        Object applicationString = returnData.get("application");
        Object billString = returnData.get("bill");
        EntryGrid budgetFieldEntryGrid = this.getView().getControl("budgetcontrolentry");
        int[] selectRows = budgetFieldEntryGrid.getSelectRows();
        DynamicObjectCollection budgetFieldEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("budgetcontrolentry");
        DynamicObject currentEntry = budgetFieldEntries.get(selectRows[0]);
        currentEntry.set("sourcefieldname", name);
        currentEntry.set("sourcefieldnumber", longNumber);
        DynamicObject application = BusinessDataServiceHelper.loadSingle(applicationString, "pmbs_structofbill");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billString, "pmbs_structofbill");
        currentEntry.set("application", application);
        currentEntry.set("bill", bill);
        currentEntry.set("isentryfield", returnData.get("isentryfield"));
        this.getView().updateView("budgetcontrolentry");
        // Choosing a field tries to take the node lock. If another user holds it, the row shows
        // the choice but stays read-only.
        editRightTable(Boolean.TRUE);
    }

    /**
     * Builds a filter on the focused bill's id and the field dimension names of the given type.
     */
    private QFilter getBillListQFilter(String type) {
        TreeNode cacheLeftClickTree = getCurrentLeftTreeNode();
        if (cacheLeftClickTree != null) {
            List<String> names = BillFieldTypeEnum.getFieldNameByType(type);
            QFilter qFilter = new QFilter("bill.id", "=", Long.parseLong(cacheLeftClickTree.getId()));
            qFilter.and("fielddimension", "in", names);
            return qFilter;
        }
        // With no focused node, the filter compares "1" with 2 and so matches no record.
        return new QFilter("1", "=", 2);
    }

    /**
     * Deserializes the cached tree on every call, so changes to the returned nodes are not written
     * back. Null means no tree has been cached on this page.
     */
    protected TreeNode getCacheLeftRoot() {
        if (StringUtils.isNotEmpty(this.getPageCache().get(leftTree)))
            return (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(leftTree), TreeNode.class);
        return null;
    }

    /**
     * The tree is stored as JSON, so later reads get a copy of it.
     */
    protected void cacheLeftRoot(TreeNode rootleft) {
        this.getPageCache().put(leftTree, SerializationUtils.toJsonString(rootleft));
    }

    /**
     * Builds an unsaved structofbill node with a new global id, created by the current user,
     * enabled and in checked status. It starts as a non-leaf.
     */
    private DynamicObject createNode(String name, String number, String parentId, String longNumber, String longName, String billType, boolean isFromOuter) {
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject structOfBill = BusinessDataServiceHelper.newDynamicObject("pmbs_structofbill");
        // The id is assigned here rather than at save, so the caller can use it as a parent id
        // before saving.
        structOfBill.set("id", DBServiceHelper.genGlobalLongId());
        structOfBill.set("name", new LocaleString(name));
        structOfBill.set("number", number);
        structOfBill.set("creator", userId);
        Date createTime = new Date();
        structOfBill.set("createtime", createTime);
        structOfBill.set("enable", EnableEnum.ENABLE.getValue());
        structOfBill.set("status", StatusEnum.CHECKED.getValue());
        structOfBill.set("modifytime", createTime);
        structOfBill.set("isleaf", 0);
        structOfBill.set("longnumber", longNumber);
        structOfBill.set("billtype", billType);
        structOfBill.set("parent", parentId);
        structOfBill.set("isfromouter", isFromOuter);
        structOfBill.set("fullname", longName);

        // Only bill nodes become leaves and get their number as fieldtable, which links them to
        // their registrations.
        if ((billType != null) && billType.equals(this.billType_bill)) {
            structOfBill.set("fieldtable", number);
            structOfBill.set("isleaf", 1);
        }
        return structOfBill;
    }

    /**
     * Turns a formula expression into readable text by replacing each variable with its caption
     * from the bill's field tree, searching to depth 5. Variables not found keep their own text. A
     * blank expression gives "". An expression whose first extracted variable is blank is returned
     * unchanged.
     */
    protected String tranExpression(String expression, String treeNodeSourceStr) {
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        String expressionDesc = expression;
        String[] vars = FormulaEngine.extractVariables(expression);
        if (vars.length != 0 && !StringUtils.isBlank(vars[0])) {
            MainEntityType sourceMainType = getSrcMainType();
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);
            parameter.setIncludePKField(true);
            TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter, treeNodeSourceStr);
            List<String> orderVars = new ArrayList<>(10);
            Collections.addAll(orderVars, vars);
            // Longer names are replaced first, so a name that is a prefix of another is not
            // replaced inside it. For example, with variables "a" and "a.b", "a.b" is handled
            // first. Ties sort in reverse order.
            orderVars.sort((o1, o2) -> {
                if (o1.length() > o2.length()) {
                    return -1;
                }
                if (o1.length() < o2.length()) {
                    return 1;
                }
                return o2.compareTo(o1);
            });
            Map<String, String> tmpVariables = new HashMap<>(16);
            int i = 1;
            for (String var : orderVars) {
                // Placeholders stand in until every variable is replaced, so a caption containing
                // another variable's name is never rewritten. For example, "a.b + a" becomes
                // "###1### + ###2###" before any caption goes in.
                String tempVariable = String.format("###%s###", i);
                String varCaption = var;
                TreeNode node = billTreeNode.getTreeNode(var, 5);
                if (node != null) {
                    varCaption = node.getText();
                }
                tmpVariables.put(tempVariable, varCaption);
                expressionDesc = expressionDesc.replace(var, tempVariable);
                i++;
            }
            // The closing "###" keeps "###1###" from matching inside "###11###", so the order of
            // this loop does not matter.
            for (Map.Entry<String, String> tmpVariable : tmpVariables.entrySet())
                expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
            return expressionDesc;
        }
        return expressionDesc;
    }
}
