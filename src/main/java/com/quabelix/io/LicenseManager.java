/*
 * Encodes, decodes and validates license keys, and enforces the free limits and key-based limits
 * that follow from them. A key is a rotated, shifted and checksummed string. Its decoded form
 * holds six digits for a date or limit, a type letter, a five-letter app code and the licensee,
 * and every check decodes it again through decode. Validation dispatches on the type letter to a
 * date, build-date, processed-count or major-version rule, and may confirm the key online after a
 * failed online check. A monthly processed-files counter kept in the model drives the limit
 * dialogs and the image watermark, while the agreement dialog records acceptance and, for the pro
 * edition without a valid key, asks for a key. State is shared through model parameters and
 * through static fields of the single instance.
 */
package com.quabelix.io;

import com.quabelix.model.Model;
import com.quabelix.model.VectorProperties;
import com.quabelix.ui.ColorUtils;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.FontUtils;
import com.quabelix.ui.MainFrame;
import com.quabelix.ui.UIUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.DesktopUtils;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.ui.settings.LicensePanel;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.DateUtils;
import com.quabelix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This class manages the app license and limitation based on keys.
 *
 */
public final class LicenseManager {
    /**
     * Client property name read from the app root pane; a true value counts as registration when
     * no key is stored.
     */
    public static final String EXTERNAL_REGISTRATION = "ExternalRegistration";
    /**
     * Model parameter names for the stored key and the two agreement flags, also read back from
     * the error settings file.
     */
    public static final String APPLICATION_LICENSE_KEY = "Application.LicenseKey";
    public static final String APPLICATION_LICENSE_ACCEPTED = "Application.LicenseAccepted";
    public static final String APPLICATION_PRO_LICENSE_ACCEPTED = "Application.ProLicenseAccepted";
    /**
     * Layout of the six leading digits of a decoded key: two-digit year, month, day.
     */
    private static final DateTimeFormatter KEY_DATE_FORMAT = DateTimeFormatter.ofPattern("yyMMdd");
    private static final DateTimeFormatter LONG_DATE_FORMAT = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG);
    /**
     * Set to true once any validation succeeds and never cleared, so later calls skip decoding; a
     * false result is recomputed on every call.
     */
    private static boolean licenseChecked = false;
    /**
     * Zero means no free limit; when positive, an empty key is typed and validated against it.
     */
    private static int freeProcessedLimit = 0; // free version image processing max limit
    /**
     * Static, so the limit-reached dialogs and the pricing page open at most once per run.
     */
    private static boolean limitWarningShown = false;
    private static LicenseManager instance;
    private Model model;

    private LicenseManager(Model model) {
        this.model = model;
    }

    /**
     * Lazily creates the single instance; the model passed on the first call is kept and later
     * arguments are ignored. Synchronized so two threads cannot each create one.
     */
    public synchronized static LicenseManager getLicenseManager(Model model) {
        if (instance == null) {
            instance = new LicenseManager(model);
        }
        return instance;
    }

    private String getLicenseKey() {
        return model.getParam(APPLICATION_LICENSE_KEY);
    }

    /**
     * Generate a trial license valid until the 7th of the month.
     * @param paying - only generate when the current key is a paying key
     * @return a license key
     */
    public final String createTrialLicense(boolean paying) {
        // The app code is the first five characters of the app name in upper case, the same slice
        // that isLicenseKeyValid compares against decoded positions 7 to 11.
        String appCode = model.getApp().getName().substring(0, 5).toUpperCase();

        String key = getLicenseKey();
        // A paying trial is only issued on top of a paying key; the empty string signals that none
        // was made.
        if (!isPayingKey(key) && paying) {
            return "";
        }
        int year = LocalDate.now().getYear();
        Month month = LocalDate.now().getMonth();
        // Trials end on a 7th: before the 7th the current month's 7th is used, otherwise next
        // month's. Example: on 10 December the date becomes 7 January of the next year; on 3 March
        // it is 7 March.
        if (LocalDate.now().getDayOfMonth() >= 7) {
            if (LocalDate.now().getMonth() == Month.DECEMBER) {
                year++;
                month = Month.JANUARY;
            } else {
                month = month.plus(1);
            }
        }
        LocalDate nextTrialDate = LocalDate.of(year, month, 7);
        String date = nextTrialDate.format(KEY_DATE_FORMAT);
        // Plain token layout: six date digits, type letter F, the app code, then the licensee,
        // matching what decode rebuilds.
        String token = date + 'F' + appCode + getLicensee(key);
        StringBuilder sb = new StringBuilder();
        // The rotation key is a random letter from B to Z (66 is 'B', plus 0 to 24). It sets both
        // the shift of every character and the rotation amount.
        char start = (char) (66 + new Random().nextInt(25));
        // A second random letter from K to M is placed at index 1; decode never reads it, because
        // decoding starts at index 2.
        char seed = (char) (75 + new Random().nextInt(3));
        // Digits are shifted from base '0' and letters from 'A'; any other character of the
        // licensee is dropped.
        for (char c : token.toCharArray()) {
            if (c >= '0' && c <= '9') {
                sb.append(encodeChar(start, c, '0'));
            } else if (c >= 'A' && c <= 'Z') {
                sb.append(encodeChar(start, c, 'A'));
            }
        }
        token = sb.toString();
        // rotate left, reversed by rotate() when decoding
        int offset = (start - 'A') % token.length();
        token = token.substring(offset) + token.substring(0, offset);
        token = start + "" + seed + token;
        // The checksum is the sum of all character codes mod 26, written as a letter; decode
        // recomputes it over the same characters after removing dashes.
        int checksum = token.chars().sum() % 26;
        char end = (char) (checksum + 'A');
        token = token + end;
        // Splits the key into dash-separated groups of four; decode strips the dashes before
        // checking.
        token = formatKey(token, 4);
        return token;
    }

    public final boolean isLicenseKeyValid() {
        // Only a cached positive result short-circuits; a failed check runs again every time,
        // including the error-file fallback.
        if (!licenseChecked) {
            licenseChecked = isLicenseKeyValid(getLicenseKey());
            if (!licenseChecked) {
                licenseChecked = loadLicenseFromErrorFile(); // In case it is in error XX_error.ini file
            }
        }
        return licenseChecked;
    }

    private boolean loadLicenseFromErrorFile() {
        // The error file sits next to the default settings file and is named after the app.
        File errorFile = new File(model.getDefaultSettingFile().getParentFile(), model.getApp().getName() + "_error.ini");
        if (errorFile.exists()) {
            VectorProperties settings = new VectorProperties();
            try {
                settings.load(errorFile);
                String licenseKey = settings.getParam(APPLICATION_LICENSE_KEY);
                // The recovered key and pro-agreement flag are copied into the model only when no
                // key is stored yet, so an existing key is not overwritten. The validity of the
                // recovered key is returned either way.
                if (model.getParam(APPLICATION_LICENSE_KEY).isBlank() && StringUtils.isNotBlank(licenseKey)) {
                    model.setParam(APPLICATION_LICENSE_KEY, licenseKey);
                    model.setParam(APPLICATION_PRO_LICENSE_ACCEPTED, settings.getParam(APPLICATION_PRO_LICENSE_ACCEPTED));
                }
                return isLicenseKeyValid(licenseKey);
            } catch (Exception e) {
                // Do nothing
            }
        }
        // Reached when the file is missing or when loading or validating it throws.
        return false;
    }

    public final boolean isLicenseKeyValid(String license) {
        // Keys shorter than 14 characters are not decoded. With a free limit the empty-key limit
        // applies; otherwise only external registration makes them valid.
        if (StringUtils.isBlank(license) || license.length() < 14) {
            // Check if not limited
            if (freeProcessedLimit > 0) {
                return isWithinLimit("");
            }
            return isExternallyRegistered(); // No key issued, but registered externally
        }
        license = license.trim();
        try {
            String unencoded = decode(license); // empty for invalid keys
            // Decoded positions 7 to 11 must equal the app code; one app name is compared with a
            // fixed code instead of its first five letters.
            boolean keyUsesForThisApp = unencoded.isEmpty() ? false : 
                    (model.getApp().getName().equals("PosterFontLight")) ? "PFLIG".equals(unencoded.substring(7, 12))
                    : (model.getApp().getName().substring(0, 5).toUpperCase().equals(unencoded.substring(7, 12)));
            // getLicenseType returns 'X' when the checksum fails, which rejects the key here.
            char type = getLicenseType(license);
            boolean keyOK = keyUsesForThisApp && type != 'X';
            if (!keyOK) { // Not a key for this app
                return false;
            } else if (type == 'F') { // trial
                // Trial keys hold the 7th of a month, so a trial passes on days 1 to 7 of any
                // month up to its date. Example: a key for 7 April passes on 5 April and fails on
                // 8 April and on 9 March.
                keyOK = !LocalDate.now().isAfter(getKeyDate(license)) && LocalDate.now().getDayOfMonth() <= 7;
            } else if (type == 'I' || type == 'J') { // common trial or paying expiration date
                keyOK = !LocalDate.now().isAfter(getKeyDate(license));
            } else if (type == 'M' || type == 'L') { // perpetual license
                // Perpetual keys cover builds whose jar entry date is on or before the key date,
                // whatever today's date is.
                keyOK = !getJarDate().isAfter(getKeyDate(license));
            } else if (type == 'O' || type == 'P') {
                keyOK = isWithinLimit(license);
            } else if (type == 'R' || type == 'S') {
                // The major version is the number before the dot in the resource version. Example:
                // version "3.2" passes a key whose stored number is 3 or more.
                keyOK = Integer.parseInt(StringUtils.stringBefore(model.getRscString("Application.Version"), ".")) <= getLimit(license);
            }
            // Last online check failed, check online again
            if (model.getBoolParam("Application.LastCheckInvalid")) {
                // The non-short-circuit & means checkOnline runs even when keyOK is already false,
                // so the online state is still refreshed.
                keyOK = keyOK & checkOnline(license);
            }
            return keyOK;
        } catch (Exception e) {
            // Malformed decoded content, such as a non-numeric date or limit, ends here and counts
            // as invalid.
            LogManager.logError(e);
            return false;
        }
    }

    private boolean isWithinLimit(String licenseKey) {
        // An empty key uses the free limit; any other key uses the number stored in it.
        int limit = (licenseKey.isEmpty()) ? freeProcessedLimit : getLimit(licenseKey);
        File settingFile = model.getDefaultSettingFile();
        if (settingFile != null && settingFile.exists()) {
            // The counter resets when the settings file was last modified in an earlier calendar
            // month. Example: last written on 28 March and checked on 2 April, the month starts
            // differ, so ProcessedFiles becomes 0.
            LocalDate modificationDate = DateUtils.toDateTime(settingFile.lastModified()).toLocalDate().withDayOfMonth(1);
            if (!modificationDate.equals(LocalDate.now().withDayOfMonth(1))) {
                model.setParam("Application.ProcessedFiles", "0");
            }
        }
        int processedImages = model.getIntParam("Application.ProcessedFiles", 0);
        // Inclusive: a count exactly at the limit is still within it, matching isLimitReached,
        // which reports only counts above the limit.
        return processedImages <= limit;
    }

    /**
     * Check key online once a week using current date, returns true when key could not be verified
     *
     * @param license
     * @return valid key
     */
    public final boolean checkOnline(String license) {
        // Makes a request only on the first check or when the last successful check is more than
        // seven days old. Example: last check on the 1st, today the 8th: the 8th is not before the
        // 8th, so no request; on the 9th a request is sent. Skipped checks and errors return true.
        String lastCheck = model.getParam("Application.LastLicenseCheck");
        try {
            if (lastCheck.isEmpty()) { // First check
                return validateOnline(license, false);
            } else {
                LocalDate date = LocalDate.parse(lastCheck, DateTimeFormatter.ISO_DATE);
                if (date.plusDays(7).isBefore(LocalDate.now())) {
                    return validateOnline(license, false);
                }
            }
        } catch (Exception e) {
            LogManager.logError(e);
        }
        return true;
    }

    /**
     * Check the license key with the license server.
     * @param license
     * @param forceCheck
     * @return valid key
     * @throws Exception
     */
    private boolean validateOnline(String license, boolean forceCheck) throws Exception {
        // Sends the key and the startup time as GET query parameters over HTTP/1.1 and blocks
        // until the reply arrives.
        HttpClient client = HttpClient.newHttpClient(); // Java 11
        String url = ConnectionManager.getServerAddress() + "/license.php?action=" + "check"
                + "&key=" + URLEncoder.encode(license, StandardCharsets.UTF_8) + "&start=" + model.getApp().getStartUpTime();
        HttpResponse<String> response = client.send(HttpRequest.newBuilder().uri(new URI(url))
                .GET().version(HttpClient.Version.HTTP_1_1).build(), HttpResponse.BodyHandlers.ofString());
        String result = response.body().trim();
        // The reply is decoded with the same scheme as keys. It counts as valid only if it decodes
        // to text ending in VALID and starts with the same rotation letter as the key.
        String decodedKey = decode(result);
        boolean keyOK = decodedKey.endsWith("VALID") && result.charAt(0) == license.charAt(0);
        if (keyOK) {
            // Only a successful check moves the weekly date forward, so a failed one is retried on
            // the next call to checkOnline.
            model.setParam("Application.LastLicenseCheck", LocalDate.now().format(DateTimeFormatter.ISO_DATE));
        } else {
            LogManager.logInfo("Online license key not validated");
        }
        // Stored in both cases; isLicenseKeyValid reads it to decide whether to check online
        // again.
        model.setParam("Application.LastCheckInvalid", "" + !keyOK);
        return keyOK;
    }

    private LocalDate getKeyDate(String license) {
        String unencoded = decode(license);
        // The first six decoded characters are parsed as yyMMdd; text that is not a date there
        // throws.
        return KEY_DATE_FORMAT.parse(unencoded.substring(0, 6), LocalDate::from);
    }

    /**
     * Gets the number stored in the key: image processing limit or major version.
     * @param license
     * @return number stored in the key.
     */
    private int getLimit(String license) {
        String unencoded = decode(license);
        // Decoded characters 1 to 5 hold up to five digits, so 99999 is the largest value, and
        // isLimitReached treats it as unlimited.
        return Integer.parseInt(unencoded.substring(1, 6));
    }

    private char getLicenseType(String license) {
        // An empty key gets its type from the edition: limited when a free limit is set, an
        // expiring trial for the pro app, otherwise free perpetual.
        if (license.isEmpty()) {
            if (freeProcessedLimit > 0) {
                return 'P'; // Limited
            } else if (model.getApp().isPro()) {
                return 'J'; // Free trial
            } else {
                return 'M'; // Free perpetual
            }
        }
        String unencoded = decode(license);
        if (unencoded.isEmpty()) { // invalid key
            return 'X';
        }
        // Decoded index 6 holds the type letter, right after the six digits.
        char type = unencoded.charAt(6);
        if (type == 'K') { // free key
            type = 'J'; // common trial
        }
        return type;
    }

    private boolean isExternallyRegistered() {
        // Only a Boolean.TRUE client property counts; a missing property or any other value gives
        // false.
        return Boolean.TRUE.equals(model.getApp().getRootPane().getClientProperty(EXTERNAL_REGISTRATION));
    }

    /**
     * Five punctuation marks become the digits 1 to 5. A digit inside a letter section becomes a
     * lower-case letter through 155 minus its code ('0' gives 'k', '9' gives 'b'). Any other
     * character is shifted by its distance from base, counted from start and wrapped within A to
     * Z.
     */
    private static char encodeChar(char start, char c, char base) {
        if (c == '-') {
            return '1';
        } else if (c == ' ') { // blank
            return '2';
        } else if (c == '.') { // dot
            return '3';
        } else if (c == '@') { // @
            return '4';
        } else if (c == '_') { // _
            return '5';
        } else if (c >= '0' && c <= '9' && base != '0') {
            return (char) (155 - c); // digits within letters
        }
        // Example: start 'X' and 'F' with base 'A' gives 88 + 5 = 93, which wraps to 67, 'C'; with
        // start 'C' the digit '5' gives 'H'.
        int next = start + (c - base);
        if (next > 'Z') {
            next = next + 'A' - 'Z' - 1;
        }
        return (char) next;
    }

    /**
     * Rotates right by (start - 'A') mod length, undoing the left rotation done when encoding.
     * Example: start 'D' and length 7 give offset 4, so "DEFGABC" becomes "ABCDEFG".
     */
    private static String rotate(String token, char start) {
        int rotate = start - 'A';
        int offset = token.length() - rotate % token.length();
        return token.substring(offset) + token.substring(0, offset);
    }

    /**
     * Build a decoded key string starting with 6 digits (date, or the limit in
     * digits 1 to 5), followed by 1 letter for the type of license, 5 letters
     * for the application and then the licensee.
     *
     * @param license
     * @return the decoded key or an empty string when the checksum is wrong
     */
    private String decode(String license) {
        // Dashes added by formatKey are removed first, so the checksum and the positions refer to
        // the bare key.
        license = license.replace("-", "");
        char checksum = license.charAt(license.length() - 1);
        // Same rule as the encoder: the sum of all codes except the last, mod 26, as a letter.
        int computedChecksum = (license.chars().sum() - checksum) % 26 + 'A';
        if (computedChecksum == checksum) {
            StringBuilder sb = new StringBuilder();
            char start = license.charAt(0); // rotation key
            // Skips the rotation letter at index 0 and the random letter at index 1, and drops the
            // trailing checksum before unrotating.
            license = rotate(license.substring(2, license.length() - 1), start);
            // The first six characters use base '0' because they hold the date or limit digits.
            for (int i = 0; i < 6; i++) { // numbers
                sb.append(decodeChar(start, license.charAt(i), '0'));
            }
            for (int i = 6; i < license.length(); i++) {
                sb.append(decodeChar(start, license.charAt(i), 'A'));
            }
            license = sb.toString();
        } else { // invalid checksum
            license = "";
        }
        return license;
    }

    /**
     * Inverse shift of encodeChar: a character at or after start maps by its distance from start,
     * while one before start had wrapped, so 'Z' - start + 1 is added. Example: with start 'X',
     * 'C' gives 2 + 1 + 2 = 5, which yields 'F' from base 'A'.
     */
    private static char decodeChar(char start, char chr, char base) {
        if (chr == '1') {
            return '-';
        } else if (chr == '2') {
            return ' ';
        } else if (chr == '3') {
            return '.';
        } else if (chr == '4') {
            return '@';
        } else if (chr == '5') {
            return '_';
        } else if (chr >= 'b' && chr <= 'k' && base != '0') {
            return (char) (chr + '0' - 'b');
        }
        int next = base + (chr < start ? 'Z' - start + 1 + chr - 'A' : chr - start);
        return (char) next;
    }

    /**
     * Copies four characters, then appends each following group of up to four after a dash; the
     * size argument is not read.
     */
    private static String formatKey(String license, int size) {
        String formatedKey = license.substring(0, 4);
        for (int i = 4; i < license.length() - 1; i += 4) {
            formatedKey += "-" + license.substring(i, Math.min(i + 4, license.length()));
        }
        return formatedKey;
    }

    public final String getLicensee(String license) {
        String unencoded = decode(license);
        // Decoded characters from index 12 onward, after the six digits, the type letter and the
        // five-letter app code.
        return unencoded.substring(12);
    }

    public final boolean isPayingKey(String license) {
        // Keys of 12 or fewer characters are rejected before decoding.
        if (license.length() <= 12) {
            return false;
        }
        String decoded = decode(license);
        char type = decoded.charAt(6);
        // The paying types are I, L, O and R; their free counterparts J, M, P and S appear in
        // isFreeLicense.
        if (type == 'I' // expiration date
                || type == 'L' // perpetual
                || type == 'O' // processing limit
                || type == 'R') { // one major version
            return true;
        }
        return false;
    }

    public final boolean showLicense(boolean pro) {
        if (shouldShowLicense(pro)) {
            try {
                URL url = URLUtils.getURLResource("/license.txt", model.getApp().getClass());
                String licenseText = URLUtils.readUrl(url);
                return showLicenseDialog(licenseText, pro);
            } catch (Exception e) {
                LogManager.logError(e);
                return true; // Response unknown, using default input
            }
        } else {
            // When no dialog is needed, a stored valid key of any type but T is checked online on
            // a background thread, so the request does not hold up the caller.
            if (!getLicenseKey().isEmpty() && getLicenseType(getLicenseKey()) != 'T' && isLicenseKeyValid() && !model.getApp().isApplet()) {
                new Thread(() -> checkOnline(getLicenseKey()), "Check license online").start();
            }
            // Marks the agreement accepted even when it was skipped, so later calls stop at the
            // accepted-flag check.
            model.setParam(getAcceptedKey(pro), "true");
            return true; // Already accepted
        }
    }

    /**
     * Check or display the license is needed, eluding Windows installer.
     * @param pro
     * @return
     */
    public final boolean shouldShowLicense(boolean pro) {
        // Order matters. Pro with no valid key and no free limit always shows the dialog. An
        // accepted flag or an applet hides it. Any setup that is not an Inno installation shows
        // it.
        if (pro && !isLicenseKeyValid() && freeProcessedLimit == 0) {
            return true; // Pro and no valid key
        }
        if (model.getBoolParam(getAcceptedKey(pro))) { // Already accepted
            return false;
        }
        if (model.getApp().isApplet()) {
            return false; // No license for applet
        }
        // With Windows Inno installer
        File parent = IOUtils.getAppDirectory();
        // An Inno installation on Windows is detected by the unins000.dat file in the app
        // directory, unless the Portable parameter is set.
        boolean innoInstall = !model.getBoolParam("Portable") && UIUtils.IS_WINDOWS && new File(parent, "unins000.dat").exists(); // wizard
        if (!innoInstall) {
            return true; // Unknown or not Inno install
        }
        // Under that installer the free edition needs no dialog. The pro edition skips it only
        // with a valid key, during the installation week, or once a free limit is reached.
        if (!pro) {
            return false;
        } else { // pro
            if (isLicenseKeyValid()) {
                return false;
            } else if (isFreeOnInstallationWeek()) {
                return false;
            } else if (freeProcessedLimit > 0 && isLimitReached(false)) {
                return false;
            }
        }
        return true;
    }

    private static String getAcceptedKey(boolean pro) {
        return pro ? APPLICATION_PRO_LICENSE_ACCEPTED : APPLICATION_LICENSE_ACCEPTED;
    }

    private boolean showLicenseDialog(String licenseText, boolean pro) {
        // The license text sits in a read-only 15 by 80 area scrolled to its top.
        JTextArea ta = new JTextArea(15, 80);
        ta.setText(licenseText);
        ta.setEditable(false);
        ta.setCaretPosition(0);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JLabel(getDialogText("ReadAndAccept")), BorderLayout.NORTH);
        panel.add(new JScrollPane(ta), BorderLayout.CENTER);
        // Created even when it is not shown, so the accept branch can always read it; only the pro
        // dialog without a valid key adds it to the panel.
        JTextField licenseKey = new JTextField(30);
        if (pro && !isLicenseKeyValid()) {
            JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            southPanel.add(new JLabel(getDialogText("LicenseKey")));
            southPanel.add(licenseKey);
            if (hasExpired()) {
                licenseKey.setToolTipText(model.getRscString("License.Expired.text"));
            }
            southPanel.add(createGetKeyButton());
            panel.add(southPanel, BorderLayout.SOUTH);
        } else if (!pro && !model.getApp().isFromStore()) {
            JPanel southPanel = new JPanel(new GridLayout(2, 1));
            southPanel.add(ParamComponentFactory.getYesNoComponent(model, "Settings.Connection.SendAnonymousData.text", "SendAnonymousData", value -> {}, true));
            southPanel.add(new JLabel(model.getRscString("Settings.Connection.SendAnonymousDataOptional.text")));
            panel.add(southPanel, BorderLayout.SOUTH);
        }
        String accept = getDialogText("Accept");
        String decline = getDialogText("Decline");
        String[] buttons = new String[]{accept, decline};
        Optional<String> extraOption = getOptionalButtonText(pro);
        if (extraOption.isPresent()) {
            // The extra option becomes a third button after Accept and Decline.
            buttons = CollectionUtils.addToArray(buttons, new String[]{extraOption.get()});
        }
        JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION,
                null, buttons);
        // A temporary frame owns the modal dialog and is disposed once the dialog closes.
        JFrame f = new JFrame();
        JDialog dialog = pane.createDialog(f, getDialogText("LicenseAgreement"));
        dialog.setIconImage(MainFrame.getIcons(model).get(0));
        // The window close button does nothing, so the user has to pick one of the buttons.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // Queued so the dialog is raised after it becomes visible; setVisible blocks until the
        // dialog is closed.
        SwingUtilities.invokeLater(() -> dialog.toFront());
        dialog.setVisible(true);
        f.dispose();
        // The pane value is the label of the chosen button, compared with equals.
        if (accept.equals(pane.getValue())) {
            boolean keyOK = true;
            if (pro && !isLicenseKeyValid()) {
                // Ask user to enter key
                keyOK = checkInputLicense(licenseText, licenseKey.getText().trim());
                if (!keyOK) {
                    return false;
                }
            }
            LogManager.logInfo("License agreement accepted");
            // Saved at once so the agreement is not asked again on the next start.
            model.setParam(getAcceptedKey(pro), "true");
            model.saveSettings();
            return true;
        } else if (extraOption.isPresent() && extraOption.get().equals(pane.getValue())) {
            LogManager.logInfo("License agreement use " + extraOption.get() + " version");
            return true; // Can continue with free
        } else if (decline.equals(pane.getValue())) {
            LogManager.logInfo("License agreement declined");
            // Declining and closing both call sendAnonymousData with false.
            new ConnectionManager(model).sendAnonymousData(false);
            JFrame f2 = new JFrame();
            JOptionPane.showMessageDialog(f2, getDialogText("AcceptRequired"),
                    getDialogText("LicenseAgreement"), JOptionPane.WARNING_MESSAGE);
            f2.dispose();
            return false;
        } else {
            // Any other pane value counts as closing the dialog.
            LogManager.logInfo("License agreement closed");
            new ConnectionManager(model).sendAnonymousData(false);
            return false;
        }
    }

    private JButton createGetKeyButton() {
        JButton button = new JButton(getDialogText("GetAKey"));
        // Builds whose version text contains beta, in any case, get a different tooltip.
        button.setToolTipText(getDialogText(model.getRscString("Application.Version").toLowerCase().contains("beta") ?
                "GetAKeyTooltipBeta" : "GetAKeyTooltip"));
        button.addActionListener(e -> openPricingPage());
        return button;
    }

    public final void openPricingPage() {
        // Website name could end with '/pro'
        String website = model.getRscString("Application.Website");
        // A website ending in /pro loses that last segment, so the pricing page comes from the
        // site root.
        if (website.endsWith("/pro")) {
            website = website.substring(0, website.lastIndexOf("/"));
        }
        String url = "https://" + website + "/pricing.html";
        DesktopUtils.browse(url);
    }

    private Optional<String> getOptionalButtonText(boolean pro) {
        // Both options need the pro edition and no free limit. During the installation week the
        // button continues free for today; otherwise a free-version button appears unless the
        // resource flag disables it or the locale is restricted.
        if (pro && freeProcessedLimit == 0 && isFreeOnInstallationWeek()) {
            return Optional.of(getDialogText("FreeForToday"));
        } else if (pro && freeProcessedLimit == 0 && model.getRscBoolean("ShowLicense.FreeVersion.enabled", true) && !isRestrictedLocale()) {
            return Optional.of(getDialogText("FreeVersion"));
        }
        return Optional.empty();
    }

    public final boolean checkInputLicense(String licenseText, String licenseKey) {
        // A valid key is stored and cached as checked but not saved; the caller saves the
        // settings.
        boolean keyOK = isLicenseKeyValid(licenseKey);
        if (keyOK) {
            model.setParam(APPLICATION_LICENSE_KEY, licenseKey);
            licenseChecked = true;
            return true;
        } else {
            JFrame frame = model.getApp().getMainFrame();
            JOptionPane.showMessageDialog(frame == null ? new JFrame() : frame.getRootPane(), getDialogText("InvalidKey"),
                    getDialogText("InvalidKeyTitle"), JOptionPane.WARNING_MESSAGE);
            return showLicenseDialog(licenseText, true); // recursive ask for a key until return
        }
    }

    private String getDialogText(String key) {
        return model.getRscString("ShowLicense." + key + ".text");
    }

    public final boolean isFreeOnInstallationWeek() {
        if (freeProcessedLimit > 0) { // No trial period for limited version
            return false;
        }
        LocalDate dateApp = getFileDate(IOUtils.getAppDirectory());
        LocalDate dateData = getFileDate(IOUtils.getDataDirectory(model));
        // Takes the earlier of the two creation dates, except on macOS, where the data directory
        // date is always used.
        LocalDate installationWeek = (UIUtils.IS_MAC_OS || !dateApp.isBefore(dateData)) ? dateData : dateApp;
        // The installation day itself is always free, even in restricted locales.
        if (!installationWeek.equals(LocalDate.now())) { // Not the same day of installation
            if (isRestrictedLocale()) { // No trial period for restricted locales
                return false;
            } else if (!installationWeek.isAfter(LocalDate.now().minusDays(8))) { // no trial after 7 days
                return false;
            }
        }
        return true;
    }

    private static LocalDate getFileDate(File file) {
        try {
            // A missing file or unreadable attributes give today's date, which counts as the
            // installation day.
            if (!file.exists()) {
                return LocalDate.now();
            }
            BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            return LocalDate.ofInstant(attributes.creationTime().toInstant(), ZoneId.systemDefault());
        } catch (Exception ex) {
            // Do nothing
        }
        return LocalDate.now();
    }

    private LocalDate getJarDate() {
        // The date is the last-modified time of the app's properties resource inside the jar,
        // found through a path built from the app's package.
        String fileName = model.getApp().getClass().getPackageName().replace('.','/') + "/resources/"
                + model.getName() + ".properties";
        File jar = new File(IOUtils.getAppDirectory(), model.getName() + ".jar");
        if (jar.exists()) {
            Instant instant;
            try (ZipFile zipFile = new ZipFile(jar)) {
                ZipEntry entry = zipFile.getEntry(fileName);
                instant = entry.getLastModifiedTime().toInstant();
                return LocalDate.ofInstant(instant, ZoneId.systemDefault());
            } catch (IOException ex) {
                LogManager.logError(ex);
            }
        } else {
            LogManager.logInfo(jar.getAbsolutePath() + " not found");
        }
        // Without the jar, or after an I/O error, today's date is used.
        return LocalDate.now();
    }

    public final boolean hasExpired() {
        String key = getLicenseKey();
        char type = getLicenseType(key);
        if (type == 'I' && getKeyDate(key).isBefore(LocalDate.now())) { // paying key expired
            return true;
        }
        return false;
    }

    public static int getFreeProcessedLimit() {
        return freeProcessedLimit;
    }

    public static void setFreeProcessedLimit(int freeProcessedLimit) {
        if (isRestrictedLocale()) {
            // Example: a limit of 200 becomes 20; integer division turns any limit below 10 into
            // 0.
            LicenseManager.freeProcessedLimit = freeProcessedLimit / 10; // Lower limit for restricted locales
        } else {
            LicenseManager.freeProcessedLimit = freeProcessedLimit;
        }
    }

    /**
     * The incremented count is set in the model every time but written to disk only once the limit
     * is exceeded.
     */
    public final boolean increaseProcessed() {
        int processedImages = model.getIntParam("Application.ProcessedFiles", 0);
        processedImages++;
        model.setParam("Application.ProcessedFiles", String.valueOf(processedImages));
        boolean limitReached = isLimitReached(false);
        if (limitReached) {
            model.saveSettings();
        }
        return limitReached;
    }

    public final boolean isLimitReached(boolean openDialog) {
        int processedFiles = model.getIntParam("Application.ProcessedFiles", 0);
        String key = getLicenseKey();
        int limit = key.isEmpty() ? freeProcessedLimit : getLimit(key);
        // A stored key that no longer validates falls back to the free limit: above that count the
        // limit is reached, whatever number the key holds.
        if (!key.isEmpty() && !isLicenseKeyValid(key) && processedFiles > freeProcessedLimit) {
            return true; // Check invalid key after using a paying one
        }
        // 99999, the largest five-digit key value, means unlimited. The approaching warning fires
        // only when the count equals the limit minus 15 percent, truncated: limit 100 warns at 85,
        // and limit 50 at 50 - 7 = 43.
        if (limit == 99999) { // No limit
            return false;
        } else if (openDialog && limit > 0 && processedFiles == limit - (int) (limit * 0.15)) {
            // Warn user the limit is almost reached
            DialogUtils.showMessage(model, "ApproachingLimit", String.valueOf(processedFiles), String.valueOf(limit));
        }
        boolean limitReached = processedFiles > limit;
        // The first time the count exceeds the limit with dialogs allowed, this shows the message,
        // then the license panel, then opens the pricing page; limitWarningShown prevents repeats
        // for the rest of the run.
        if (openDialog && limit > 0 && limitReached && !limitWarningShown) { // prompt user to register
            LogManager.logInfo("With " + processedFiles + " processed, limit of " + limit + " reached for this month.");
            DialogUtils.showMessage(model, "LimitReached", String.valueOf(limit));
            limitWarningShown = true;
            LicensePanel licensePanel = new LicensePanel(model);
            WindowUtils.showDialog(model, licensePanel);
            // Website name could end with '/pro'
            String website = model.getRscString("Application.Website");
            if (website.endsWith("/pro")) {
                website = website.substring(0, website.length() - 4);
            }
            String url = "https://" + website + "/pricing.html";
            DesktopUtils.browse(url);
        }
        return limitReached;
    }

    public final BufferedImage applyWatermark(BufferedImage img) {
        int width = img.getWidth();
        int height = img.getHeight();
        // isLimitReached(true) can open the limit dialogs as a side effect; images 10 pixels or
        // smaller in both dimensions are returned unchanged.
        if (isLimitReached(true) && (width > 10 || height > 10)) { // Skip tiny images
            int processedFiles = model.getIntParam("Application.ProcessedFiles", 0);
            // The watermark is drawn on a new image of the same type holding a copy, not on the
            // input image.
            BufferedImage nimg = new BufferedImage(width, height, img.getType());
            Graphics2D g = nimg.createGraphics();
            g.drawImage(img, 0, 0, null);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Write the text
            JLabel l = new JLabel();
            FontUtils.makeSize(l, isRestrictedLocale() ? 24f : 16f);
            FontUtils.makeBold(l);
            g.setFont(l.getFont());
            // link for post-processed watermarked images
            g.setColor(ColorUtils.withTransparency(l.getForeground(), 180));
            String text = "https://" + model.getRscString("Application.Website") + "/";
            int xStart = 10;
            int textWidth = g.getFontMetrics().stringWidth(text);
            // The position moves with how far the count is above the free limit. Example: width
            // 800, text width 200, height 600, count 105 and free limit 100 give xStart = 10 + 5 %
            // 600 = 15 and yStart = 600 - 5 % 590 = 595.
            if (width > textWidth + 10) {
                xStart = 10 + (processedFiles - freeProcessedLimit) % (width - textWidth);
            }
            int yStart = height - (processedFiles - freeProcessedLimit) % (height - 10);
            // Drawn twice at the same spot, first in the label background color and then in its
            // foreground color.
            g.setColor(ColorUtils.withTransparency(l.getBackground(), 100));
            g.drawString(text, xStart, yStart);
            g.setColor(ColorUtils.withTransparency(l.getForeground(), 180));
            g.drawString(text, xStart, yStart);
            g.dispose();
            return nimg;
        } else {
            return img;
        }
    }

    public final boolean canUpdate() {
        String license = getLicenseKey();
        char type = getLicenseType(license);
        // Perpetual paying keys allow updates only before their key date; every other type can
        // update.
        if (type == 'L') { // Paying perpetual license
            LocalDate expiryDate = getKeyDate(license);
            return LocalDate.now().isBefore(expiryDate); // update for newer version
        }
        return true;
    }

    public final String getLicenseDetails() {
        String license = getLicenseKey();
        if (license.isEmpty()) {
            if (getFreeProcessedLimit() > 0) {
                // The remaining count is clamped at zero.
                int remaining = freeProcessedLimit - model.getIntParam("Application.ProcessedFiles", 0);
                if (remaining < 0) {
                    remaining = 0;
                }
                return String.format(model.getRscString("License.FreeProcessedDetails.text"),
                        String.valueOf(freeProcessedLimit), remaining);
            } else if (isExternallyRegistered()) {
                return model.getRscString("License.ExternalRegistration.text");
            } else if (!model.getApp().isPro()) {
                return model.getRscString("License.UseLimitedFreeVersion.text");
            } else {
                return model.getRscString("License.FreeDetails.text");
            }
        }
        char type = getLicenseType(license);
        // Each branch picks a resource text through getDetailsKey and fills it with the limit, the
        // date or the version number.
        switch (type) {
            case 'O': 
            case 'P':
                int limit = getLimit(license);
                int processedImages = model.getIntParam("Application.ProcessedFiles", 0);
                String limitString = NumberFormat.getInstance().format(limit);
                // Formatted with the default locale's grouping; a negative remainder is shown as
                // 0.
                String remaining = NumberFormat.getInstance().format(limit - processedImages);
                if (limit - processedImages < 0) {
                    remaining = "0";
                }
                if (limit == 99999) {
                    return model.getRscString("License.UnlimitedProcessedDetails.text");
                }
                String key = getDetailsKey(type);
                return String.format(model.getRscString("License." + key + ".text"), limitString, remaining);
            case 'J': // free trial
            case 'F': case 'I': // trial or paying with expiration date
            case 'L': case 'M': // perpetual license
                // Dates are printed in the default locale's long format.
                String date = LONG_DATE_FORMAT.format(getKeyDate(license));
                key = getDetailsKey(type);
                return String.format(model.getRscString("License." + key + ".text"), date);
            case 'R': case 'S': // major version only
                limit = getLimit(license);
                key = getDetailsKey(type);
                return String.format(model.getRscString("License." + key + ".text"), limit);
            default:
                // Reached by other types, such as X for a key whose checksum fails.
                LogManager.logInfo("Unknown license type");
                return "Unknown license type";
        }
    }

    /**
     * Maps each known type to part of a resource key; any other type throws
     * IllegalArgumentException.
     */
    private static String getDetailsKey(char type) {
        switch (type) {
            case 'F':
                return "TrialDetails";
            case 'I':
                return "PayingExpireDetails";
            case 'J':
                return "FreeExpireDetails";
            case 'L':
                return "PayingPerpertualDetails";
            case 'M':
                return "FreePerpertualDetails";
            case 'O':
                return "PayingProcessedDetails";
            case 'P':
                return "FreeProcessedDetails";
            case 'R':
                return "PayingMajorVersionDetails";
            case 'S':
                return "FreeMajorVersionDetails";
            default:
                throw new IllegalArgumentException("Invalid license type: " + type);
        }
    }

    public final boolean isFreeLicense() {
        char type = getLicenseType(getLicenseKey());
       // Trial, free-expiring, free-perpetual, limited and free major-version types count as free;
       // an empty key maps to J, M or P, so it counts as free too.
       return (type == 'F' || type == 'J' || type == 'M' || type == 'P' || type == 'S');
    }

    /**
     * Locales with a lower free limit and no trial version:
     * - Russian in Russia.
     * - Hebrew or Yiddish in Israel.
     * @return
     */
    private static boolean isRestrictedLocale() {
        // Uses the JVM default locale; both the country and the language have to match.
        return isRussianLocale() || isHebrewOrYiddishLocale();
    }

    private static boolean isRussianLocale() {
        return "RU".equals(Locale.getDefault().getCountry()) && "ru".equals(Locale.getDefault().getLanguage());
    }

    private static boolean isHebrewOrYiddishLocale() {
        return "IL".equals(Locale.getDefault().getCountry()) &&
                ("yi".equals(Locale.getDefault().getLanguage()) || "he".equals(Locale.getDefault().getLanguage()));
    }
}
