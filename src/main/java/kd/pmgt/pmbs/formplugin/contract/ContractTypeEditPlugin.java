/*
 * Maintains the edit form of a contract type. When the pmct parameter openedcontractparam is true,
 * new bills default to an opened contract with both amount controls set to not controlled, and the
 * openedcontract field is shown only in that case. When the bill is a list type, the list
 * templates of its contract attribute are merged into listconfigentry by tab name before binding
 * and again after each save. Each row of the template entry keeps the version of its selected
 * template, both when loaded and when changed, and the template picker hides templates the entry
 * already holds. Saving requires list rows with titles, and saved, referenced types cannot have
 * entry rows deleted.
 */
package kd.pmgt.pmbs.formplugin.contract;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;
import kd.pmgt.pmbs.formplugin.AbstractPmbsBillPlugin;

public class ContractTypeEditPlugin extends AbstractPmbsBillPlugin {

    private static final Log logger = LogFactory.getLog(ContractTypeEditPlugin.class);

    /**
     * Field keys for the list template entry, the contract attribute and the list flag, which
     * several handlers share.
     */
    private static final String CONTATTR_LISTCONFIGENTRY = "listconfigentry";
    private static final String CONTROL_CONTATTR = "contattr";
    private static final String CONTROL_ISONLIST = "isonlist";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parameter value is turned into text and parsed, so only the text true, in any letter
        // case, enables the opened contract defaults.
        Boolean openedcontractparam = Boolean.parseBoolean(SystemParamHelper.getAppParameter("openedcontractparam", "pmct").toString());
        logger.info(String.format("afterCreateNewData openedcontractparam value: %s",openedcontractparam));
        if(openedcontractparam){
            this.getModel().setValue("openedcontract", Boolean.TRUE);
            this.getModel().setValue("ammountcontrolapply",ContractControlEnum.NOTCONTROL.getValue());
            this.getModel().setValue("ammountcontrolsettle",ContractControlEnum.NOTCONTROL.getValue());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit contTpl = this.getView().getControl("conttemplate");
        contTpl.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        switch (propertyName) {
            case "isonlist":
                // Unticking the list flag is refused while list template rows exist. Setting it
                // back to true raises this event again, but with a true value, so the check does
                // not loop.
                boolean isOpen = (boolean) newValue;
                if (!isOpen && this.getModel().getEntryRowCount(CONTATTR_LISTCONFIGENTRY) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("已存在清单页签，请先删除。", "ContractTypeEditPlugin_0", "pmgt-pmbs-formplugin"));
                    this.getModel().setValue(CONTROL_ISONLIST, true);
                }
                break;
            case "conttemplate":
                // The version is written into the same entry row as the changed template.
                if (newValue != null) {
                    DynamicObject contTpl = (DynamicObject) newValue;

                    // 获取版号
                    this.getModel().setValue("contplversion", contTpl.getBigDecimal("version"), rowIndex);
                } else {
                    // Clearing the template resets that row's version to zero rather than leaving
                    // the old number.
                    this.getModel().setValue("contplversion", BigDecimal.ZERO, rowIndex);
                }
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Runs before binding, so templates merged from the contract attribute are already in the
        // entry when the form is first shown.
        initContAttrEntry();
    }

    protected void initContAttrEntry() {
        DynamicObjectCollection listConfigs = this.getModel().getEntryEntity(CONTATTR_LISTCONFIGENTRY);
        // 获取已有清单模板分录集合中已存在的清单页签名称
        Set<String> tabNameSet = listConfigs.stream().map(obj -> obj.getString("tabname")).collect(Collectors.toSet());
        // 获取合同属性
        DynamicObject contAttr = (DynamicObject) this.getModel().getValue(CONTROL_CONTATTR);
        // 获取是否清单
        boolean isOnList = (boolean) this.getModel().getValue(CONTROL_ISONLIST);
        // Templates are merged only when both a contract attribute is set and the bill is marked
        // as a list type.
        if (contAttr != null && isOnList) {
            // The attribute is reloaded by id from pmct_contattr so that its list template entry
            // is available, which the field value on this bill may not carry.
            contAttr = BusinessDataServiceHelper.loadSingle(Long.parseLong(contAttr.get("id").toString()), "pmct_contattr");
            // 合同属性清单模板分录集合
            DynamicObjectCollection attrListConfigs = contAttr.getDynamicObjectCollection(CONTATTR_LISTCONFIGENTRY);
            if (attrListConfigs.size() > 0) {
                for (DynamicObject listConfig : attrListConfigs) {
                    // 如果不包含此清单，则添加。
                    if (!tabNameSet.contains(listConfig.getString("tabname"))) {
                        // A new row copies the list model only when the attribute row has one,
                        // plus the tab name, computation rule and description. Rows already
                        // present under the same tab name are left as they are.
                        DynamicObject newConfig = listConfigs.addNew();
                        if (listConfig.getDynamicObject("listmodel") != null) {
                            newConfig.set("listmodel", listConfig.getDynamicObject("listmodel"));
                        }
                        newConfig.set("tabname", listConfig.get("tabname"));
                        newConfig.set("computerule", listConfig.get("computerule"));
                        newConfig.set("listdesc", listConfig.get("listdesc"));
                    }
                }
            }

            // The entry cache and view are refreshed so the rows added to the collection appear on
            // the form.
            this.getModel().updateEntryCache(listConfigs);
            this.getView().updateView(CONTATTR_LISTCONFIGENTRY);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The same parameter check as for new bills, repeated on every bind so that opened saved
        // bills also show or hide the field.
        Boolean openedcontractparam = Boolean.parseBoolean(SystemParamHelper.getAppParameter("openedcontractparam", "pmct").toString());
        logger.info(String.format("afterBindData openedcontractparam value: %s",openedcontractparam));
        if(openedcontractparam){
            this.getView().setVisible(Boolean.TRUE, "openedcontract");
        }else{
            this.getView().setVisible(Boolean.FALSE, "openedcontract");
        }
        initContTplEntry();
    }

    /**
     * 单据加载时，设置合同模板分录中的版本字段
     */
    protected void initContTplEntry() {
        // Versions are copied from each row's current template, so the version field shows the
        // template's version at load time.
        DynamicObjectCollection contTplEntry = this.getModel().getEntryEntity("conttplentry");
        for (DynamicObject entry : contTplEntry) {
            DynamicObject conTpl = entry.getDynamicObject("conttemplate");
            if (conTpl != null) {
                entry.set("contplversion", conTpl.getBigDecimal("version"));
            }
        }
        // The cache and view refresh is skipped when the entry is empty.
        if (contTplEntry.size() > 0) {
            this.getModel().updateEntryCache(contTplEntry);
            this.getView().updateView("conttplentry");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
            case "save":
                // The list checks apply only when the bill is a list type; otherwise saving is not
                // blocked here.
                boolean isOnList = (boolean) this.getModel().getValue("isonlist");
                if (isOnList) {
                    // 判断清单模板是否填写
                    int rowCount = this.getModel().getEntryEntity(CONTATTR_LISTCONFIGENTRY).size();
                    if (0 == rowCount) {
                        this.getView().showTipNotification(ResManager.loadKDString("勾选清单后，请填入至少一行清单模板。", "ContractTypeEditPlugin_1", "pmgt-pmbs-formplugin"));
                        args.setCancel(true);
                    } else {
                        DynamicObjectCollection rows = this.getModel().getEntryEntity(CONTATTR_LISTCONFIGENTRY);
                        // The first row with an empty tab name shows one notice and cancels the
                        // save. The break stops further notices for later blank rows.
                        for (DynamicObject row : rows) {
                            if (!StringUtils.isEmpty(row.getString("tabname"))) {
                                continue;
                            }
                            this.getView().showTipNotification(ResManager.loadKDString("清单分录行中存在清单标题为空的分录。", "ContractTypeEditPlugin_2", "pmgt-pmbs-formplugin"));
                            args.setCancel(true);
                            break;
                        }
                    }
                }
                break;
            case "deleteentry":
                // 判断是否保存过单据
                boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
                // A new, unsaved bill cannot be referenced yet, so deleting its rows is never
                // blocked.
                if (fromDatabase) {
                    // 删除前，判断合同类型是否被引用，如果被引用，则不允许删除。
                    DynamicObject dataEntity = this.getModel().getDataEntity();
                    // Any reference to this contract type from other data cancels the deletion of
                    // entry rows.
                    List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs("pmct_conttype", dataEntity.getPkValue());
                    if (refList.size() > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前合同类型已被引用，不能删除清单模板分录行。", "ContractTypeEditPlugin_3", "pmgt-pmbs-formplugin"));
                        args.setCancel(true);
                    }
                }
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);

        String propName = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        switch (propName) {
            case "conttemplate":
                // 已存在的合同模板不能再选。
                DynamicObjectCollection contTplEntry = this.getModel().getEntryEntity("conttplentry");
                // Rows without a template add 0 to the set, so the set is never empty and the
                // not-in filter stays valid. For example, rows holding templates 11 and 12 plus
                // one empty row give {11, 12, 0}.
                Set<Object> idSet = contTplEntry
                        .stream()
                        .map(obj -> {
                            DynamicObject tpl = obj.getDynamicObject("conttemplate");
                            if (tpl != null) {
                                return tpl.getPkValue();
                            }
                            return 0;
                        }).collect(Collectors.toSet());
                // The exclusion is added to the picker's list filters, so a template cannot be
                // chosen twice in the entry.
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", idSet));
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "save":
                // After saving, the contract attribute's templates are merged again, so tabs added
                // to the attribute since the form opened, or a newly set attribute or list flag,
                // are reflected in the entry.
                initContAttrEntry();
                break;
        }
    }

}
