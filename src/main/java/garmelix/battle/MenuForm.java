/*
 * Wraps an LCDUI form in two modes. Built with a name and a Listener, callers append text fields,
 * choice groups, labels, gauges and commands, read values back by index, and get command presses,
 * alert buttons and choice changes reported to the listener by index. Built from a MenuItem array,
 * it lays out a block of form items per entry, shows itself at once, and on its ok command
 * serialises the entries into an OrderRequest sent through Logger.outbox. The Vectors for text
 * fields, choice groups, labels and commands, and the listener, are only set up by the first
 * constructor.
 */
package garmelix.battle;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import garmelix.Main2;
import garmelix.net.Logger;
import garmelix.net.protocol.OrderRequest;
import garmelix.common.Listener;
import garmelix.ui.MenuItem;
import garmelix.common.Strings;

public final class MenuForm implements CommandListener, ItemStateListener {
    private Alert alert;
    private Command backCommand;
    private Vector choiceGroups;
    private Vector commands;
    private Vector gauges;
    private Form form;
    private Vector labels;
    private Listener listener;
    private short messageId;
    private short messageParam;
    private Command okCommand;
    private Vector textFields;
    /**
     * Integer slot kept for callers; nothing in this class reads it.
     */
    private int value;
    /**
     * Set only by the MenuItem constructor; its order must match the form items addItem appends,
     * since the ok handler walks both together.
     */
    private MenuItem[] items;

    public MenuForm(String name, Listener listen) {
        this.value = 0;
        this.form = new Form(name);
        this.form.setCommandListener(this);
        this.form.setItemStateListener(this);
        this.textFields = new Vector();
        this.choiceGroups = new Vector();
        this.labels = new Vector();
        this.commands = new Vector();
        this.listener = listen;
    }

    public MenuForm(MenuItem[] m, String title, short id, short param) {
        this.items = m;
        this.form = new Form(title);
        // Both commands use type OK; commandAction tells them apart by identity, not by type.
        this.backCommand = new Command(Strings.get(34), Command.OK, 0);
        this.okCommand = new Command("ok", Command.OK, 0);
        this.form.addCommand(this.backCommand);
        this.form.addCommand(this.okCommand);
        this.form.setCommandListener(this);
        for (int i = 0; i < this.items.length; i++) {
            addItem(this.items[i]);
        }
        // The form is shown before messageId and messageParam are stored; they are read only when
        // ok is pressed.
        Display.getDisplay(Main2.instance).setCurrent(this.form);
        this.messageId = id;
        this.messageParam = param;
    }

    public final int getValue() {
        return this.value;
    }

    public final void setValue(int value) {
        this.value = value;
    }

    /**
     * The field's index for getTextValue is its position among text fields added so far.
     */
    public final void addTextField(String label, String text, int maxSize, int constraints) {
        TextField textField = new TextField(label, text, maxSize, constraints);
        this.textFields.addElement(textField);
        this.form.append(textField);
        this.form.setCommandListener(this);
    }

    public final int getTextFieldCount() {
        return this.textFields.size();
    }

    public final String getTextValue(int i) {
        return ((TextField) this.textFields.elementAt(i)).getString();
    }

    /**
     * selected, when given, goes to setSelectedFlags and must hold at least one flag per choice.
     */
    public final void addChoiceGroup(String label, int type, String[] choices, boolean[] selected) {
        ChoiceGroup choiceGroup = new ChoiceGroup(label, type);
        for (int i = 0; i < choices.length; i++) {
            choiceGroup.append(choices[i], null);
        }
        if (selected != null) {
            choiceGroup.setSelectedFlags(selected);
        }
        this.choiceGroups.addElement(choiceGroup);
        this.form.append(choiceGroup);
    }

    public final boolean isOptionSelected(int group, int option) {
        return ((ChoiceGroup) this.choiceGroups.elementAt(group)).isSelected(option);
    }

    /**
     * Returns the first gauge whose label equals name, or null; gauges exists only after addGauge
     * has run.
     */
    public final Gauge findGauge(String name) {
        Gauge gauge = null;
        int i = 0;
        while (i < this.gauges.size()) {
            if (((Gauge) this.gauges.elementAt(i)).getLabel().equals(name)) {
                gauge = (Gauge) this.gauges.elementAt(i);
                break;
            }
            i++;
        }
        return gauge;
    }

    public final int getChoiceSelectedIndex(int id) {
        return ((ChoiceGroup) this.choiceGroups.elementAt(id)).getSelectedIndex();
    }

    public final int getChoiceGroupCount() {
        return this.choiceGroups.size();
    }

    /**
     * Ids at or past the group count are ignored. Removal shifts later groups down by one, so
     * their ids for isOptionSelected and getChoiceSelectedIndex change.
     */
    public final void removeChoiceGroup(int id) {
        if (this.choiceGroups != null) {
            if (this.choiceGroups.size() > id) {
                Item choiceGroup = (ChoiceGroup) this.choiceGroups.elementAt(id);
                this.choiceGroups.removeElementAt(id);
                // The group is found on the form by identity, since form positions differ from
                // choice group ids.
                for (int i = 0; i <= this.form.size(); i++) {
                    if (this.form.get(i) == choiceGroup) {
                        this.form.delete(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Later label ids shift down by one, as in removeChoiceGroup.
     */
    public final void removeLabel(int id) {
        if (this.labels.size() > id) {
            StringItem item = (StringItem) this.labels.elementAt(id);
            this.labels.removeElementAt(id);
            for (int i = 0; i <= this.form.size(); i++) {
                if (this.form.get(i) == item) {
                    this.form.delete(i);
                    return;
                }
            }
        }
    }

    public final void showForm() {
        Display.getDisplay(Main2.instance).setCurrent(this.form);
    }

    /**
     * The command's index for handleCommand is its position in commands when added.
     */
    public final void addCommand2(String name) {
        Command command = new Command(name, Command.OK, 0);
        this.commands.addElement(command);
        this.form.addCommand(command);
    }

    /**
     * Places a command at a fixed index, which handleCommand later receives; id 1 is typed BACK,
     * others OK. Missing slots are padded with null: with one command present, id 3 adds two nulls
     * and then inserts at 3, while an existing slot is overwritten.
     */
    public final void addIndexedCommand(String name, int id) {
        Command command = new Command(name, id == 1 ? Command.BACK : Command.OK, 0);
        if (this.commands.size() < id) {
            int toAdd = id - this.commands.size();
            for (int i = 0; i < toAdd; i++) {
                this.commands.addElement(null);
            }
        }
        if (this.commands.size() == id) {
            this.commands.insertElementAt(command, id);
        } else {
            this.commands.setElementAt(command, id);
        }
        this.form.addCommand(command);
    }

    /**
     * The slot is nulled rather than removed so later command indexes stay the same.
     */
    public final void removeCommand2(int id) {
        this.form.removeCommand((Command) this.commands.elementAt(id));
        this.commands.setElementAt(null, id);
    }

    public final void addLabel(String label, String text) {
        StringItem item = new StringItem(label, text);
        this.labels.addElement(item);
        this.form.append(item);
    }

    public final void setLabelText(int id, String text) {
        // elementAt throws ArrayIndexOutOfBoundsException for a bad id, which is logged instead of
        // propagated.
        try {
            ((StringItem) this.labels.elementAt(id)).setText(text);
        } catch (ArrayIndexOutOfBoundsException ex) {
            Logger.log("There's no label with index " + id + ", " + ex.toString());
        }
    }

    /**
     * Types 1, 3 and 4 map to ALARM, INFO and WARNING; any other value gives CONFIRMATION.
     */
    public final void showWarning(String title, String text, int alertType) {
        AlertType type;
        switch (alertType) {
            case 1:
                type = AlertType.ALARM;
                break;
            case 3:
                type = AlertType.INFO;
                break;
            case 4:
                type = AlertType.WARNING;
                break;
            default:
                type = AlertType.CONFIRMATION;
                break;
        }
        this.alert = new Alert(title, text, null, type);
        // backCommand is replaced by the alert's own back command so commandAction can recognise
        // it.
        this.backCommand = new Command(Strings.get(34), Command.BACK, 0);
        this.alert.addCommand(this.backCommand);
        this.alert.setCommandListener(this);
        // FOREVER keeps the alert up until a command is chosen, so commandAction decides which
        // screen comes next.
        this.alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(Main2.instance).setCurrent(this.alert);
    }

    /**
     * Same as showWarning plus an OK command labelled button; choosing it returns to the form and
     * calls onAlertClosed.
     */
    public final void showAlert(String title, String text, AlertType type, String button) {
        this.alert = new Alert(title, text, null, type);
        this.backCommand = new Command(Strings.get(34), Command.BACK, 0);
        this.alert.addCommand(this.backCommand);
        this.alert.addCommand(new Command(button, Command.OK, 0));
        this.alert.setCommandListener(this);
        this.alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(Main2.instance).setCurrent(this.alert);
    }

    /**
     * Each type appends a fixed number of form items: type 1 three (label, min and max numeric
     * fields), types 2 and 3 one each, other types none. commandAction relies on these counts.
     */
    private void addItem(MenuItem menuItem) {
        switch (menuItem.type) {
            case 1:
                this.form.append(menuItem.label);
                this.form.append(new TextField(Strings.get(235), String.valueOf(menuItem.minValue), 10, TextField.NUMERIC));
                this.form.append(new TextField(Strings.get(236), String.valueOf(menuItem.maxValue), 10, TextField.NUMERIC));
                return;
            case 2: {
                ChoiceGroup choiceGroup = new ChoiceGroup(menuItem.label, ChoiceGroup.MULTIPLE);
                for (int i = 0; i < menuItem.choices.length; i++) {
                    choiceGroup.append(menuItem.choices[i], null);
                }
                choiceGroup.setSelectedFlags(menuItem.selected);
                this.form.append(choiceGroup);
                return;
            }
            case 3:
                this.form.append(new TextField(menuItem.label, menuItem.text, 10, TextField.ANY));
                return;
            default:
                return;
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // An alert's back command returns to the form and then, through the check below, to the
        // game canvas; any other alert button returns to the form and notifies the listener.
        if (d == this.alert) {
            showForm();
            if (c != this.backCommand) {
                this.listener.onAlertClosed();
            }
            this.alert = null;
        }
        if (c == this.backCommand) {
            Display.getDisplay(Main2.instance).setCurrent(GameCanvas.canvas);
            GameCanvas.canvas.setShown(true);
        }
        if (c == this.okCommand) {
            try {
                // k walks form items in step with items, using the per-type counts from addItem.
                int k = 0;
                OrderRequest message = new OrderRequest(this.messageId);
                message.writeShort(this.messageParam);
                for (int i = 0; i < this.items.length; i++) {
                    MenuItem m = this.items[i];
                    switch (m.type) {
                        case 1: {
                            // Skips the label item appended before the two fields.
                            k++;
                            String strMin = ((TextField) this.form.get(k++)).getString();
                            String strMax = ((TextField) this.form.get(k++)).getString();
                            // A range is sent only when both fields are filled and min < max, so
                            // min 5 and max 3 send nothing for this entry. Non-numeric text makes
                            // parseInt throw, which leads to the error alert and nothing is sent.
                            if (strMax.length() > 0 && strMin.length() > 0) {
                                int min = Integer.parseInt(strMin);
                                int max = Integer.parseInt(strMax);
                                if (min < max) {
                                    message.writeInt(this.items[i].id);
                                    message.writeInt(min);
                                    message.writeInt(max);
                                }
                            }
                            break;
                        }
                        case 2: {
                            ChoiceGroup group = (ChoiceGroup) this.form.get(k++);
                            boolean[] sel = new boolean[this.items[i].choices.length];
                            // Writes the id, the selected count, then each selected index: choices
                            // 0 and 2 of three give count 2, then bytes 0 and 2. With none
                            // selected only the id and a zero count go out.
                            int selected = group.getSelectedFlags(sel);
                            if (selected > 0) {
                                message.writeInt(this.items[i].id);
                                message.writeByte((byte) selected);
                                for (int j = 0; j < sel.length; j++) {
                                    if (sel[j]) {
                                        message.writeByte((byte) j);
                                    }
                                }
                                break;
                            }
                            message.writeInt(this.items[i].id);
                            message.writeByte((byte) 0);
                            break;
                        }
                        case 3: {
                            TextField tf = (TextField) this.form.get(k++);
                            // Whitespace-only text counts as empty and the entry is left out.
                            if (tf.getString().trim().length() > 0) {
                                message.writeInt(this.items[i].id);
                                message.writeString(tf.getString().trim());
                            }
                            break;
                        }
                    }
                }
                Logger.outbox.send(message);
                Display.getDisplay(Main2.instance).setCurrent(GameCanvas.canvas);
                return;
            } catch (Exception ex) {
                Logger.log(ex);
                // The error alert returns to this form when dismissed, so the values can be
                // corrected.
                Display.getDisplay(Main2.instance).setCurrent(new Alert(null, Strings.get(105), null, AlertType.ERROR), this.form);
            }
        }
        // Other commands are matched by identity to their index in commands; null slots never
        // match a real command.
        for (int i2 = 0; this.commands != null && i2 < this.commands.size(); i2++) {
            if (c == this.commands.elementAt(i2)) {
                this.listener.handleCommand(i2);
                return;
            }
        }
    }

    /**
     * Only choice-group changes are reported, by their index among choice groups; changes to other
     * items are ignored.
     */
    public final void itemStateChanged(Item item) {
        for (int i = 0; i < this.choiceGroups.size(); i++) {
            if (this.choiceGroups.elementAt(i) == item) {
                this.listener.onItemChanged(i);
                return;
            }
        }
    }

    public final void addGauge(String label, int maxValue, int value) {
        // The true flag makes the gauge interactive.
        Gauge gauge = new Gauge(label, true, maxValue, value);
        if (this.gauges == null) {
            this.gauges = new Vector();
        }
        this.gauges.addElement(gauge);
        this.form.append(gauge);
    }
}
