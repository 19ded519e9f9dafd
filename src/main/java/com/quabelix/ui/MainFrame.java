package com.quabelix.ui;

import com.quabelix.model.Model;
import com.quabelix.ui.settings.LicensePanel;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * The main window.
 *
 */
public final class MainFrame extends JFrame {

    public MainFrame(Model model) {
        super(model.getName());
        setIconImages(getIcons(model));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        add(new LicensePanel(model));
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * @return the program's icons; no art is shipped, so a blank placeholder image
     */
    public static List<Image> getIcons(Model model) {
        return List.of(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));
    }
}
