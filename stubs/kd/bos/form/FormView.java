// Stand-in for the host platform's API (kd.bos): one form's view in memory, with nothing drawn: its
// data model, one tree entry grid per control key, the tip notifications shown and the fields
// enabled or locked per entry row, kept to be read back.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.TreeEntryGrid;

public class FormView implements IFormView {

    private final IDataModel model;
    private final Map<String, TreeEntryGrid> controls = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final Map<Integer, Map<String, Boolean>> enables = new HashMap<>();

    public FormView(IDataModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        // Any key gives a TreeEntryGrid here, made on first call and then kept; the platform
        // returns the form's own control of that key, of its own type.
        return (T) controls.computeIfAbsent(key, k -> new TreeEntryGrid());
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enables.computeIfAbsent(row, r -> new HashMap<>()).put(key, enable);
        }
    }

    /** Whether field key of entry row row was last enabled; null when never set. */
    public Boolean getEnable(int row, String key) {
        return enables.getOrDefault(row, Map.of()).get(key);
    }

    @Override
    public void updateView(String key) {
        // nothing is drawn
    }
}
