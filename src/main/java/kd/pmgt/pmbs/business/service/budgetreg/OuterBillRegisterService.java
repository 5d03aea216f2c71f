/*
 * Adds forms to the pmbs_structofbill tree as bill nodes, placed on a cloud node → application
 * node → bill node path below a given inside node. dealOuterBill reads each form's application and
 * cloud from metadata and from the bos_devportal_bizapp record. It then calls findOrSaveNode once
 * per level, each returned id becoming the parent of the next level. findOrSaveNode reuses a node
 * with the same number, parent and type, or else saves one built by createNode, so repeated runs
 * do not duplicate cloud or application nodes.
 */
package kd.pmgt.pmbs.business.service.budgetreg;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.EventBillTreeTypeEnum;

/** Registers forms as bill nodes of the bill structure tree. */
public class OuterBillRegisterService {

    private static final String ENTITY = "pmbs_structofbill";

    /**
     * Each form not yet a bill node goes under its application node, which goes under its cloud
     * node below the inside node; cloud and application nodes are made when missing.
     */
    public void dealOuterBill(List<String> numbers, String insideNodeId) {
        String billType = EventBillTreeTypeEnum.BILL.getNumber();
        for (String number : numbers) {
            // A form already registered as a bill node anywhere in the tree is skipped, whatever
            // its parent.
            if (QueryServiceHelper.exists(ENTITY, new QFilter("number", "=", number).and("billtype", "=", billType).toArray())) {
                continue;
            }
            // The application number comes from the runtime entity metadata of the form found by
            // its number.
            String appNumber = MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(number, MetaCategory.Form), MetaCategory.Entity).getAppNumber();
            DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "number,name,bizcloud.number,bizcloud.name",
                    new QFilter("number", "=", appNumber).toArray());
            String cloudId = findOrSaveNode(app.getString("bizcloud.name"), app.getString("bizcloud.number"), insideNodeId, EventBillTreeTypeEnum.CLOUD.getNumber());
            String appId = findOrSaveNode(app.getString("name"), appNumber, cloudId, EventBillTreeTypeEnum.APPLICATION.getNumber());
            // The bill node is named by the form's display name in the current locale.
            String name = EntityMetadataCache.getDataEntityType(number).getDisplayName().getLocaleValue();
            findOrSaveNode(name, number, appId, billType);
        }
    }

    private String findOrSaveNode(String name, String number, String parentId, String billType) {
        // parentId must be a numeric string because it is parsed to a Long; anything else throws
        // NumberFormatException.
        QFilter filter = new QFilter("number", "=", number).and("parent", "=", Long.parseLong(parentId)).and("billtype", "=", billType);
        DynamicObject found = QueryServiceHelper.queryOne(ENTITY, "id", filter.toArray());
        if (found != null) {
            return found.getString("id");
        }
        DynamicObject node = createNode(name, number, parentId, billType);
        SaveServiceHelper.save(new DynamicObject[] { node });
        // Returns the id as text so it can be passed on as the next level's parentId.
        return node.getPkValue().toString();
    }

    /** The node's fields as the field registration page sets them. */
    private DynamicObject createNode(String name, String number, String parentId, String billType) {
        DynamicObject structOfBill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // The id is generated before saving, so findOrSaveNode can return it straight after the
        // save.
        structOfBill.set("id", DBServiceHelper.genGlobalLongId());
        structOfBill.set("name", new LocaleString(name));
        structOfBill.set("number", number);
        structOfBill.set("creator", RequestContext.get().getCurrUserId());
        // A single Date serves as both the create time and the modify time.
        Date createTime = new Date();
        structOfBill.set("createtime", createTime);
        structOfBill.set("enable", EnableEnum.ENABLE.getValue());
        structOfBill.set("status", StatusEnum.CHECKED.getValue());
        structOfBill.set("modifytime", createTime);
        // Cloud and application nodes stay non-leaf; only bill nodes become leaves and get their
        // form number as fieldtable.
        structOfBill.set("isleaf", 0);
        structOfBill.set("billtype", billType);
        structOfBill.set("parent", parentId);
        structOfBill.set("isfromouter", false);
        if (EventBillTreeTypeEnum.BILL.getNumber().equals(billType)) {
            structOfBill.set("fieldtable", number);
            structOfBill.set("isleaf", 1);
        }
        return structOfBill;
    }
}
