// Stand-in for the host platform: builds the parameters of a list form.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }
}
