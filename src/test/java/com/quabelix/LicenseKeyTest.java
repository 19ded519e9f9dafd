/*
 * Checks key validation, the online check, the trial, the license descriptions and the license
 * panel against one free Model. Before each test the key is cleared and the processed count and
 * free limit are set to 0. The external-registration property is also removed from the app's root
 * pane, so no test sees another's state.
 */
package com.quabelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.io.LicenseManager;
import com.quabelix.ui.settings.LicensePanel;

import java.nio.file.Files;
import java.time.LocalDate;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Key checks, the online check, the trial, the details and the license panel (J5, J6, J7, J8, J13). */
class LicenseKeyTest extends TestSupport {
    /**
     * A key of full length whose checksum fails.
     */
    private static final String WRONG_CHECKSUM = "ABCD-EFGH-IJKL-MNOP";

    @BeforeAll
    static void create() {
        createModel(false);
    }

    @BeforeEach
    void freeState() {
        model.setParam(LicenseManager.APPLICATION_LICENSE_KEY, "");
        model.setParam("Application.ProcessedFiles", "0");
        LicenseManager.setFreeProcessedLimit(0);
        app.getRootPane().putClientProperty(LicenseManager.EXTERNAL_REGISTRATION, null);
    }

    @Test
    void shortWrongChecksumAndOtherAppKeysAreRefused() {
        // Even with external registration set, a bad checksum or another program's key is refused.
        app.getRootPane().putClientProperty(LicenseManager.EXTERNAL_REGISTRATION, true);
        assertFalse(manager.isLicenseKeyValid(WRONG_CHECKSUM));
        assertFalse(manager.isLicenseKeyValid("AAAAAAAAAAAAAAA")); // right checksum, decodes to another app
        app.getRootPane().putClientProperty(LicenseManager.EXTERNAL_REGISTRATION, null);
        assertFalse(manager.isLicenseKeyValid("ABCD-EFGH-IJK")); // short
        assertTrue(manager.isFreeLicense());
        assertFalse(manager.hasExpired());
        assertTrue(manager.canUpdate());
    }

    @Test
    void emptyKeyIsValidWithinTheFreeLimitOrWhenRegisteredExternally() {
        // With a free limit of 0 and no registration the empty key is refused; registration alone
        // makes it valid.
        assertFalse(manager.isLicenseKeyValid(""));
        app.getRootPane().putClientProperty(LicenseManager.EXTERNAL_REGISTRATION, true);
        assertTrue(manager.isLicenseKeyValid(""));
        LicenseManager.setFreeProcessedLimit(10);
        model.setParam("Application.ProcessedFiles", "10");
        // A count equal to the limit still passes: 10 of 10 is valid, but 11 of 10 is not, even
        // though registration is still set.
        assertTrue(manager.isLicenseKeyValid(""));
        model.setParam("Application.ProcessedFiles", "11");
        assertFalse(manager.isLicenseKeyValid(""));
    }

    @Test
    void keyInTheErrorFileIsTakenUpButStaysInvalid() throws Exception {
        // isLicenseKeyValid() copies a key and the pro-accepted flag from the error file into the
        // settings, yet the bad key still fails. The file is deleted afterwards so that it cannot
        // feed later tests.
        Files.writeString(dataFile("Quabelix_error.ini").toPath(), LicenseManager.APPLICATION_LICENSE_KEY + "="
                + WRONG_CHECKSUM + "\n" + LicenseManager.APPLICATION_PRO_LICENSE_ACCEPTED + "=true\n");
        assertFalse(manager.isLicenseKeyValid());
        assertEquals(WRONG_CHECKSUM, model.getParam(LicenseManager.APPLICATION_LICENSE_KEY));
        assertTrue(model.getBoolParam(LicenseManager.APPLICATION_PRO_LICENSE_ACCEPTED));
        Files.delete(dataFile("Quabelix_error.ini").toPath());
    }

    @Test
    void onlineRefusalIsKeptAndARecentCheckMakesNoRequest() throws Exception {
        StringBuffer server = startLicenseServer();
        // The server refuses the key, and the refusal is kept in Application.LastCheckInvalid; the
        // request carries the key as a key= form field.
        assertFalse(manager.checkOnline(WRONG_CHECKSUM));
        assertTrue(model.getBoolParam("Application.LastCheckInvalid"));
        waitFor(server, "key=" + WRONG_CHECKSUM);
        model.setParam("Application.LastLicenseCheck", LocalDate.now().minusDays(3).toString());
        // A check three days old counts as recent, so true comes back without a request. After
        // half a second the server has still logged only one license check.
        assertTrue(manager.checkOnline(WRONG_CHECKSUM));
        sleep(500);
        assertEquals(1, server.toString().split("license check").length - 1);
        model.setParam("Application.LastLicenseCheck", "");
        System.setProperty("license.server", "http://127.0.0.1:9"); // nothing listens: not verified, passes
        assertTrue(manager.checkOnline(WRONG_CHECKSUM));
    }

    @Test
    void trialLicenseNeedsAPayingKey() {
        // With no paying key no trial license is made, so the result is "".
        assertEquals("", manager.createTrialLicense(true));
    }

    @Test
    void detailsOfEachFreeState() {
        assertEquals("You are using the free version.", manager.getLicenseDetails());
        app.getRootPane().putClientProperty(LicenseManager.EXTERNAL_REGISTRATION, true);
        assertEquals("Registered through an external store.", manager.getLicenseDetails());
        LicenseManager.setFreeProcessedLimit(10);
        model.setParam("Application.ProcessedFiles", "4");
        // 10 - 4 = 6 remaining; with 12 processed the text shows 0 remaining, not -2.
        assertEquals("Free version limited to 10 files a month, 6 remaining this month.", manager.getLicenseDetails());
        model.setParam("Application.ProcessedFiles", "12");
        assertTrue(manager.getLicenseDetails().contains(", 0 remaining"));
    }

    @Test
    void panelKeepsOnlyAValidKey() throws Exception {
        LicensePanel panel = new LicensePanel(model);
        assertTrue(text(panel).contains("You are using the free version."));
        JTextField field = (JTextField) ((java.awt.Container) panel.getComponent(1)).getComponent(1);
        JButton apply = (JButton) ((java.awt.Container) panel.getComponent(1)).getComponent(2);
        field.setText(WRONG_CHECKSUM);
        // The press future starts before the click because the warning is modal, and invokeLater
        // returns at once so the test thread can wait on the future.
        var dialogs = press("OK");
        SwingUtilities.invokeLater(apply::doClick);
        assertTrue(dialogs.get().get(0).contains("This license key is not valid."));
        assertEquals("", model.getParam(LicenseManager.APPLICATION_LICENSE_KEY));
        app.getRootPane().putClientProperty(LicenseManager.EXTERNAL_REGISTRATION, true);
        field.setText("");
        // invokeAndWait makes the save and the description update finish before they are checked.
        SwingUtilities.invokeAndWait(apply::doClick);
        assertTrue(text(panel).contains("Registered through an external store."));
        assertTrue(model.getDefaultSettingFile().exists());
    }
}
