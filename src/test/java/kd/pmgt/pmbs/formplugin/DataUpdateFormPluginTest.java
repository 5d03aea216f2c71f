/*
 * Drives the pmbs_dataupdate form through its operations against an in-memory store and checks the
 * records and messages each operation leaves. Every test resets the runtime, saves fixture objects
 * with save, opens the form, calls operate and reads the last message. Running an operation a
 * second time checks that nothing is left to update. The year-amount repair waits for a Yes
 * answer, and the create-org update reports one line per entity in a single message.
 */
package kd.pmgt.pmbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

class DataUpdateFormPluginTest {
    /**
     * Completion message template; %s is filled with the number of records the run updated.
     */
    private static final String DONE = "数据修复完成，更新记录数：%s。";

    @Test
    void sumKeySetsTheTotalOfAuditedSources() {
        FormRuntime.reset();
        Object c1 = save("pmct_outcontract");
        // c2 already holds 20, which matches its single audited payment; c3 holds 7 and has no
        // payments at all.
        Object c2 = save("pmct_outcontract", "paidamount", BigDecimal.valueOf(20));
        Object c3 = save("pmct_outcontract", "paidamount", BigDecimal.valueOf(7));
        // c1 has two audited payments (100 + 50) and one payment with status A (30), which is not
        // counted, so its expected paid amount is 150.
        save("pmct_paymentregister", "contract", c1, "billstatus", "C", "amount", BigDecimal.valueOf(100));
        save("pmct_paymentregister", "contract", c1, "billstatus", "C", "amount", BigDecimal.valueOf(50));
        save("pmct_paymentregister", "contract", c1, "billstatus", "A", "amount", BigDecimal.valueOf(30));
        save("pmct_paymentregister", "contract", c2, "billstatus", "C", "amount", BigDecimal.valueOf(20));
        FormView view = FormRuntime.open("pmbs_dataupdate");

        view.operate("repairoutconpayamt");
        assertEquals("150", paid(c1));
        assertEquals("20", paid(c2));
        assertEquals("0", paid(c3));
        // The count 2 is c1 (empty to 150) and c3 (7 to 0); c2 already held its total of 20, so it
        // is not counted.
        assertEquals(String.format(DONE, 2), last(view));
        // Every total now matches, so a second run updates nothing.
        view.operate("repairoutconpayamt");
        assertEquals(String.format(DONE, 0), last(view));
    }

    @Test
    void fillKeyFillsOnlyEmptyValues() {
        FormRuntime.reset();
        Object org = save("bos_org");
        Object withOrg = save("bd_project", "org", org);
        Object noOrg = save("bd_project");
        // Three applies: one with an empty org to be filled from its project, one already holding
        // 999 that must stay, and one whose project has no org to copy.
        Object empty = save("pmas_approval_apply", "project", withOrg);
        Object filled = save("pmas_approval_apply", "project", withOrg, "org", 999L);
        Object nothingToCopy = save("pmas_approval_apply", "project", noOrg);
        FormView view = FormRuntime.open("pmbs_dataupdate");

        view.operate("updatedata");
        assertEquals(org, Store.find("pmas_approval_apply", empty).getLong("org"));
        assertEquals(999L, Store.find("pmas_approval_apply", filled).getLong("org"));
        assertNull(Store.find("pmas_approval_apply", nothingToCopy).get("org"));
        // Only the first apply changed, which gives a count of 1.
        assertEquals(String.format(DONE, 1), last(view));
        view.operate("updatedata");
        assertEquals(String.format(DONE, 0), last(view));
    }

    @Test
    void yearAmountRepairRunsOnlyAfterYes() {
        FormRuntime.reset();
        Object budget = save("pmas_projectbudget");
        save("pmas_outbudget", "projectbudget", budget, "billstatus", "C", "amount", BigDecimal.valueOf(80));
        FormView view = FormRuntime.open("pmbs_dataupdate");

        // The operation first shows a confirmation message and changes nothing until it is
        // answered.
        view.operate("outbudgetproyearamtupdate");
        assertEquals("请先完成所有”项目年度支出预算”单据的工作流。", last(view));
        // Answering No leaves yearamount empty and adds no further message.
        view.answer(MessageBoxResult.No);
        assertNull(Store.find("pmas_projectbudget", budget).get("yearamount"));
        assertEquals(1, view.getMessages().size());

        view.operate("outbudgetproyearamtupdate");
        // After Yes, the audited out-budget amount 80 is written to the linked project budget.
        view.answer(MessageBoxResult.Yes);
        assertEquals("80", Store.find("pmas_projectbudget", budget).getBigDecimal("yearamount").toPlainString());
        assertEquals(String.format(DONE, 1), last(view));
    }

    @Test
    void createOrgUpdateFillsTheCreatorsMainOrgBySql() {
        FormRuntime.reset();
        Object u1 = save("bos_user", "mainorg", 500L);
        Object u2 = save("bos_user", "mainorg", 600L);
        Object u3 = save("bos_user");
        List<Object> applies = new ArrayList<>();
        // This apply keeps its own createorg 700. The three applies without one take their
        // creator's mainorg, 500, 500 and 600, which gives 3 updates.
        applies.add(save("pmas_approval_apply", "creator", u1, "createorg", 700L));
        for (Object creator : new Object[] {u1, u1, u2}) {
            applies.add(save("pmas_approval_apply", "creator", creator));
        }
        // For income contracts only the empty one is filled (500): 800 is kept and u3 has no
        // mainorg, so the count is 1.
        Object filled = save("pmct_incontract", "creator", u1);
        Object kept = save("pmct_incontract", "creator", u1, "createorg", 800L);
        Object noMainOrg = save("pmct_incontract", "creator", u3);
        // The master plan's only creator is u3, who has no mainorg, so nothing updates and the
        // report has a failure line for it.
        save("pmpt_masterplan", "creator", u3);

        FormView view = FormRuntime.open("pmbs_dataupdate");
        view.operate("createorgupdate");
        assertEquals(Arrays.asList(700L, 500L, 500L, 600L),
                applies.stream().map(id -> Store.find("pmas_approval_apply", id).getLong("createorg")).collect(Collectors.toList()));
        assertEquals(500L, Store.find("pmct_incontract", filled).getLong("createorg"));
        assertEquals(800L, Store.find("pmct_incontract", kept).getLong("createorg"));
        assertNull(Store.find("pmct_incontract", noMainOrg).get("createorg"));
        // All entity results arrive as one message, with each line ending in a newline.
        assertEquals(Arrays.asList("‘立项申请’的创建组织升级成功条数：3。\n‘收入合同’的创建组织升级成功条数：1。\n"
                + "‘总计划’的创建组织升级失败，请查看是否有数据需要更新。\n"), view.getMessages());
    }

    /**
     * Sets alternating key/value pairs on a new object of the entity and returns the key that
     * Store.save gives back.
     */
    private static Object save(String entity, Object... keyValues) {
        DynamicObject obj = Store.newObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return Store.save(obj);
    }

    private static String paid(Object contract) {
        return Store.find("pmct_outcontract", contract).getBigDecimal("paidamount").toPlainString();
    }

    /**
     * The most recent message the view showed.
     */
    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }
}
