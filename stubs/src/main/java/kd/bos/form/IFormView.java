// Stand-in for the host platform: the view of an open form as plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    void close();

    void setEnable(Boolean value, String... keys);

    void setVisible(Boolean value, String... keys);

    void updateView(String key);

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showMessage(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showErrMessage(String errorCode, String message);

    void download(String url);
}
