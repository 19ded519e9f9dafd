/*
 * Shows a panel in a modal option-pane dialog with a single OK button, titled with the program
 * name and owned by the main window.
 */
package com.quabelix.ui;

import com.quabelix.model.Model;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class WindowUtils {

    private WindowUtils() {
    }

    /**
     * Show the panel in a modal dialog closed by its OK button.
     */
    public static void showDialog(Model model, JComponent panel) {
        JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION);
        JDialog dialog = pane.createDialog(model.getApp().getMainFrame(), model.getName());
        dialog.setIconImages(MainFrame.getIcons(model));
        // setVisible blocks until the dialog closes, and dispose then releases its native
        // resources.
        dialog.setVisible(true);
        dialog.dispose();
    }
}
