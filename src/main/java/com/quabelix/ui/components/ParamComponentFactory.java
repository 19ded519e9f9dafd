/*
 * Builds a labelled Yes/No radio pair bound to a boolean setting. The setting gives the first
 * selection, and each click writes the choice back before telling the listener. The change stays
 * in memory, since nothing here saves the settings.
 */
package com.quabelix.ui.components;

import com.quabelix.model.Model;

import java.awt.FlowLayout;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

public final class ParamComponentFactory {

    private ParamComponentFactory() {
    }

    /**
     * A yes/no choice for a boolean param; the shown default is set in the param when unset.
     */
    public static JComponent getYesNoComponent(Model model, String labelKey, String param, Consumer<Boolean> listener,
            boolean defaultValue) {
        // Without this, an unset param with a default of true would read as false below and no
        // button would match the shown default.
        if (model.getParam(param).isEmpty()) {
            model.setParam(param, String.valueOf(defaultValue));
        }
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        panel.add(new JLabel(model.getRscString(labelKey)));
        ButtonGroup group = new ButtonGroup();
        for (boolean value : new boolean[]{true, false}) {
            // True comes first, so Yes sits left of No; both texts come from the look and feel's
            // option-pane strings.
            JRadioButton button = new JRadioButton(UIManager.getString(value ? "OptionPane.yesButtonText" : "OptionPane.noButtonText"));
            button.setSelected(model.getBoolParam(param) == value);
            button.addActionListener(e -> {
                model.setParam(param, String.valueOf(value));
                listener.accept(value);
            });
            group.add(button);
            panel.add(button);
        }
        return panel;
    }
}
