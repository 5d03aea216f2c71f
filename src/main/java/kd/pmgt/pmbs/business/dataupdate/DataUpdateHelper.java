package kd.pmgt.pmbs.business.dataupdate;

import kd.bos.form.IFormView;

/** The data repair operations of page pmbs_dataupdate, one per operation key. */
public class DataUpdateHelper {

    public static void updateStagestatus(IFormView view) {
        todo();
    }

    public static void updateProkindctrl(IFormView view) {
        todo();
    }

    public static void updateProadjust(IFormView view) {
        todo();
    }

    public static void updateExecstatusdata(IFormView view) {
        todo();
    }

    public static void updateData(IFormView view) {
        todo();
    }

    public static void updateFinishrecord(IFormView view) {
        todo();
    }

    public static void updateContractsupplier(IFormView view) {
        todo();
    }

    public static void updateContractincomeitem(IFormView view) {
        todo();
    }

    public static void updateContractpayitem(IFormView view) {
        todo();
    }

    public static void updateContapplypayment(IFormView view) {
        todo();
    }

    public static void updateContracttypedataupdate(IFormView view) {
        todo();
    }

    public static void updateFunsourcedataupdate(IFormView view) {
        todo();
    }

    public static void updateProbudgetupdate(IFormView view) {
        todo();
    }

    public static void updateProbudgetupdatetree(IFormView view) {
        todo();
    }

    public static void updateProbudgetcostamtrepair(IFormView view) {
        todo();
    }

    public static void updateOutbudgetproyearamtupdate(IFormView view) {
        todo();
    }

    public static void updateAccountorgupdate(IFormView view) {
        todo();
    }

    public static void updateRepairinvoiceimage(IFormView view) {
        todo();
    }

    public static void repairInContractReceivedAmt(IFormView view) {
        todo();
    }

    public static void repairOutContractPayAmt(IFormView view) {
        todo();
    }

    public static void repairInContractSettleAmt(IFormView view) {
        todo();
    }

    public static void repairOutContractSettleAmt(IFormView view) {
        todo();
    }

    private static void todo() {
        throw new UnsupportedOperationException("issue 6");
    }
}
