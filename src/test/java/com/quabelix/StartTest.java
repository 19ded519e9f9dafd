/*
 * Runs App.main in a fixed order against one license server. The settings file in the temporary
 * home carries the answer from one start to the next. Closing or declining the agreement leaves no
 * main window. Accepting saves the answer, and the start after it goes straight to the main
 * window.
 */
package com.quabelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The free start: the license agreement closed, declined, then accepted (J1, J2, J12). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest extends TestSupport {
    private static StringBuffer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = startLicenseServer();
    }

    @Test
    @Order(1)
    void escapeClosesTheAgreementEndsAndSendsTheAnonymousData() throws Exception {
        var dialogs = press("escape");
        within(() -> App.main(new String[0]));
        String dialog = dialogs.get().get(0);
        for (String text : List.of("License agreement", "QUABELIX LICENSE AGREEMENT", "Please read and accept",
                "Send anonymous usage data", "Yes", "No", "Sending anonymous data is optional", "Accept", "Decline")) {
            assertTrue(dialog.contains(text), text);
        }
        // The TreeMap order puts accepted before app, so this text is the start of the posted
        // body.
        waitFor(server, "anonymous data: accepted=false&app=Quabelix&");
        assertNull(mainFrame());
    }

    @Test
    @Order(2)
    void declineWarnsAndSendsNothingWhenTheUserSaidNo() throws Exception {
        // "No" turns the usage-data setting off before Decline, and OK dismisses the must-accept
        // warning, which is texts[2].
        var dialogs = press("No", "Decline", "OK");
        within(() -> App.main(new String[0]));
        assertTrue(dialogs.get().get(2).contains("You must accept the license agreement"));
        sleep(500);
        // The only anonymous data line is still the one from the first test.
        assertEquals(1, server.toString().split("anonymous data").length - 1);
        assertNull(mainFrame());
    }

    @Test
    @Order(3)
    void acceptIsSavedAndTheNextStartOpensTheMainWindow() throws Exception {
        var dialogs = press("Accept");
        within(() -> App.main(new String[0]));
        dialogs.get();
        assertTrue(Files.readString(dataFile("Quabelix.ini").toPath()).contains("Application.LicenseAccepted=true"));
        assertTrue(text(mainFrame()).contains("You are using the free version."));
        mainFrame().dispose();
        // A dialog here would have nothing to press it, so within would fail after a minute.
        within(() -> App.main(new String[0])); // no dialog this time
        assertNotNull(mainFrame());
    }
}
