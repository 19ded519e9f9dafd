/*
 * Starts the pro edition through App.main and checks the key dialog, the Get a key button and the
 * free first week.
 */
package com.quabelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.io.LicenseManager;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The pro start, Get a key and the installation week (J3, J4, J11). */
class ProStartTest extends TestSupport {

    @BeforeAll
    static void create() {
        createModel(true);
    }

    @Test
    void wrongKeyAsksAgainThenFreeForTodayOpensTheMainWindow() throws Exception {
        // The steps open the pricing page, type a bad key, Accept, and dismiss the invalid-key
        // warning. The key dialog then shows again, and Free for today opens the main window.
        // texts[3] is the warning and texts[4] the repeated key dialog.
        var dialogs = press("Get a key", "type:ABCD-EFGH-IJKL-MNOP", "Accept", "OK", "Free for today");
        within(() -> App.main(new String[]{"--pro"}));
        List<String> texts = dialogs.get();
        assertTrue(texts.get(0).contains("License key:"));
        assertTrue(texts.get(3).contains("This license key is not valid."));
        assertTrue(texts.get(4).contains("License key:"));
        assertTrue(log().contains("Open https://www.quabelix.example/pricing.html in a browser"));
        assertTrue(text(mainFrame()).contains("Free trial version."));
    }

    @Test
    void installationDayIsFreeForEveryLocaleButNotForTheLimitedVersion() {
        assertTrue(manager.isFreeOnInstallationWeek());
        Locale.setDefault(new Locale("ru", "RU"));
        assertTrue(manager.isFreeOnInstallationWeek());
        Locale.setDefault(Locale.US);
        // The locale is back to US before the limit is set, so 10 is stored in full; it is reset
        // to 0 at the end for the other test.
        LicenseManager.setFreeProcessedLimit(10);
        assertFalse(manager.isFreeOnInstallationWeek());
        LicenseManager.setFreeProcessedLimit(0);
    }
}
