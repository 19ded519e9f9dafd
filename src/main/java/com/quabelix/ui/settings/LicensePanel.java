/*
 * Shows a description of the current license and a field for entering a key. Apply trims the entry
 * and asks the license manager whether it is valid. A valid key is stored, written to the settings
 * file and the description refreshed. An invalid key only brings up a warning and leaves the
 * stored key as it was.
 */
package com.quabelix.ui.settings;

import com.quabelix.io.LicenseManager;
import com.quabelix.model.Model;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The license settings: details of the current license and a field to enter a key.
 *
 */
public final class LicensePanel extends JPanel {

    public LicensePanel(Model model) {
        super(new BorderLayout(5, 5));
        LicenseManager licenseManager = LicenseManager.getLicenseManager(model);
        JTextArea details = new JTextArea(licenseManager.getLicenseDetails(), 3, 40);
        details.setEditable(false);
        details.setLineWrap(true);
        details.setWrapStyleWord(true);
        // The details area is child 0 and the key row child 1; in that row the label, field and
        // button are children 0, 1 and 2, and the tests find the field and button by these
        // positions.
        add(details, BorderLayout.CENTER);
        JPanel keyPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        keyPanel.add(new JLabel(model.getRscString("ShowLicense.LicenseKey.text")));
        JTextField licenseKey = new JTextField(model.getParam(LicenseManager.APPLICATION_LICENSE_KEY), 30);
        keyPanel.add(licenseKey);
        JButton apply = new JButton(model.getRscString("LicensePanel.Apply.text"));
        apply.addActionListener(e -> {
            String key = licenseKey.getText().trim();
            if (licenseManager.isLicenseKeyValid(key)) {
                model.setParam(LicenseManager.APPLICATION_LICENSE_KEY, key);
                model.saveSettings();
                details.setText(licenseManager.getLicenseDetails());
            } else {
                JOptionPane.showMessageDialog(this, model.getRscString("ShowLicense.InvalidKey.text"),
                        model.getRscString("ShowLicense.InvalidKeyTitle.text"), JOptionPane.WARNING_MESSAGE);
            }
        });
        keyPanel.add(apply);
        add(keyPanel, BorderLayout.SOUTH);
    }
}
