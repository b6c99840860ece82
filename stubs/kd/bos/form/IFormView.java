// Stand-in for the host platform's API (kd.bos): a form's view, the members the module calls
// (FormView keeps them in memory).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    <T> T getControl(String key);

    void showTipNotification(String message);

    /** Enables or locks the fields keys of entry row row. */
    void setEnable(Boolean enable, int row, String... keys);

    void updateView(String key);
}
