/*
 * Runs a full-screen MIDP canvas for a small casino app: a loop in run calls updateScreen twice
 * per frame of about 62 ms and repaints when an update reports a change, while paint draws
 * whatever gameState and subState select. Key callbacks only set boolean latches, which the update
 * methods read and clear, so input reaches game logic on the loop thread. gameState moves from the
 * logo fade (1) to the title and menus (2), a game scene held in activeScreen (3) and the level
 * thumbnail picker (4). Dialogs and lists are drawn over the current state and send their results
 * to onMenuBack and onMenuSelect or to the active scene. Settings (unlocked level, music mode,
 * credits, language) persist in one 12-byte record, and the language code picks which string file
 * fills texts.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    // --- Resource & music ---
    public String[] texts = null;
    /**
     * Resource path of the track that playMusic last started, or null after stopMusic; a looping
     * request for the same path returns early so the track is not restarted.
     */
    public String currentMidi = null;
    private Player player = null;
    /**
     * 1 means music on; any other value keeps playTitleMusic and playIngameMusic silent. Saved as
     * byte 1 of the settings record, 1 on a fresh record.
     */
    public byte musicMode;

    // --- References and screen ---
    public CasinoXXX app;
    /**
     * Canvas size cached by the constructor; all layout arithmetic in this class uses these
     * fields.
     */
    public int screenWidth;
    public int screenHeight;

    // --- Game state ---
    public int gameState = 0;
    /**
     * Step within gameState. Loading code sets it to 1 first, and paint draws nothing for 1 in
     * states 1, 2 and 4, so half-loaded art is not shown; 2 is an interactive menu or picker, 3
     * the fading logo or blinking title, 5 a level preview.
     */
    public int subState = 1;
    private String language = "EN";
    public Random random;

    // Credits
    public long shownCredits;
    /**
     * Player balance, saved as bytes 2 to 9 of the record and 100 on a fresh record; tierFor,
     * getMinStep and getMaxStep all read it.
     */
    public long credits;
    public long shownWinnings;
    public long winnings;
    public long stake;

    /**
     * True when ensureSaveRecord had to write a default record; the logo then leads into the
     * language list instead of the title, and the first pass through that list clears it.
     */
    private boolean firstRun;

    // Input latches (consumed by update loop)
    public boolean inputPending;
    /**
     * Reset to zero on each key press.
     */
    public int idleTicks = 0;
    /**
     * Latches set by keyPressed and cleared by keyReleased or by whichever update method consumes
     * them; key codes -6 and -7 feed these two.
     */
    public boolean softLeftPressed;
    public boolean softRightPressed;
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean firePressed;
    public boolean starPressed;
    /**
     * Set by any press and cleared by any release, so with two keys down, releasing one clears it;
     * the blinking title opens the main menu when it is set.
     */
    public boolean anyKeyHeld;

    // Cheat code: 1,3,7,9
    private int[] cheatCode = new int[]{KEY_NUM1, KEY_NUM3, KEY_NUM7, KEY_NUM9};
    /**
     * Position reached in cheatCode; a wrong key restarts at zero, and finishing all four keys
     * sets cheatUnlocked, after which each pound key press adds 1000 credits.
     */
    private int cheatIndex = 0;
    private boolean cheatUnlocked = false;

    // Level thresholds (shared)
    private static final long[] levelThresholds = new long[]{200L, 1000L, 5000L, 10000L, 20000L};

    // Fonts and images
    public BitmapFont font;
    public Image backgroundImage;
    public Image guiImage;
    public Image cursorImage;
    public Image chipsImage;
    public Image tooltipImage;
    public Image digitsImage;
    public Image dialogImage;
    public Image dialogBackImage;

    // Dialogs & lists
    public boolean dialogOpen = false;
    /**
     * When set before showDialog with type 2, the numeric entry keeps min, max and value even and
     * moves in even steps.
     */
    public boolean evenStep = false;
    public int dialogType;
    public int dialogArg;
    public int dialogX;
    public int dialogY;
    public int dialogWidth;
    public int dialogHeight;
    public int padX;
    public int padY;
    public int dialogPage;
    public int dialogLastPage;
    public int textOffsetX;
    public int textOffsetY;
    public int digitCursor;

    // Step/value state (game-specific usage)
    private long step;
    /**
     * Value edited by a type 2 dialog and clamped to minValue..maxValue; it stays readable after
     * the dialog closes.
     */
    public long value;
    public long minValue;
    public long maxValue;

    // List menu
    public boolean listOpen = false;
    /**
     * When true the list shows texts[6] for the right soft key, and that key closes the list with
     * confirmed false.
     */
    public boolean hasMoreItems;
    private int listId;
    private int firstVisible;
    private int visibleCount;
    private int selectedIndex;
    private int[] listValues;
    private String[] listLabels;

    /**
     * Follows showNotify and hideNotify; run keeps updating while hidden but holds the repaint,
     * and a pending change is painted once the canvas is shown again.
     */
    private boolean visible = false;
    public boolean exiting = false;
    public boolean unusedFlag = false;

    // Fade flow
    private int fadePhase = 0;
    /**
     * Gray level 0..255 filled behind the logo in gameState 1, moved by 5 per update.
     */
    private int fadeLevel = 0;
    /**
     * Update-tick counter: 40 ticks hold the logo at full brightness and, on the title, 40 ticks
     * pass between toggles of the blinking prompt.
     */
    private int phaseTimer;

    // Active screens
    private Scene activeScreen = null;

    // Thumbnails
    private Image thumbsImage;
    /**
     * Cached level preview; loadImage only loads when this is null, so switching to another level
     * clears it first.
     */
    public Image previewImage;
    /**
     * Main-menu position remembered when leaving for a game or the picker, so openMainMenu returns
     * to the same entry.
     */
    private int savedMenuIndex;
    private int thumbIndex;
    private int lastThumbIndex;
    private int thumbDialogX;
    private int thumbDialogY;
    private int thumbDialogWidth;
    private int thumbDialogHeight;

    /**
     * Highest level index the player may open, -1 for none; stored as a signed byte, so the byte
     * 255 in a new record reads back as -1.
     */
    public int unlockedLevel = -1;

    // Menu item IDs
    private int[] mainMenuIds;
    /**
     * Text indices shown in the sound submenu; slot 0 switches between 22 and 23 through
     * toggleSoundItem to reflect musicMode.
     */
    private int[] soundMenuIds;

    // Language list arrays, built from each 'name=code;' entry of the table
    private static final String languageTable = "English=EN;Deutsch=DE;Français=FR;Italiano=IT;Español=SP;Português=PG;";
    /**
     * For each menu entry, the offset in languageTable where that language's two-letter code
     * starts; the list passes it as the item value and onMenuSelect cuts the code out from there.
     */
    private int[] languageIndices;
    private String[] languageNames;

    /**
     * Loads the language file and parses all displayed strings.
     */
    public final void loadStrings(String resourcePath) {
        int strCount = 0;
        DataInputStream dis = null;
        // Resource layout is a signed 16-bit count followed by that many modified-UTF-8 strings;
        // texts is cleared first so a failed load keeps none of the previous language's strings.
        texts = null;
        try {
            // A missing resource gives null here, so the first read throws and ends in showError.
            dis = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
            strCount = dis.readShort();
            texts = new String[strCount];
            for (int i = 0; i < strCount; i++) {
                texts[i] = dis.readUTF();
            }
        } catch (Exception e) {
            showError();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Starts playback of a MIDI track.
     */
    public final void playMusic(String resourcePath, int volume, boolean loop) {
        // Only looping requests are skipped when the same track is already current; a one-shot
        // request stops and restarts playback.
        if (loop) {
            if (currentMidi != null && currentMidi.compareTo(resourcePath) == 0) {
                return;
            }
        } else {
            currentMidi = null;
        }
        stopMusic();
        try {
            player = Manager.createPlayer(this.getClass().getResourceAsStream(resourcePath), "audio/midi");
            // -1 loops without end, 1 plays once.
            player.setLoopCount(loop ? -1 : 1);
            player.realize();
            try {
                VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
                if (volumeControl != null) {
                    // The volume argument is multiplied by 25 for VolumeControl's 0..100 range;
                    // the callers here pass 3, giving 75.
                    volumeControl.setLevel(volume * 25);
                }
            } catch (Exception e) {
            }
            player.prefetch();
            player.start();
            // Recorded only after start succeeds, so a failed attempt leaves currentMidi null and
            // the next request tries again; any failure in this block leaves the game silent
            // without reporting.
            currentMidi = resourcePath;
            try {
                Thread.sleep(250L);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops currently playing music.
     */
    public final void stopMusic() {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
                try {
                    Thread.sleep(250L);
                } catch (Throwable t) {
                }
            } catch (Throwable e) {
            }
            // The reference is dropped even if stop or close threw, so the next playMusic builds a
            // fresh player.
            player = null;
        }
        // Cleared in every case so that a following looping request for any track starts it.
        currentMidi = null;
    }

    /**
     * Initializes runtime state and loads persistent settings.
     */
    public GameCanvas(CasinoXXX app) {
        this.app = app;
        // Must run before loadSettings, which reads the record this creates when missing; its
        // result decides whether the language list appears after the logo.
        this.firstRun = this.ensureSaveRecord();
        this.loadSettings();
        // The language code comes from the record just loaded, e.g. EN gives the resource EN.dat.
        this.loadStrings(new StringBuffer().append(this.language).append(".dat").toString());
        this.random = new Random(System.currentTimeMillis());
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.font = loadFont("/fstd", 0, 1, 3, -2, 0, 31);
        // Entries are indices into texts, drawn as the list labels; onMenuSelect dispatches on
        // these same values.
        this.mainMenuIds = new int[]{12, 13, 14, 18, 19, 17, 21, 15};
        this.soundMenuIds = new int[]{22, 20};
        // Builds the language list before the logo sequence, which may open it on first run.
        this.initLanguages();
        // Loads the logo and enters gameState 1; the loop in run takes over from here.
        this.loadIntroImages();
    }

    /**
     * Builds the language menu: display names and the offsets of their codes in the table.
     */
    private final void initLanguages() {
        int languageCount = 0;
        // Counts entries by their closing ';'; the table gives six.
        int pos = languageTable.indexOf(';', 0);
        while (pos != -1) {
            languageCount++;
            pos = languageTable.indexOf(';', pos + 1);
        }
        this.languageIndices = new int[languageCount];
        this.languageNames = new String[languageCount];
        pos = 0;
        for (int idx = 0; idx < languageCount; idx++) {
            // Example: for the second entry pos is 11, the '=' is at 18, the name is Deutsch and
            // the stored offset is 19, where DE starts; pos then moves past the ';' at 21 to 22.
            int separator = languageTable.indexOf('=', pos);
            this.languageNames[idx] = languageTable.substring(pos, separator);
            // The byte cast keeps offsets correct only while the table stays under 128 characters;
            // it is 70 now.
            this.languageIndices[idx] = (byte) (pos = separator + 1);
            pos = languageTable.indexOf(';', pos) + 1;
        }
    }

    /**
     * Maps the current language code to its menu index.
     */
    private final int findLanguageIndex() {
        int start = 0;
        // Walks entries in table order, the same order as languageNames, so the loop counter is
        // the menu index; an unknown code falls back to 0, the first entry.
        for (int i = 0; i < this.languageNames.length; i++) {
            int idx = languageTable.indexOf('=', start) + 1;
            int end = languageTable.indexOf(';', idx);
            String code = languageTable.substring(idx, end);
            if (this.language.compareTo(code) == 0) {
                return i;
            }
            start = end + 1;
        }
        return 0;
    }

    /**
     * Swaps sound menu labels based on current music state.
     */
    public final void toggleSoundItem(int[] itemIdsAll) {
        for (int idx = 0; idx < itemIdsAll.length; idx++) {
            // Only the first 22 or 23 found is replaced, with 22 while musicMode is 1 and 23
            // otherwise; the array is changed in place, so an open list redraws with the new
            // label.
            if (itemIdsAll[idx] == 22 || itemIdsAll[idx] == 23) {
                itemIdsAll[idx] = this.musicMode == 1 ? 22 : 23;
                return;
            }
        }
    }

    /**
     * Ensures the settings record exists and returns whether it was recreated.
     */
    private final boolean ensureSaveRecord() {
        boolean rebuilt = false;
        try {
            RecordStore recordStore = null;
            // -1 marks that the store could not be opened or counted.
            int recordCount = -1;
            try {
                recordStore = RecordStore.openRecordStore("CXData", true);
                recordCount = recordStore.getNumRecords();
            } catch (Exception e) {
            }
            // Exactly one record is the valid layout; zero records get defaults added, while any
            // other count or a failed open first deletes and recreates the store.
            if (recordCount != 1) {
                rebuilt = true;
                if (recordCount != 0) {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                    RecordStore.deleteRecordStore("CXData");
                    recordStore = RecordStore.openRecordStore("CXData", true);
                }
                // Layout shared with loadSettings and saveSettings: byte 0 unlocked level (255
                // reads as -1), byte 1 music mode, bytes 2 to 9 credits most significant first,
                // bytes 10 and 11 the two-letter language code.
                byte[] defaultData = new byte[12];
                defaultData[0] = (byte) 255;
                defaultData[1] = 1;
                this.writeLong(defaultData, 2, 100L);
                // language still holds its initial EN here, since loadSettings has not run yet.
                this.writeString(defaultData, 10, this.language);
                recordStore.addRecord(defaultData, 0, defaultData.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e2) {
            this.showError();
        }
        return rebuilt;
    }

    /**
     * Writes a string inline and returns the length written.
     */
    private final int writeString(byte[] target, int targetIndex, String stringValue) {
        // One byte per char with the high bits dropped and no length prefix, so readers must know
        // the length, two for the language code.
        int len = stringValue.length();
        for (int idx = 0; idx < len; idx++) {
            target[targetIndex++] = (byte) stringValue.charAt(idx);
        }
        return len;
    }

    /**
     * Reads a byte array as a fixed-length string.
     */
    private final String readString(byte[] source, int srcIndex, int length) {
        char[] chars = new char[length];
        for (int idx = 0; idx < length; idx++) {
            // Each byte widens to a char by sign extension, which matches what writeString stored
            // for codes below 128.
            chars[idx] = (char) source[srcIndex++];
        }
        return new String(chars);
    }

    /**
     * Stores a long into a byte array in big-endian order.
     */
    private int writeLong(byte[] target, int targetIndex, long value) {
        // Most significant byte first: 100 becomes seven zero bytes followed by 100.
        int shift = 56;
        for (int idx = 0; idx < 8; idx++) {
            target[targetIndex + idx] = (byte) (255L & (value >>> shift));
            shift -= 8;
        }
        return 8;
    }

    /**
     * Reads a long from a big-endian byte array.
     */
    private long readLong(byte[] source, int srcIndex) {
        int shift = 56;
        int mask = 255;
        long value = 0L;
        for (int idx = 0; idx < 8; idx++) {
            value |= (long) ((mask << shift) & (source[srcIndex + idx] << shift));
            shift -= 8;
        }
        return value;
    }

    /**
     * Loads persisted settings (unlock level, music mode, credits, language).
     */
    private final void loadSettings() {
        byte[] data = this.readRecord(1);
        // Offsets follow the 12-byte layout written by ensureSaveRecord and saveSettings.
        this.unlockedLevel = data[0];
        this.musicMode = data[1];
        this.credits = this.readLong(data, 2);
        // Exactly two chars are read, so language codes must stay two letters long.
        this.language = this.readString(data, 10, 2);
    }

    /**
     * Persists current settings to the record store.
     */
    public final void saveSettings() {
        // Rebuilds the whole record from the current fields; called after level checks, music
        // toggles, language changes and at the end of a game.
        byte[] data = new byte[12];
        data[0] = (byte) this.unlockedLevel;
        data[1] = this.musicMode;
        this.writeLong(data, 2, this.credits);
        this.writeString(data, 10, this.language);
        this.writeRecord(1, data);
    }

    /**
     * Reads a record from the settings store and resets data on error.
     */
    private final byte[] readRecord(int recordIndex) {
        byte[] data = null;
        try {
            // Opened without create, so a missing store throws and takes the error path.
            RecordStore recordStore = RecordStore.openRecordStore("CXData", false);
            data = recordStore.getRecord(recordIndex);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                // Deleting the store means the next start finds no record and ensureSaveRecord
                // writes defaults.
                RecordStore.deleteRecordStore("CXData");
            } catch (Exception e2) {
            }
            this.showError();
        }
        return data;
    }

    /**
     * Writes a record to the settings store and resets data on error.
     */
    private final void writeRecord(int recordIndex, byte[] data) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("CXData", false);
            recordStore.setRecord(recordIndex, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                // Same recovery as readRecord: the store is deleted so defaults come back on the
                // next start, then showError ends the app.
                RecordStore.deleteRecordStore("CXData");
            } catch (Exception e2) {
            }
            this.showError();
        }
    }

    /**
     * Shows a fatal error alert, waits for the fire key and exits the app.
     */
    private final void showError() {
        // loadStrings calls this method on failure and leaves texts null; the alert then has no
        // text.
        Alert alert = new Alert("Error", this.texts == null ? null : this.texts[0], null, AlertType.ERROR);
        // FOREVER keeps the alert up until dismissed, with this canvas named as the screen to
        // return to.
        alert.setTimeout(Alert.FOREVER);
        this.app.display.setCurrent(alert, this);
        // Polls every 50 ms until keyPressed sets the fire latch, then shuts the app down.
        while (!this.firePressed) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
        this.app.destroyApp(true);
    }

    /**
     * Translates key codes into latches and does no game logic itself; the update loop reads and
     * clears the latches.
     */
    public void keyPressed(int keyCode) {
        // Code 0 is ignored by both key handlers.
        if (keyCode == 0) {
            return;
        }
        // The four-key sequence is tracked only on the title menus (gameState 2, subState 2) and
        // no longer once complete; any other key there restarts it.
        if (!this.cheatUnlocked && this.gameState == 2 && this.subState == 2) {
            if (keyCode == this.cheatCode[this.cheatIndex]) {
                if (++this.cheatIndex >= this.cheatCode.length) {
                    this.cheatIndex = 0;
                    this.cheatUnlocked = true;
                }
            } else {
                this.cheatIndex = 0;
            }
        }
        // Every press, soft keys included, marks input pending and restarts the idle count before
        // the specific latch is chosen.
        this.anyKeyHeld = true;
        this.inputPending = true;
        this.idleTicks = 0;
        // -6 and -7 set the soft-key latches and return early, so they never reach the direction
        // mapping.
        if (keyCode == -6) {
            this.softLeftPressed = true;
            return;
        }
        if (keyCode == -7) {
            this.softRightPressed = true;
            return;
        }
        // Keypad 2, 8, 4, 6 and 5 set the same latches as the codes -1 to -5 below, so either set
        // of keys drives the menus.
        if (keyCode == KEY_NUM2) {
            this.upPressed = true;
        } else if (keyCode == KEY_NUM8) {
            this.downPressed = true;
        } else if (keyCode == KEY_NUM4) {
            this.leftPressed = true;
        } else if (keyCode == KEY_NUM6) {
            this.rightPressed = true;
        } else if (keyCode == KEY_NUM5) {
            this.firePressed = true;
        } else if (keyCode == KEY_POUND) {
            // Pound sets starPressed; once the sequence is unlocked each press also adds 1000
            // credits to the balance, which is stored on the next saveSettings.
            this.starPressed = true;
            if (this.cheatUnlocked) {
                this.credits += 1000L;
            }
        } else if (keyCode == -1) {
            this.upPressed = true;
        } else if (keyCode == -2) {
            this.downPressed = true;
        } else if (keyCode == -3) {
            this.leftPressed = true;
        } else if (keyCode == -4) {
            this.rightPressed = true;
        } else if (keyCode == -5) {
            this.firePressed = true;
        }
    }

    public void keyReleased(int keyCode) {
        if (keyCode == 0) {
            return;
        }
        // Any release clears anyKeyHeld, even while another key is still down.
        this.anyKeyHeld = false;
        if (keyCode == -6) {
            this.softLeftPressed = false;
            return;
        }
        if (keyCode == -7) {
            this.softRightPressed = false;
            return;
        }
        if (keyCode == KEY_NUM2) {
            this.upPressed = false;
        } else if (keyCode == KEY_NUM8) {
            this.downPressed = false;
        } else if (keyCode == KEY_NUM4) {
            this.leftPressed = false;
        } else if (keyCode == KEY_NUM6) {
            this.rightPressed = false;
        } else if (keyCode == KEY_NUM5) {
            this.firePressed = false;
        } else if (keyCode == KEY_POUND) {
            this.starPressed = false;
        } else if (keyCode == -1) {
            this.upPressed = false;
        } else if (keyCode == -2) {
            this.downPressed = false;
        } else if (keyCode == -3) {
            this.leftPressed = false;
        } else if (keyCode == -4) {
            this.rightPressed = false;
        } else if (keyCode == -5) {
            this.firePressed = false;
        }
    }

    /**
     * Two Newton iterations of the square root of n, starting from the guess x.
     */
    public final long isqrt(long n, long x) {
        long lastX = x;
        for (int idx = 0; idx < 2; idx++) {
            // + binds tighter than >>, so each pass is (n / x + x) >> 1, and x must not be 0.
            // Example n = 100, x = 5: (20 + 5) >> 1 = 12, then (8 + 12) >> 1 = 10. Only two passes
            // run, so a guess far from the root leaves the result inexact.
            lastX = n / lastX + lastX >> 1;
        }
        return lastX;
    }

    /**
     * Returns the level tier (0..) for a given credit total.
     */
    private int tierFor(long totalCredits) {
        int tier = 0;
        // Counts how many thresholds the total reaches: 150 gives 0, 1000 gives 2 (200 and 1000
        // reached), 25000 gives 5.
        while (tier < levelThresholds.length && totalCredits >= levelThresholds[tier]) {
            tier++;
        }
        return tier;
    }

    /**
     * Raises unlockedLevel to one below the tier, so 1500 credits (tier 2) opens levels 0 and 1;
     * it is not lowered when credits fall. Settings are saved on each call, and the result tells
     * whether a new level just opened.
     */
    public final boolean updateLevel() {
        boolean unlockedNow = false;
        int newLevel = this.tierFor(this.credits) - 1;
        if (newLevel > this.unlockedLevel) {
            this.unlockedLevel = newLevel;
            unlockedNow = true;
        }
        this.saveSettings();
        return unlockedNow;
    }

    /**
     * Bet increments scale with the balance, and each band is inclusive: 5000 credits gives 100
     * here and 1000 from getMaxStep, the two always one power of ten apart.
     */
    public final long getMinStep() {
        if (this.credits <= 100L) {
            return 1L;
        }
        if (this.credits <= 1000L) {
            return 10L;
        }
        if (this.credits <= 10000L) {
            return 100L;
        }
        if (this.credits <= 100000L) {
            return 1000L;
        }
        return this.credits <= 1000000L ? 10000L : 100000L;
    }

    /**
     * Same bands as getMinStep, e.g. exactly 1000 credits gives 100 and 1001 gives 1000.
     */
    public final long getMaxStep() {
        if (this.credits <= 100L) {
            return 10L;
        }
        if (this.credits <= 1000L) {
            return 100L;
        }
        if (this.credits <= 10000L) {
            return 1000L;
        }
        if (this.credits <= 100000L) {
            return 10000L;
        }
        return this.credits <= 1000000L ? 100000L : 1000000L;
    }

    /**
     * Returns the decimal magnitude of a value (number of digits minus one, capped at 6).
     */
    public final short decimalMagnitude(long x) {
        // Example: 4321 gives 3; 0 and negatives give 0, and anything from a million up gives 6.
        if (x < 10L) {
            return 0;
        }
        if (x < 100L) {
            return 1;
        }
        if (x < 1000L) {
            return 2;
        }
        if (x < 10000L) {
            return 3;
        }
        if (x < 100000L) {
            return 4;
        }
        return (short) (x < 1000000L ? 5 : 6);
    }

    /**
     * Stores the magnitude of the bet's amount in the bet.
     */
    public final void computeTier(Bet bet) {
        bet.magnitude = this.decimalMagnitude(bet.amount);
    }

    /**
     * Draws only from fields the update loop prepared: the state part first, then any open dialog
     * or list over it.
     */
    public void paint(Graphics gfx) {
        switch (this.gameState) {
            case 1:
                if (this.subState == 3) {
                    // Logo phase: the backdrop gray follows fadeLevel from 0 to 255 behind the
                    // centered logo.
                    gfx.setColor(this.fadeLevel, this.fadeLevel, this.fadeLevel);
                    gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    gfx.drawImage(this.backgroundImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 2:
                if (this.subState == 2 || this.subState == 3) {
                    gfx.drawImage(this.backgroundImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    // fadePhase doubles as the blink flag on the title, switched every 40 ticks by
                    // updateIntro.
                    if (this.subState == 3 && this.fadePhase != 0) {
                        this.font.drawString(gfx, this.screenWidth >> 1, this.screenHeight - 20 + 8, (byte) 2, this.texts[24]);
                    } else if (this.subState == 2 && this.listOpen && !this.dialogOpen && this.listId == 0) {
                        String creditsText = new StringBuffer().append(this.texts[7]).append(": ").append(this.credits).toString();
                        int boxWidth = this.font.stringWidth(creditsText) + 10;
                        int boxHeight = this.font.lineHeight + 10;
                        // screenWidth - boxWidth >> 1 centers the box, since subtraction binds
                        // before the shift.
                        this.drawDialog(gfx, this.screenWidth - boxWidth >> 1, 14, boxWidth, boxHeight, true);
                        this.font.drawString(gfx, this.screenWidth >> 1, 14 + 5, (byte) 2, creditsText);
                    }
                }
                break;
            case 3:
                if (this.activeScreen != null) {
                    this.activeScreen.paint(gfx);
                }
                break;
            // The picker draws the title background plus thumbnails, while the preview view
            // replaces the whole screen.
            case 4:
                switch (this.subState) {
                    case 2:
                        gfx.drawImage(this.backgroundImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        this.drawThumbs(gfx);
                        break;
                    case 5:
                        this.drawSplash(gfx);
                }
        }
        // An open dialog is drawn instead of an open list, the same order in which updateScreen
        // checks them.
        if (this.dialogOpen) {
            this.drawDialog(gfx, this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight, true);
            this.font.drawLines(gfx, this.dialogPage, this.dialogX + this.padX, this.dialogY + this.padY);
            if (this.dialogType == 2) {
                // Numeric entry: seven digits drawn right to left, arrows above and below the edited digit
                int valueX = this.dialogX + this.textOffsetX + 36;
                int valueY = this.dialogY + this.textOffsetY;
                // Digits step 6 px leftwards from x + 36, so seven of them span 41 px, the width
                // showDialog centers with textOffsetX. Only the lowest seven digits appear and
                // leading zeros are drawn, so 42 shows as 0000042; digitCursor 0 is the units
                // digit, the rightmost.
                for (long valueTemp = this.value, digitIndex = 0; digitIndex < 7; digitIndex++) {
                    this.drawChar(gfx, (char) ('0' + valueTemp % 10L), valueX, valueY + 5 + 1);
                    if (digitIndex == this.digitCursor) {
                        this.drawImageClip(gfx, this.digitsImage, 60 + 5, 0, 5, 5, valueX, valueY);
                        this.drawImageClip(gfx, this.digitsImage, 70 + 5, 0, 5, 5, valueX, valueY + 5 + 1 + 7 + 1);
                    }
                    valueTemp /= 10L;
                    valueX -= 6;
                }
            } else {
                if (this.dialogPage < this.dialogLastPage) {
                    // The arrows only show when there are more pages in that direction; dialogPage
                    // is the page shown and dialogLastPage the last page.
                    this.drawImageClip(gfx, this.digitsImage, 87, 0, 7, 7, (this.screenWidth >> 1) - 7, this.dialogY + this.dialogHeight - 7 - (this.padY >> 1));
                }
                if (this.dialogPage > 0) {
                    this.drawImageClip(gfx, this.digitsImage, 80, 0, 7, 7, this.screenWidth >> 1, this.dialogY + this.dialogHeight - 7 - (this.padY >> 1));
                }
            }
            // Soft-key captions by dialog type: 0 shows only the left one, 1 and 2 both, matching
            // the keys updateDialog accepts for each type.
            int leftCaption = -1;
            int rightCaption = -1;
            switch (this.dialogType) {
                case 0:
                    leftCaption = 1;
                    break;
                case 1:
                    leftCaption = 3;
                    rightCaption = 4;
                    break;
                case 2:
                    leftCaption = 1;
                    rightCaption = 2;
            }
            if (leftCaption != -1) {
                this.font.drawString(gfx, 3, this.screenHeight - 20 + 8, (byte) 0, this.texts[leftCaption]);
            }
            if (rightCaption != -1) {
                this.font.drawString(gfx, this.screenWidth - 3, this.screenHeight - 20 + 8, (byte) 1, this.texts[rightCaption]);
            }
        } else if (this.listOpen) {
            // Rows are lineHeight + lineGap apart from padY below the dialog top; the selected row
            // gets a red bar reaching 1 px above and below its text.
            int centerX = this.screenWidth >> 1;
            int listY = this.dialogY + this.padY;
            this.drawDialog(gfx, this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight, true);
            gfx.setColor(0xD70200);
            for (int lineIndex = 0; lineIndex < this.visibleCount; lineIndex++) {
                int absoluteIndex = this.firstVisible + lineIndex;
                if (absoluteIndex == this.selectedIndex) {
                    // drawDialog leaves a narrow clip behind, so the clip is widened before the
                    // fill.
                    gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
                    gfx.fillRect(this.dialogX + 1, listY - 1, this.dialogWidth - 2, this.font.lineHeight + 2);
                }
                // Without labels, each item's value is a texts index that serves as its label.
                this.font.drawString(gfx, centerX, listY, (byte) 2, this.listLabels == null ? this.texts[this.listValues[absoluteIndex]] : this.listLabels[absoluteIndex]);
                listY += this.font.lineHeight + this.font.lineGap;
            }
            // Arrows appear under the list only while rows are hidden below or above the visible
            // window.
            if (this.firstVisible + this.visibleCount < this.listValues.length) {
                this.drawImageClip(gfx, this.digitsImage, 87, 0, 7, 7, centerX - 7, this.dialogY + this.dialogHeight + 0);
            }
            if (this.firstVisible > 0) {
                this.drawImageClip(gfx, this.digitsImage, 80, 0, 7, 7, centerX, this.dialogY + this.dialogHeight + 0);
            }
            // texts[5] is shown on the left for every list; the right caption only when
            // hasMoreItems makes that key active.
            this.font.drawString(gfx, 3, this.screenHeight - 20 + 8, (byte) 0, this.texts[5]);
            if (this.hasMoreItems) {
                this.font.drawString(gfx, this.screenWidth - 3, this.screenHeight - 20 + 8, (byte) 1, this.texts[6]);
            }
        }
    }

    /**
     * Renders the thumbnail picker and unlock indicators.
     */
    private final void drawThumbs(Graphics gfx) {
        // Inside the 128 x 88 box the top row holds two 32 px thumbnails 40 px apart and the
        // second row three; rows start 8 px in, and the top row gets an extra 20 px (16 + 4) so
        // its 72 px span sits centered over the 112 px row below.
        this.drawDialog(gfx, this.thumbDialogX, this.thumbDialogY, this.thumbDialogWidth, this.thumbDialogHeight, true);
        int thumbX = this.thumbDialogX + 8;
        thumbX += 16;
        int thumbY = this.thumbDialogY + 8;
        thumbX += 4;
        int tile;
        int index;
        for (index = 0; index <= 1; index++) {
            // thumbs.png has 32 px frames: frame 0 is laid over locked levels, frame 1 over the
            // selected one, and level i is frame i + 2.
            tile = index + 2;
            this.drawImageClip(gfx, this.thumbsImage, tile * 32, 0, 32, 32, thumbX, thumbY);
            if (index > this.unlockedLevel) {
                this.drawImageClip(gfx, this.thumbsImage, 0, 0, 32, 32, thumbX, thumbY);
            }
            if (index == this.thumbIndex) {
                this.drawImageClip(gfx, this.thumbsImage, 32, 0, 32, 32, thumbX, thumbY);
            }
            thumbX += 40;
        }
        thumbX = this.thumbDialogX + 8;
        // The second row sits 40 px lower: 8 + 32 + 8 + 32 + 8 fills the 88 px height.
        thumbY += 40;
        for (index = 2; index <= 4; index++) {
            tile = index + 2;
            this.drawImageClip(gfx, this.thumbsImage, tile * 32, 0, 32, 32, thumbX, thumbY);
            if (index > this.unlockedLevel) {
                this.drawImageClip(gfx, this.thumbsImage, 0, 0, 32, 32, thumbX, thumbY);
            }
            if (index == this.thumbIndex) {
                this.drawImageClip(gfx, this.thumbsImage, 32, 0, 32, 32, thumbX, thumbY);
            }
            thumbX += 40;
        }
        // Captions are left out while the locked-level dialog is up, since paint then draws the
        // dialog's own captions.
        if (!this.dialogOpen) {
            this.font.drawString(gfx, 3, this.screenHeight - 20 + 8, (byte) 0, this.texts[5]);
            this.font.drawString(gfx, this.screenWidth - 3, this.screenHeight - 20 + 8, (byte) 1, this.texts[6]);
        }
    }

    /**
     * Full-screen preview of the chosen level on black; only the right soft key, which
     * updateThumbs uses to go back, gets a caption.
     */
    public final void drawSplash(Graphics gfx) {
        // Background
        gfx.setColor(0);
        // The clip is reset first because drawImageClip leaves a small clip set.
        gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
        gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);

        // The level preview
        gfx.drawImage(this.previewImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

        // The Back caption
        this.font.drawString(gfx, this.screenWidth - 3, this.screenHeight - 20 + 8, (byte) 1, this.texts[6]);
    }

    /**
     * Draws one cell of a sprite sheet: the clip limits drawing to the w x h destination and the
     * whole image is shifted so (sx, sy) lands on (dx, dy). The clip stays set afterwards, so
     * callers that fill or draw unclipped reset it.
     */
    public final void drawImageClip(Graphics gfx, Image image, int sx, int sy, int w, int h, int dx, int dy) {
        gfx.setClip(dx, dy, w, h);
        gfx.drawImage(image, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Works as a cache: a non-null image comes back unchanged, so clearing the field is how
     * callers force a reload or free memory. A load failure ends in showError.
     */
    public final Image loadImage(Image image, String resourcePath) {
        if (image != null) {
            return image;
        }
        Image loadedImage = null;
        try {
            loadedImage = Image.createImage(resourcePath);
        } catch (Throwable e) {
            this.showError();
        }
        return loadedImage;
    }

    private final BitmapFont loadFont(String resourcePath, int offsetX, int charSpacing, int spaceWidth, int lineGap, int offsetY, int fallback) {
        BitmapFont loadedFont = null;
        try {
            loadedFont = new BitmapFont(this, resourcePath, (byte) offsetX, (byte) charSpacing, (byte) spaceWidth, (byte) lineGap, (byte) offsetY, (byte) fallback);
        } catch (Throwable e) {
            this.showError();
        }
        return loadedFont;
    }

    /**
     * Glyphs are 5 x 7 cells in digits.png: 0 to 9 at frames 0 to 9, '.' at 10 and ':' at 11; any
     * other char draws nothing, though drawText still advances past it.
     */
    public final void drawChar(Graphics gfx, char c, int x, int y) {
        int frameIndex;
        if (c >= '0' && c <= '9') {
            frameIndex = c - '0';
        } else if (c == '.') {
            frameIndex = 10;
        } else if (c != ':') {
            return;
        } else {
            frameIndex = 11;
        }
        this.drawImageClip(gfx, this.digitsImage, frameIndex * 5, 0, 5, 7, x, y);
    }

    /**
     * Fixed pitch of 6 px per char with a 5 px last glyph, so n chars span 6(n - 1) + 5. align 1
     * right-aligns and 2 centers inside maxWidth: 3 chars span 17 px, and centered in 30 they
     * start (30 - 17) >> 1 = 6 px in.
     */
    public final void drawText(Graphics gfx, String text, int startX, int startY, int maxWidth, int align) {
        int len = text.length();
        int charSpacing = 6;
        if (align == 1) {
            startX += maxWidth - (charSpacing * (len - 1) + 5);
        } else if (align == 2) {
            startX = startX + (maxWidth - (charSpacing * (len - 1) + 5) >> 1);
        }
        for (int idx = 0; idx < len; idx++) {
            this.drawChar(gfx, text.charAt(idx), startX, startY);
            startX += charSpacing;
        }
    }

    /**
     * Counts digits first (0 counts as one), aligns like drawText, then draws from the last digit
     * leftwards. Example 507 in width 30 with align 1: three digits span 17 px, so x moves 13 px
     * right, then 12 more to the last digit's slot.
     */
    public final void drawNumber(Graphics gfx, long value, int x, int y, int width, int align) {
        int digits = 1;
        int charSpacing = 6;
        for (long limit = 10L; value >= limit; digits++) {
            limit *= 10L;
        }
        if (align == 1) {
            x += width - (charSpacing * (digits - 1) + 5);
        } else if (align == 2) {
            x = x + (width - (charSpacing * (digits - 1) + 5) >> 1);
        }
        x += charSpacing * (digits - 1);
        for (int idx = 1; idx <= digits; idx++) {
            this.drawChar(gfx, (char) ('0' + value % 10L), x, y);
            value /= 10L;
            x -= charSpacing;
        }
    }

    /**
     * Builds a bubble from tooltip.png slices: a 4 px left cap, one 6 px middle slice per char (5
     * px for the last) and a 5 px right cap, so 3 chars give 4 + 17 + 5 = 26 px, with the text
     * centered in that width.
     */
    public final void drawTooltip(Graphics gfx, int anchorX, int anchorY, int anchorWidth, int anchorHeight, String titleText, String bodyText) {
        int length = Math.max(titleText.length(), bodyText != null ? bodyText.length() : 0);
        int lengthPx = 4 + ((length - 1) * 6 + 5) + 5;
        // When the bubble would cross the right screen edge it moves left of the anchor, by the
        // anchor width plus its own width.
        if (anchorX + lengthPx >= this.screenWidth) {
            anchorX -= anchorWidth + lengthPx;
        }
        if (bodyText != null) {
            // Moved above the anchor when it would reach the 20 px soft-key strip at the bottom of
            // the screen.
            if (anchorY + 28 >= this.screenHeight - 20) {
                anchorY -= anchorHeight + 28;
            }
            this.drawImageClip(gfx, this.tooltipImage, 0, 0, 4, 28, anchorX, anchorY);
            int totalSize = 4;
            for (int idx = 0; idx < length; idx++) {
                int segmentSize = 5 + (idx < length - 1 ? 1 : 0);
                this.drawImageClip(gfx, this.tooltipImage, 4, 0, segmentSize, 28, anchorX + totalSize, anchorY);
                totalSize += segmentSize;
            }
            this.drawImageClip(gfx, this.tooltipImage, 9, 0, 5, 28, anchorX + totalSize, anchorY);
            this.drawText(gfx, titleText, anchorX, anchorY + 4, lengthPx, 2);
            this.drawText(gfx, bodyText, anchorX, anchorY + 4 + 12, lengthPx, 2);
        } else {
            if (anchorY + 16 >= this.screenHeight - 20) {
                anchorY -= anchorHeight + 16;
            }
            this.drawImageClip(gfx, this.tooltipImage, 0, 28, 4, 16, anchorX, anchorY);
            int totalSize = 4;
            for (int idx = 0; idx < length; idx++) {
                int segmentSize = 5 + (idx < length - 1 ? 1 : 0);
                this.drawImageClip(gfx, this.tooltipImage, 4, 28, segmentSize, 16, anchorX + totalSize, anchorY);
                totalSize += segmentSize;
            }
            this.drawImageClip(gfx, this.tooltipImage, 9, 28, 5, 16, anchorX + totalSize, anchorY);
            this.drawText(gfx, titleText, anchorX, anchorY + 4, lengthPx, 2);
        }
    }

    /**
     * Fills the box with 64 px background tiles (black when withBg is false) and then draws a 20
     * px frame. The last tile of each row and column is cut to fit, so a width of 100 takes a 64
     * px tile and a 36 px one.
     */
    public final void drawDialog(Graphics gfx, int x, int y, int width, int height, boolean withBg) {
        int tileHeight;
        int consumedHeight;
        int tileOffsetY;
        int tileWidth;
        int consumedWidth;
        int tileOffsetX;
        if (withBg) {
            tileOffsetY = y;
            tileHeight = 64;
            for (consumedHeight = 0; consumedHeight < height; ) {
                consumedHeight += tileHeight;
                // tileHeight is shortened only on the final row, since the loop ends right after
                // it.
                if (consumedHeight > height) {
                    tileHeight = 64 - (consumedHeight - height);
                }
                tileOffsetX = x;
                tileWidth = 64;
                for (consumedWidth = 0; consumedWidth < width; ) {
                    consumedWidth += tileWidth;
                    if (consumedWidth > width) {
                        tileWidth = 64 - (consumedWidth - width);
                    }
                    this.drawImageClip(gfx, this.dialogBackImage, 0, 0, tileWidth, tileHeight, tileOffsetX, tileOffsetY);
                    tileOffsetX += tileWidth;
                }
                tileOffsetY += tileHeight;
            }
        } else {
            gfx.setColor(0);
            gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
            gfx.fillRect(x, y, width, height);
        }
        // The frame overlaps the content area by 7 pixels on each side
        x -= 7;
        y -= 7;
        // Subtracting 26 leaves the span between corners: with two 20 px corners the frame covers
        // width + 14, from x - 7 to x + width + 7. A width or height of 26 or less leaves no edge
        // tiles on that axis, only corners.
        width -= 26;
        height -= 26;
        // dialog.png holds 20 px cells: corners at 0, 20, 40 and 60, top and bottom edges at 80
        // and 100, left and right edges at 120 and 140.
        this.drawImageClip(gfx, this.dialogImage, 0, 0, 20, 20, x, y);
        this.drawImageClip(gfx, this.dialogImage, 20, 0, 20, 20, x + 20 + width, y);
        this.drawImageClip(gfx, this.dialogImage, 40, 0, 20, 20, x, y + 20 + height);
        this.drawImageClip(gfx, this.dialogImage, 60, 0, 20, 20, x + 20 + width, y + 20 + height);
        tileOffsetX = x + 20;
        tileWidth = 20;
        for (consumedWidth = 0; consumedWidth < width; ) {
            consumedWidth += tileWidth;
            if (consumedWidth > width) {
                tileWidth = 20 - (consumedWidth - width);
            }
            this.drawImageClip(gfx, this.dialogImage, 80, 0, tileWidth, 20, tileOffsetX, y);
            this.drawImageClip(gfx, this.dialogImage, 100, 0, tileWidth, 20, tileOffsetX, y + 20 + height);
            tileOffsetX += tileWidth;
        }
        tileOffsetY = y + 20;
        tileHeight = 20;
        for (consumedHeight = 0; consumedHeight < height; ) {
            consumedHeight += tileHeight;
            if (consumedHeight > height) {
                tileHeight = 20 - (consumedHeight - height);
            }
            this.drawImageClip(gfx, this.dialogImage, 120, 0, 20, tileHeight, x, tileOffsetY);
            this.drawImageClip(gfx, this.dialogImage, 140, 0, 20, tileHeight, x + 20 + width, tileOffsetY);
            tileOffsetY += tileHeight;
        }
    }

    /**
     * Sizes the box to the screen, lets the font lay out the text inside it, then shrinks the
     * height to what the text needs. Width is the screen less a sixteenth and 14 px, e.g. 176 - 11
     * - 14 = 151; the height limit leaves room for the 46 px title area when withTitle is set, the
     * 20 px soft-key strip and 14 px of frame.
     */
    public final void showDialog(int type, int argId, String text, int align, boolean withTitle) {
        this.dialogType = type;
        this.dialogArg = argId;
        this.dialogWidth = this.screenWidth - (this.screenWidth >> 4) - 14;
        this.dialogHeight = this.screenHeight - (this.screenHeight >> 4) - (withTitle ? 46 : 0) - 20 - 14;
        this.dialogX = this.screenWidth - this.dialogWidth >> 1;
        this.padX = 5;
        this.padY = 5;
        this.dialogPage = 0;
        // The result serves as the last page index, 0 for a single page, and getLayoutHeight then
        // replaces the limit with the height actually used.
        this.dialogLastPage = this.font.layout(text, this.dialogWidth - (this.padX << 1), this.dialogHeight - (this.padY << 1));
        this.dialogHeight = this.font.getLayoutHeight() + (this.padY << 1);
        if (this.dialogLastPage > 0) {
            // 7 more pixels hold the page arrows at the bottom.
            this.dialogHeight += 7;
        }
        if (type == 2) {
            // Centers the 41 px digit row one line gap below the text; the height grows by that
            // gap plus 19 px for the arrow, digit and arrow stack.
            this.textOffsetX = this.dialogWidth - 41 >> 1;
            this.textOffsetY = this.dialogHeight - this.padY + this.font.lineGap;
            this.dialogHeight += this.font.lineGap + 12 + 7;
            this.digitCursor = 0;
            // Editing starts on the units digit with step 1.
            this.step = 1L;
            // Example: min 3, max 9 and value 5 become 4, 8 and 6.
            if (this.evenStep) {
                if (this.minValue % 2L != 0L) {
                    this.minValue += 1L;
                }
                if (this.maxValue % 2L != 0L) {
                    this.maxValue -= 1L;
                }
                if (this.value % 2L != 0L) {
                    this.value += 1L;
                }
            }
            // Clamped after rounding; if min ends above max, value takes min because that check
            // runs last.
            if (this.value > this.maxValue) {
                this.value = this.maxValue;
            }
            if (this.value < this.minValue) {
                this.value = this.minValue;
            }
        }
        // align 3 pins the box below the title area, 4 above the soft-key strip, and any other
        // value centers it between them.
        switch (align) {
            case 3:
                this.dialogY = (withTitle ? 46 : 0) + 14;
                break;
            case 4:
                this.dialogY = this.screenHeight - 20 - 14 - this.dialogHeight;
                break;
            default:
                this.dialogY = (withTitle ? 46 : 0) + (this.screenHeight - (withTitle ? 46 : 0) - 20 - this.dialogHeight >> 1);
        }
        this.softRightPressed = false;
        this.softLeftPressed = false;
        this.dialogOpen = true;
        // Clears all latches so the key press that opened the dialog cannot also act on it in the
        // next update.
        this.resetInput();
    }

    /**
     * Clears the latches the menus read; starPressed and inputPending are left as they are.
     */
    private final void resetInput() {
        this.downPressed = false;
        this.upPressed = false;
        this.rightPressed = false;
        this.leftPressed = false;
        this.anyKeyHeld = false;
        this.softRightPressed = false;
        this.softLeftPressed = false;
        this.firePressed = false;
    }

    /**
     * Opens a scrolling list whose values identify the choice; labels come from listLabels or,
     * when that is null, from texts indexed by each value.
     */
    public final void showList(int listId, String[] listLabels, int[] listValues, int defaultValue, boolean hasMoreItems, boolean withTitle) {
        this.listId = listId;
        this.listValues = listValues;
        this.listLabels = listLabels;
        this.hasMoreItems = hasMoreItems;
        int selectedIndex;

        // A negative default selects the entry whose value equals its negation
        if (defaultValue < 0) {
            int index;
            boolean found = false;
            for (index = 0; index < listValues.length; index++) {
                // e.g. -19 on the main menu picks the entry with value 19; no match falls back to
                // the first entry.
                if (listValues[index] == -defaultValue) {
                    found = true;
                    break;
                }
            }
            selectedIndex = found ? index : 0;
        } else {
            // A non-negative default is a position, not a value.
            selectedIndex = defaultValue;
        }

        int maxTextWidth = 0;
        int itemCount = listValues.length;
        for (int idx = 0; idx < itemCount; idx++) {
            maxTextWidth = Math.max(this.font.stringWidth(listLabels == null ? this.texts[listValues[idx]] : listLabels[idx]), maxTextWidth);
        }

        this.padX = 5;
        this.padY = 5;
        // Width fits the widest label plus padding, capped at the screen less 14 px and raised to
        // at least half the screen.
        this.dialogWidth = Math.min(maxTextWidth + (this.padX << 1), this.screenWidth - 14);
        this.dialogWidth = Math.max(this.dialogWidth, this.screenWidth >> 1);
        this.dialogX = this.screenWidth - this.dialogWidth >> 1;

        int availableHeight = this.screenHeight - (this.screenHeight >> 4) - (withTitle ? 46 : 0) - 20 - 14;
        // Example: a 208 px screen with a title leaves 208 - 13 - 46 - 20 - 14 = 115 px; a 10 px
        // line with a 2 px gap then fits (115 + 2) / 12 = 9 rows, the gap added once because the
        // last row needs none.
        int maxVisible = availableHeight + this.font.lineGap;
        int visible = maxVisible / (this.font.lineHeight + this.font.lineGap);
        if (itemCount < visible) {
            visible = itemCount;
        }
        // Height fits the shown rows exactly: 9 rows of 10 px with 2 px gaps give 106, plus 10 px
        // of padding.
        this.dialogHeight = visible * (this.font.lineHeight + this.font.lineGap) - this.font.lineGap + (this.padY << 1);
        this.dialogY = (withTitle ? 46 : 0) + (this.screenHeight - (withTitle ? 46 : 0) - 20 - this.dialogHeight >> 1);
        this.firstVisible = 0;
        this.visibleCount = visible;
        // A position past the end selects the last item; the window then scrolls so the selection
        // is inside it, e.g. 15 items, 9 rows and position 12 give firstVisible 4.
        if (selectedIndex >= itemCount) {
            selectedIndex = itemCount - 1;
        }
        if (this.firstVisible > selectedIndex) {
            this.firstVisible = selectedIndex;
        }
        if (selectedIndex >= this.firstVisible + this.visibleCount) {
            this.firstVisible = selectedIndex - this.visibleCount + 1;
        }
        this.selectedIndex = selectedIndex;
        this.softRightPressed = false;
        this.softLeftPressed = false;
        this.listOpen = true;
        this.resetInput();
    }

    public void hideNotify() {
        this.visible = false;
    }

    public void showNotify() {
        this.visible = true;
    }

    /**
     * Game loop on its own thread: one update, a repaint if anything changed and the canvas is
     * visible, a second update, then a sleep to fill a 62 ms frame.
     */
    public void run() {
        boolean updated = true;
        while (true) {
            long timeSlice;
            // exiting is checked at the top so music stops before the app reports itself
            // destroyed.
            if (this.exiting) {
                this.stopMusic();
                this.app.notifyDestroyed();
                return;
            }
            timeSlice = System.currentTimeMillis();
            // updated is or-ed in, so a change from the second update of the previous pass still
            // forces a repaint on this one.
            updated |= this.updateScreen();
            if (this.visible && updated) {
                updated = false;
                this.repaint();
                // serviceRepaints waits for the pending paint, so the update after it does not run
                // while the frame is drawn.
                this.serviceRepaints();
            }
            if (!this.exiting) {
                updated |= this.updateScreen();
                // 10 ms is added to the measured work, so a pass that took 20 ms sleeps 32 ms and
                // a pass of 52 ms or more does not sleep.
                timeSlice = (System.currentTimeMillis() - timeSlice) + 10L;
                if (timeSlice < 62L) {
                    try {
                        Thread.sleep(62L - timeSlice);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    private final void loadIntroImages() {
        this.subState = 1;
        this.backgroundImage = this.loadImage(this.backgroundImage, "/logo.png");
        this.gameState = 1;
        this.subState = 3;
    }

    /**
     * Runs one tick for the current gameState and returns true when the screen needs repainting;
     * any exception during a tick ends in showError.
     */
    public final boolean updateScreen() {
        try {
            switch (this.gameState) {
                case 1:
                    // Logo sequence: 5 levels per tick brings the gray from 0 to 255 in 51 ticks,
                    // then 40 ticks hold, then 51 ticks fade back.
                    if (this.fadePhase == 0) {
                        this.fadeLevel += 5;
                        if (this.fadeLevel >= 255) {
                            this.fadePhase = 1;
                            this.fadeLevel = 255;
                            this.phaseTimer = 0;
                        }
                        return true;
                    }
                    if (this.fadePhase == 1) {
                        this.phaseTimer++;
                        if (this.phaseTimer >= 40) {
                            // Any value other than 0 or 1 selects the fade-out branch below.
                            this.fadePhase = -3;
                        }
                        return true;
                    }
                    this.fadeLevel -= 5;
                    if (this.fadeLevel <= 0) {
                        this.fadePhase = 0;
                        this.fadeLevel = 0;
                        // The logo image is released before the title art loads.
                        this.backgroundImage = null;
                        // A first start goes to the language list, later starts straight to the
                        // title.
                        if (!this.firstRun) {
                            this.startTitle();
                            return true;
                        }
                        this.openLanguageMenu();
                        return true;
                    }
                    return true;
                case 2:
                    return this.updateIntro();
                case 3:
                    // An open dialog takes input before a list, and either before the game scene,
                    // so the scene gets no update while they are up.
                    if (this.dialogOpen) {
                        return this.updateDialog();
                    }
                    if (this.listOpen) {
                        return this.updateList();
                    }
                    return this.activeScreen.update();
                case 4:
                    if (this.dialogOpen) {
                        return this.updateDialog();
                    }
                    return this.updateThumbs();
                default:
                    return false;
            }
        } catch (Exception e) {
            this.showError();
            return false;
        }
    }

    /**
     * Handles one tick of the open dialog: numeric edits for type 2, then the closing keys, then
     * paging.
     */
    private final boolean updateDialog() {
        boolean changed = false;
        boolean showEnter = true;
        boolean allowVertical = true;
        switch (this.dialogType) {
            case 0:
                // Type 0 closes only with the left soft key or fire.
                showEnter = false;
                break;
            case 1:
            default:
                break;
            case 2:
                // Up and down edit the value in type 2, so paging is off.
                allowVertical = false;
                if (this.upPressed) {
                    this.upPressed = false;
                    // Example: value 5, step 10, max 12: 15 is over the limit, so value becomes
                    // 12. With evenStep and step 1 an even value moves by 2, skipping the odd
                    // number.
                    if (this.value + this.step <= this.maxValue) {
                        this.value += this.step;
                        if (this.evenStep && this.value % 2L != 0L) {
                            this.value += 1L;
                        }
                    } else {
                        this.value = this.maxValue;
                    }
                    changed = true;
                } else if (this.downPressed) {
                    this.downPressed = false;
                    if (this.value - this.step >= this.minValue) {
                        this.value -= this.step;
                        if (this.evenStep && this.value % 2L != 0L) {
                            this.value -= 1L;
                        }
                    } else {
                        this.value = this.minValue;
                    }
                    changed = true;
                } else if (this.leftPressed) {
                    this.leftPressed = false;
                    // Left moves to the next more significant digit, up to the seventh (cursor 6,
                    // step 1,000,000); right moves back toward the units.
                    if (this.digitCursor < 6) {
                        this.digitCursor++;
                        this.step *= 10L;
                        changed = true;
                    }
                } else if (this.rightPressed) {
                    this.rightPressed = false;
                    if (this.digitCursor > 0) {
                        this.digitCursor--;
                        this.step /= 10L;
                        changed = true;
                    }
                }
                break;
        }
        boolean confirmed;
        // Left soft and fire confirm, while the right soft key, where allowed, closes with
        // confirmed false. dialogOpen is cleared before the callback so the handler can open a new
        // dialog.
        if (this.softLeftPressed || this.firePressed || (showEnter && this.softRightPressed)) {
            confirmed = this.softLeftPressed || this.firePressed;
            this.softRightPressed = false;
            this.firePressed = false;
            this.softLeftPressed = false;
            this.dialogOpen = false;
            // Outside a game the menu code gets dialogArg; inside one the scene handles it.
            if (this.activeScreen == null) {
                this.onMenuBack(this.dialogArg, confirmed);
            } else {
                this.activeScreen.handleAction(this.dialogArg, confirmed);
            }
            return true;
        }
        if (allowVertical) {
            if (this.upPressed) {
                this.upPressed = false;
                if (this.dialogPage > 0) {
                    this.dialogPage--;
                    changed = true;
                }
            } else if (this.downPressed) {
                this.downPressed = false;
                if (this.dialogPage < this.dialogLastPage) {
                    this.dialogPage++;
                    changed = true;
                }
            }
        }
        return changed;
    }

    private final boolean updateList() {
        boolean changed = false;
        // Right soft closes only when hasMoreItems; listOpen is cleared before the callback so it
        // can open another list or reopen this one.
        if (this.softLeftPressed || this.firePressed || (this.hasMoreItems && this.softRightPressed)) {
            boolean confirmed = this.softLeftPressed || this.firePressed;
            this.softRightPressed = false;
            this.firePressed = false;
            this.softLeftPressed = false;
            this.listOpen = false;
            // Title menus go to onMenuSelect; lists shown during a game go to the scene.
            if (this.gameState == 2) {
                this.onMenuSelect(this.listId, this.listValues[this.selectedIndex], confirmed);
            } else {
                this.activeScreen.handleMenuSelect(this.listId, this.listValues[this.selectedIndex], confirmed);
            }
            return true;
        }
        if (this.upPressed) {
            this.upPressed = false;
            if (this.selectedIndex > 0) {
                this.selectedIndex--;
            } else {
                // Up from the first entry wraps to the last and the window follows: with 10
                // entries and 4 rows, wrapping to 9 sets firstVisible to 6. Down mirrors this,
                // wrapping from the last entry to 0.
                this.selectedIndex = this.listValues.length - 1;
            }
            if (this.selectedIndex < this.firstVisible) {
                this.firstVisible = this.selectedIndex;
            } else if (this.selectedIndex >= this.firstVisible + this.visibleCount) {
                this.firstVisible = this.selectedIndex - this.visibleCount + 1;
            }
            return true;
        }
        if (this.downPressed) {
            this.downPressed = false;
            if (this.selectedIndex < this.listValues.length - 1) {
                this.selectedIndex++;
            } else {
                this.selectedIndex = 0;
            }
            if (this.selectedIndex < this.firstVisible) {
                this.firstVisible = this.selectedIndex;
            } else if (this.selectedIndex >= this.firstVisible + this.visibleCount) {
                this.firstVisible = this.selectedIndex - this.visibleCount + 1;
            }
            return true;
        }
        return changed;
    }

    private final boolean updateIntro() {
        boolean dirty;
        switch (this.subState) {
            case 2:
                if (this.dialogOpen) {
                    dirty = this.updateDialog();
                } else if (this.listOpen) {
                    dirty = false;
                    // With the sequence unlocked, pound has already added credits in keyPressed;
                    // consuming the latch here forces a repaint so the balance box shows the new
                    // total.
                    if (this.cheatUnlocked && this.starPressed) {
                        this.starPressed = false;
                        dirty = true;
                    }
                    dirty |= this.updateList();
                } else {
                    dirty = false;
                }
                return dirty;
            case 3:
                // Any held key leaves the blinking title for the main menu at its first entry.
                if (this.anyKeyHeld) {
                    this.showList(0, null, this.mainMenuIds, 0, false, true);
                    this.subState = 2;
                    return true;
                }
                this.phaseTimer++;
                if (this.phaseTimer >= 40) {
                    this.phaseTimer = 0;
                    // Flips the blink state every 40 ticks; paint shows the prompt while it is
                    // non-zero.
                    this.fadePhase = this.fadePhase == 0 ? 1 : 0;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Loads title art and music, then shows the blinking title (state 2, subState 3); fadePhase 0
     * starts with the prompt hidden.
     */
    private final void startTitle() {
        this.subState = 1;
        this.loadTitleImages();
        this.playTitleMusic();
        this.resetInput();
        this.fadePhase = 0;
        this.phaseTimer = 0;
        this.gameState = 2;
        this.subState = 3;
    }

    /**
     * First-run path: the language list without a right soft key, preselecting the current
     * language by position.
     */
    private final void openLanguageMenu() {
        this.subState = 1;
        this.loadTitleImages();
        this.resetInput();
        this.showList(3, this.languageNames, this.languageIndices, this.findLanguageIndex(), false, false);
        this.gameState = 2;
        this.subState = 2;
    }

    /**
     * baseArgument goes straight to showList, so it is a position, or a negated value when below
     * zero.
     */
    private final void openMainMenu(int baseArgument) {
        this.subState = 1;
        this.loadTitleImages();
        this.playTitleMusic();
        this.showList(0, null, this.mainMenuIds, baseArgument, false, true);
        this.gameState = 2;
        this.subState = 2;
    }

    /**
     * The title image is dropped before the game art loads, with subState 1 keeping paint idle
     * meanwhile; 0 builds a RouletteTable, 1 a BlackjackScene and any other value a
     * DiceTableScreen.
     */
    private final void startGame(int which) {
        this.savedMenuIndex = this.selectedIndex;
        this.subState = 1;
        this.clearBackground();
        this.loadGameImages();
        switch (which) {
            case 0:
                this.activeScreen = new RouletteTable(this);
                break;
            case 1:
                this.activeScreen = new BlackjackScene(this);
                break;
            default:
                this.activeScreen = new DiceTableScreen(this);
                break;
        }
        this.activeScreen.start();
        this.gameState = 3;
        // Painted at once so the scene appears without waiting for the loop to report a change.
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Releases the scene, saves settings including the current credits, and reopens the main menu
     * at the entry that started the game.
     */
    public final void endGame() {
        this.gameState = 2;
        this.subState = 0;
        this.activeScreen.release();
        this.activeScreen = null;
        this.saveSettings();
        this.openMainMenu(this.savedMenuIndex);
    }

    /**
     * The 128 x 88 picker is centered in the area above the 20 px soft-key strip; selection starts
     * on level 0, and lastThumbIndex -1 means no preview is cached yet.
     */
    private final void openThumbs() {
        this.savedMenuIndex = this.selectedIndex;
        this.subState = 1;
        this.previewImage = null;
        this.thumbsImage = this.loadImage(this.thumbsImage, "/thumbs.png");
        this.thumbDialogWidth = 128;
        this.thumbDialogHeight = 88;
        this.thumbDialogX = this.screenWidth - this.thumbDialogWidth >> 1;
        this.thumbDialogY = this.screenHeight - 20 - this.thumbDialogHeight >> 1;
        this.thumbIndex = 0;
        this.lastThumbIndex = -1;
        this.subState = 2;
        this.gameState = 4;
    }

    private final boolean updateThumbs() {
        boolean dirty = false;
        switch (this.subState) {
            case 2:
                // Five levels, 0 to 4, cycle with wrap-around; left and up go back, right and down
                // go forward.
                if (this.leftPressed || this.upPressed) {
                    this.upPressed = false;
                    this.leftPressed = false;
                    this.thumbIndex--;
                    if (this.thumbIndex < 0) {
                        this.thumbIndex = 4;
                    }
                    dirty = true;
                } else if (this.rightPressed || this.downPressed) {
                    this.downPressed = false;
                    this.rightPressed = false;
                    this.thumbIndex++;
                    if (this.thumbIndex > 4) {
                        this.thumbIndex = 0;
                    }
                    dirty = true;
                } else if (this.firePressed || this.softLeftPressed) {
                    this.softLeftPressed = false;
                    this.firePressed = false;
                    // An unlocked level opens its preview; the cached image is kept only when the
                    // same level is chosen again.
                    if (this.thumbIndex <= this.unlockedLevel) {
                        if (this.lastThumbIndex != this.thumbIndex) {
                            this.previewImage = null;
                        }
                        this.loadPreview(this.thumbIndex);
                        this.lastThumbIndex = this.thumbIndex;
                    } else {
                        // A locked level shows a type 0 dialog with the credit threshold that
                        // opens it; its dialogArg 0 matches no case in onMenuBack, so closing it
                        // just returns to the picker.
                        this.showDialog(0, 0, new StringBuffer().append(this.texts[36]).append(levelThresholds[this.thumbIndex]).append(this.texts[37]).toString(), 2, false);
                    }
                    dirty = true;
                } else if (this.softRightPressed) {
                    this.softRightPressed = false;
                    this.closeThumbs();
                    dirty = true;
                }
                break;
            case 5:
                // In the preview only the right soft key acts, returning to the picker while the
                // image stays cached.
                if (this.softRightPressed) {
                    this.softRightPressed = false;
                    this.subState = 2;
                    dirty = true;
                }
                break;
        }
        return dirty;
    }

    private final void closeThumbs() {
        // Frees both picker images before returning to the main menu at the saved entry.
        this.subState = 0;
        this.thumbsImage = null;
        this.previewImage = null;
        this.openMainMenu(this.savedMenuIndex);
    }

    /**
     * Loads /p<index>.png unless previewImage already holds an image, e.g. index 2 loads /p2.png,
     * then switches to the preview view.
     */
    public final void loadPreview(int index) {
        this.subState = 1;
        this.previewImage = this.loadImage(this.previewImage, new StringBuffer().append("/p").append(index).append(".png").toString());
        this.subState = 5;
    }

    private final void playTitleMusic() {
        if (this.musicMode == 1) {
            // Both tracks loop at volume 3, and playMusic skips the restart when the same track is
            // already playing, so repeated returns to the menu keep the music going.
            this.playMusic("/title.mid", 3, true);
        }
    }

    public final void playIngameMusic() {
        if (this.musicMode == 1) {
            this.playMusic("/ingame.mid", 3, true);
        }
    }

    /**
     * Each image loads only when its field is null; the digit and dialog sheets are shared with
     * game screens and stay loaded across transitions.
     */
    private final void loadTitleImages() {
        this.backgroundImage = this.loadImage(this.backgroundImage, "/title.png");
        this.digitsImage = this.loadImage(this.digitsImage, "/digits.png");
        this.dialogImage = this.loadImage(this.dialogImage, "/dlg.png");
        this.dialogBackImage = this.loadImage(this.dialogBackImage, "/dlg_back.png");
    }

    private final void loadGameImages() {
        this.guiImage = this.loadImage(this.guiImage, "/gui.png");
        this.cursorImage = this.loadImage(this.cursorImage, "/cursor.png");
        this.chipsImage = this.loadImage(this.chipsImage, "/chips.png");
        this.tooltipImage = this.loadImage(this.tooltipImage, "/tooltip.png");
        this.digitsImage = this.loadImage(this.digitsImage, "/digits.png");
        this.dialogImage = this.loadImage(this.dialogImage, "/dlg.png");
        this.dialogBackImage = this.loadImage(this.dialogBackImage, "/dlg_back.png");
    }

    private final void clearBackground() {
        this.backgroundImage = null;
    }

    /**
     * Receives dialogArg of a closed dialog while no game scene is active: 2 is the exit question,
     * which ends the app on confirm and otherwise returns to the main menu; 6 returns to the main
     * menu.
     */
    public void onMenuBack(int menuId, boolean mainAction) {
        switch (menuId) {
            case 2:
                if (mainAction) {
                    this.app.destroyApp(true);
                } else {
                    // selectedIndex still holds the main-menu position, so the list reopens where
                    // it was.
                    this.showList(0, null, this.mainMenuIds, this.selectedIndex, false, true);
                }
                break;
            case 6:
                this.showList(0, null, this.mainMenuIds, this.selectedIndex, false, true);
        }
    }

    /**
     * Routes choices from the title lists by list id: 0 is the main menu, 1 the sound submenu and
     * 3 the language list; menuItem is the chosen entry's value.
     */
    public final void onMenuSelect(int menuId, int menuItem, boolean mainAction) {
        switch (menuId) {
            case 0:
                // Only confirmations act on the main menu, since it is opened without a right soft
                // key.
                if (mainAction) {
                    switch (menuItem) {
                        case 12:
                            this.startGame(0);
                            break;
                        case 13:
                            this.startGame(1);
                            break;
                        case 14:
                            this.startGame(2);
                            break;
                        case 17:
                            // Dialogs with arg 6 come back through onMenuBack, which reopens the
                            // main menu.
                            this.showDialog(0, 6, this.texts[39], 2, false);
                            break;
                        case 18:
                            this.openThumbs();
                            break;
                        case 19:
                            this.toggleSoundItem(this.soundMenuIds);
                            // The sound submenu gets a right soft key, which leads back to the
                            // main menu.
                            this.showList(1, null, this.soundMenuIds, 0, true, false);
                            break;
                        case 21:
                            this.showDialog(0, 6, this.texts[40], 2, false);
                            break;
                        case 15:
                            // Type 1 dialog with arg 2: confirming it ends the app through
                            // onMenuBack.
                            this.showDialog(1, 2, this.texts[35], 2, false);
                    }
                }
                break;
            case 1:
                if (mainAction) {
                    switch (menuItem) {
                        case 20:
                            // The language list opened from here has a right soft key, and closing
                            // it leads back to the sound list.
                            this.showList(3, this.languageNames, this.languageIndices, this.findLanguageIndex(), true, false);
                            return;
                        case 22:
                        case 23:
                            if (this.musicMode == 1) {
                                this.musicMode = 0;
                                this.stopMusic();
                            } else {
                                this.musicMode = 1;
                                this.playTitleMusic();
                            }
                            this.toggleSoundItem(this.soundMenuIds);
                            this.saveSettings();
                            // updateList cleared listOpen before calling here; setting it back
                            // keeps the sound list open with its relabeled entry and current
                            // selection.
                            this.listOpen = true;
                            return;
                    }
                } else {
                    // -19 reselects the entry whose value is 19, the one that opened the submenu.
                    this.showList(0, null, this.mainMenuIds, -19, false, true);
                }
                break;
            case 3:
                if (mainAction) {
                    // menuItem is the code offset from languageIndices, so this cuts out the two
                    // letters up to the ';'.
                    String selectedLanguage = languageTable.substring(menuItem, languageTable.indexOf(';', menuItem));
                    if (selectedLanguage.compareTo(this.language) != 0) {
                        this.language = selectedLanguage;
                        // Strings reload at once so every later label uses the new language.
                        this.loadStrings(new StringBuffer().append(this.language).append(".dat").toString());
                        this.saveSettings();
                    }
                }
                if (!this.firstRun) {
                    // -20 reselects the language entry of the sound list.
                    this.showList(1, null, this.soundMenuIds, -20, true, false);
                } else {
                    // On first run, closing this list moves on to the title.
                    this.firstRun = false;
                    this.startTitle();
                }
                break;
        }
    }
}
