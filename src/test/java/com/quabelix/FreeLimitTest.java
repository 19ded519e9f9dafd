/*
 * Checks the free version's monthly file limit, set to 20: the messages near and at the limit, the
 * watermark past it, the monthly reset and the smaller limit for one locale. The tests run in the
 * given order and share one free Model, and each sets the processed count it needs.
 */
package com.quabelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.io.LicenseManager;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The monthly free limit and the watermark (J9, J10). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FreeLimitTest extends TestSupport {

    @BeforeAll
    static void create() {
        createModel(false);
        LicenseManager.setFreeProcessedLimit(20);
    }

    @Test
    @Order(1)
    void approachingThenReachedLimitShowMessagesLicensePanelAndPricing() throws Exception {
        // From 16, increaseProcessed raises the count to 17 and returns false because the limit is
        // not passed. The press future answers the approaching message with OK, and within fails
        // rather than hangs if it stays open.
        model.setParam("Application.ProcessedFiles", "16");
        assertFalse(manager.increaseProcessed());
        var dialogs = press("OK");
        within(() -> assertFalse(manager.isLimitReached(true)));
        assertTrue(dialogs.get().get(0).contains("You have processed 17 files of the 20 allowed"));
        model.setParam("Application.ProcessedFiles", "20");
        // From 20 the count becomes 21, past the limit, so true comes back and the new count is
        // already in the settings file.
        assertTrue(manager.increaseProcessed());
        assertTrue(Files.readString(model.getDefaultSettingFile().toPath()).contains("Application.ProcessedFiles=21"));
        // Two dialogs follow: the limit message, then a license view with 0 remaining. The pricing
        // page is also opened, which the test reads in the log.
        dialogs = press("OK", "OK");
        within(() -> assertTrue(manager.isLimitReached(true)));
        List<String> texts = dialogs.get();
        assertTrue(texts.get(0).contains("The limit of 20 files a month"));
        assertTrue(texts.get(1).contains("Free version limited to 20 files a month, 0 remaining"));
        assertTrue(log().contains("Open https://www.quabelix.example/pricing.html in a browser"));
        within(() -> assertTrue(manager.isLimitReached(true))); // shown once
    }

    @Test
    @Order(2)
    void watermarkOnlyPastTheLimitAndNotOnTinyImages() {
        // At 5 processed the same image object comes back. At 21 a new image with different pixels
        // is returned, except that a 10 by 10 image is still returned unchanged.
        BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
        model.setParam("Application.ProcessedFiles", "5");
        assertSame(image, manager.applyWatermark(image));
        model.setParam("Application.ProcessedFiles", "21");
        BufferedImage marked = manager.applyWatermark(image);
        assertNotSame(image, marked);
        assertFalse(Arrays.equals(image.getRGB(0, 0, 300, 100, null, 0, 300), marked.getRGB(0, 0, 300, 100, null, 0, 300)));
        BufferedImage tiny = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        assertSame(tiny, manager.applyWatermark(tiny));
    }

    @Test
    @Order(3)
    void countStartsAgainInANewMonth() {
        model.setParam("Application.ProcessedFiles", "25");
        model.saveSettings();
        // Setting the file time 40 days back always lands in an earlier month, since no month has
        // more than 31 days. The next check then resets the count to 0.
        model.getDefaultSettingFile().setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40));
        assertTrue(manager.isLicenseKeyValid(""));
        assertEquals("0", model.getParam("Application.ProcessedFiles"));
    }

    @Test
    @Order(4)
    void restrictedLocaleGetsATenthOfTheLimit() {
        // The limit of 100 is set while the locale is ru_RU, so it is stored as 100 / 10 = 10, and
        // switching back to US afterwards does not change it.
        Locale.setDefault(new Locale("ru", "RU"));
        LicenseManager.setFreeProcessedLimit(100);
        Locale.setDefault(Locale.US);
        assertEquals(10, LicenseManager.getFreeProcessedLimit());
    }
}
