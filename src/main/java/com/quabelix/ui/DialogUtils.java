package com.quabelix.ui;

import com.quabelix.model.Model;

import javax.swing.JOptionPane;

public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * Show an information message with the resource text of the key, formatted with the arguments.
     */
    public static void showMessage(Model model, String key, String... args) {
        String text = String.format(model.getRscString(key + ".text"), (Object[]) args);
        JOptionPane.showMessageDialog(model.getApp().getMainFrame(), text, model.getName(),
                JOptionPane.INFORMATION_MESSAGE);
    }
}
