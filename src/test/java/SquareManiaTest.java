/*
 * Plays the SquareMania MIDlet inside a headless MicroEmulator and checks it through pixels,
 * fields and record stores. Each test starts a fresh emulator in start, sends key codes straight
 * to GameScreen.keyPressed through press, then calls look to paint into an off-screen image on the
 * display thread. It compares chosen screen pixels with pixels of the game's own loaded images.
 * The waiting helpers repeat look until a menu item is lit or the player may move, failing after a
 * deadline. The last tests reach private GameScreen methods and fields by reflection to check the
 * rules on a 3x3 board.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/* Plays SquareMania in MicroEmulator with no window: keys go to GameScreen.keyPressed,
   and what it shows is painted into a 240x320 image on the display's own thread. */
public class SquareManiaTest {
    /**
     * The TOP values are the screen y of a menu's first row; SIZE_ROW and LEVEL_ROW are the y at
     * which setting reads the two digits of each setting.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7,
            MAIN_MENU_TOP = 100, GAME_MENU_TOP = 89, SIZE_ROW = 140, LEVEL_ROW = 173;
    /**
     * X offsets into image 8, indexed by the item number that lit receives; lit samples one pixel
     * past the offset.
     */
    static final int[] MENU_OFFSETS = {0, 67, 147, 230, 276, 307, 354, 405, 431, 450, 473};

    SquareMania midlet;
    GameScreen game;
    /**
     * ARGB pixels of the last look, row by row, so pixel (x, y) sits at y * 240 + x.
     */
    int[] screen = new int[240 * 320];
    /**
     * Read on the display thread in the same step as the paint, so they always match the pixels in
     * screen.
     */
    int shownPlayer, shownOpponent;

    @Before
    public void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "SquareMania"});
        midlet = (SquareMania) MIDletBridge.getCurrentMIDlet();
        // Every helper presses keys on, paints and inspects this one GameScreen.
        game = midlet.game;
    }

    @After
    public void stop() throws Exception {
        // A test that exits has already destroyed the MIDlet, and its context is then null, so
        // destroyApp runs only while the MIDlet still lives.
        if (MIDletBridge.getMIDletContext(midlet) != null)
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    void press(int[] keys) {
        // Keys go in array order on the calling thread, one keyPressed each, with no key release.
        for (int i = 0; i < keys.length; i++)
            game.keyPressed(keys[i]);
    }

    void press(int key) {
        press(new int[] {key});
    }

    /* Presses a key on a thread of its own: an exit stops the display that the press waits for. */
    Thread pressAside(final int key) {
        // The caller joins this thread with a timeout, so a press that blocks cannot stall the
        // test forever.
        Thread pressing = new Thread() {
            public void run() {
                press(key);
            }
        };
        pressing.start();
        return pressing;
    }

    void skipIntro() {
        // Each SELECT moves past one intro image; the startup test checks both steps.
        press(new int[] {SELECT, SELECT});
    }

    /* Paints the game between the display's own paints, and keeps what paint counted. */
    void look() throws Exception {
        // A mutable image, so getGraphics can draw into it.
        final Image shot = Image.createImage(240, 320);
        final CountDownLatch painted = new CountDownLatch(1);
        // callSerially runs the paint on the display's thread, so it cannot overlap the emulator's
        // own painting; the latch lets the test thread wait for it.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                game.paint(shot.getGraphics());
                shownPlayer = game.playerCount;
                shownOpponent = game.opponentCount;
                painted.countDown();
            }
        });
        // Fails the test if the paint has not run within five seconds.
        assertTrue("the display paints", painted.await(5, TimeUnit.SECONDS));
        // Scan length 240 matches the row stride that the pixel helpers use.
        shot.getRGB(screen, 0, 240, 0, 0, 240, 320);
    }

    int imagePixel(int image, int x, int y) {
        int[] pixel = new int[1];
        // Comparing this with a screen pixel holds only where the image is drawn unscaled at the
        // matching offset.
        game.images[image].getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    /* Whether the last look shows pixel (ix, iy) of the image at (x, y). */
    boolean shows(int image, int ix, int iy, int x, int y) {
        // One equal pixel is all that is checked.
        return screen[y * 240 + x] == imagePixel(image, ix, iy);
    }

    boolean showsMenu() {
        return shows(9, 5, 5, 5, 5);
    }

    boolean lit(int item, int top) {
        // Main menu items start at 1, so one is taken off there. Example: item 2 on the main menu
        // is sampled at image x 68 and screen (114, 119); item 0 on the game menu at screen (114,
        // 90).
        return shows(8, MENU_OFFSETS[item] + 1, 1, 114, top + (item - (top == MAIN_MENU_TOP ? 1 : 0)) * 18 + 1);
    }

    /* The digit drawn from image 14 at (x, y), or -1. */
    int digit(int x, int y) {
        // Digit d is sampled at (1, d * 10 + 1) of image 14; for d = 3 that is image y 31,
        // compared with screen (x + 1, y + 1).
        for (int d = 0; d < 10; d++)
            if (shows(14, 1, d * 10 + 1, x + 1, y + 1))
                return d;
        return -1;
    }

    int setting(int y) {
        // The tens digit sits at x 187 and the units at 195; with no tens digit drawn it counts as
        // 0. Example: 2 and 5 give 25; a lone 9 gives 0 + 9.
        int tens = digit(187, y);
        return (tens < 0 ? 0 : tens * 10) + digit(195, y);
    }

    /* The player's piece has its mark on top only while the player is to move. */
    boolean playersTurn() {
        // Samples image 2 at the same point on screen; while it shows there, or while the result
        // dialog shows, the player is not counted as to move.
        return !shows(2, 47, 46, 47, 46) && !showsResult();
    }

    boolean showsResult() {
        // The result dialog is recognised by pixel (4, 4) of image 21 at screen (50, 122).
        return shows(21, 4, 4, 50, 122);
    }

    /* Square (c, r) of a 3x3 board built by the player (owner 0) or the computer (owner 1). */
    boolean builtBy(int owner, int c, int r) {
        // Squares sit 20 pixels apart from (101, 158); the owner moves the sample 22 pixels across
        // image 1. Example: a computer square at (2, 1) compares image pixel (33, 11) with screen
        // (141, 178).
        return shows(1, 11 + 22 * owner, 11, 101 + 20 * c, 158 + 20 * r);
    }

    void waitFor(String what, boolean menuItem, int item, int top) throws Exception {
        // A 30-second deadline, polled every 20 ms, with a fresh look before each check.
        long end = System.currentTimeMillis() + 30000;
        // With menuItem it waits for that item to light; otherwise for the player's turn or the
        // result dialog.
        for (look(); menuItem ? !lit(item, top) : !(playersTurn() || showsResult()); look()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    void waitForLit(int item, int top) throws Exception {
        waitFor("menu item " + item, true, item, top);
    }

    void waitForPlayer() throws Exception {
        waitFor("the player's turn", false, 0, 0);
    }

    /* From the main menu: a new game of the settings' size and level (0-based, as the menu steps them). */
    void newGame(int sizeSteps, int levelSteps) {
        // SELECT on the first main menu item opens the settings; RIGHT steps the size row, DOWN
        // moves to the level row, and the last SELECT starts the game. Size steps 0 and 1 give 9
        // and 25 squares.
        press(SELECT);
        for (int i = 0; i < sizeSteps; i++)
            press(RIGHT);
        press(DOWN);
        for (int i = 0; i < levelSteps; i++)
            press(RIGHT);
        press(SELECT);
    }

    /* Moves the cursor to dot (col, row) with its segment pointing dir (0 right, 1 down), turning it where it blocks. */
    void aim(int col, int row, int dir) {
        // At most 60 presses. 6 and 4 move the column, 8 and 2 raise and lower the row, and POUND
        // turns the segment once the dot is reached.
        for (int i = 0; i < 60 && (game.cursorCol != col || game.cursorRow != row || game.cursorDir != dir); i++) {
            int key = game.cursorCol < col ? Canvas.KEY_NUM6 : game.cursorCol > col ? Canvas.KEY_NUM4
                    : game.cursorRow < row ? Canvas.KEY_NUM8 : game.cursorRow > row ? Canvas.KEY_NUM2
                    : Canvas.KEY_POUND;
            // Column and row folded into one number, so a single compare shows whether the press
            // moved the cursor.
            int before = game.cursorCol * 100 + game.cursorRow;
            press(key);
            // A move key that leaves the cursor still is blocked by the segment's direction, so
            // the segment is turned and the move tried again.
            if (key != Canvas.KEY_POUND && before == game.cursorCol * 100 + game.cursorRow)
                press(Canvas.KEY_POUND);
        }
        // Compared as one number, so a failure reads as col, row, dir; (1, 2, 0) is 120. This
        // works while rows stay below 10.
        assertEquals(col * 100 + row * 10 + dir, game.cursorCol * 100 + game.cursorRow * 10 + game.cursorDir);
    }

    void place(int col, int row, int dir) throws Exception {
        aim(col, row, dir);
        press(Canvas.KEY_NUM5);
        // The look records the counts and board that follow the placement.
        look();
    }

    /* Places the sides of square (c, r), each on the player's turn, until somebody builds it;
       returns as soon as the player does. */
    void placeAround(int c, int r) throws Exception {
        // Top, left, bottom and right in dot coordinates, where dir 0 points right and 1 down. For
        // square (1, 0) these are (1,0,0), (1,0,1), (1,1,0) and (2,0,1).
        int[][] sides = {{c, r, 0}, {c, r, 1}, {c, r + 1, 0}, {c + 1, r, 1}};
        for (int i = 0; i < 4; i++) {
            waitForPlayer();
            // A square either side has already built needs no more sides.
            if (builtBy(0, c, r) || builtBy(1, c, r))
                return;
            place(sides[i][0], sides[i][1], sides[i][2]);
            // Building a square keeps the player's turn, so the loop can stop here.
            if (builtBy(0, c, r))
                return;
        }
    }

    byte[] record(String store) throws Exception {
        // With false the store is not created; a store never written makes the open throw.
        RecordStore records = RecordStore.openRecordStore(store, false);
        // Record ID 1 is the first record added to a store.
        byte[] record = records.getRecord(1);
        records.closeRecordStore();
        return record;
    }

    /* A phone whose memory is full: every record written to it fails. */
    static class FullPhone extends MemoryRecordStoreManager {
        /**
         * Reports no free bytes for any store, which is what makes writes fail.
         */
        public int getSizeAvailable(RecordStoreImpl store) {
            return 0;
        }
    }

    /**
     * Record stores opened after this call go through the given manager.
     */
    void usePhone(MemoryRecordStoreManager records) {
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(records);
    }

    @Test
    public void startShowsTheIntroThenTheMenuWithEveryResourceLoaded() throws Exception {
        // Waits up to five seconds for the game to become the current displayable.
        for (long end = System.currentTimeMillis() + 5000; Display.getDisplay(midlet).getCurrent() != game; Thread.sleep(20))
            assertTrue(System.currentTimeMillis() < end);
        for (int i = 0; i < game.images.length; i++)
            assertTrue("image " + i, game.images[i] != null);
        game.sound.loadSound("none.mid");
        game.sound.loadSound("build.wav");
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        // Anything SoundManager prints to System.out while playing is captured and must stay
        // empty; System.out is restored before the assertion.
        System.setOut(new PrintStream(said));
        SoundManager.playSound("alert", 1);
        SoundManager.playSound("ping", 1);
        SoundManager.playSound("build", 1);
        System.setOut(out);
        assertEquals("every sound has its player", "", said.toString());
        usePhone(new FullPhone());
        // Built while the full-phone manager is in use; it must still load every image.
        GameScreen onAFullPhone = new GameScreen(midlet);
        onAFullPhone.finished = true;
        for (int i = 0; i < onAFullPhone.images.length; i++)
            assertTrue("image " + i + " on a full phone", onAFullPhone.images[i] != null);

        // Translates screen point (100, 100) into intro-image coordinates for a centred image; on
        // a 240x320 canvas x and y are both 100.
        int x = 100 - (game.getWidth() / 2 - 120), y = 100 - (game.getHeight() - 320) / 2;
        look();
        assertTrue(shows(6, x, y, 100, 100));
        press(SELECT);
        look();
        assertTrue(shows(7, x, y, 100, 100));
        press(SELECT);
        // After the second SELECT the main menu appears with item 1 lit.
        waitForLit(1, MAIN_MENU_TOP);
        assertTrue(showsMenu());
    }

    @Test
    public void menuMovesAndWrapsAndOpensHelpAboutAndScores() throws Exception {
        skipIntro();
        // DOWN lights items 2 to 7; one more DOWN wraps to 1, and UP from 1 wraps back to 7.
        for (int item = 2; item < 8; item++) {
            press(DOWN);
            waitForLit(item, MAIN_MENU_TOP);
        }
        press(DOWN);
        waitForLit(1, MAIN_MENU_TOP);
        press(UP);
        waitForLit(7, MAIN_MENU_TOP);
        assertFalse(lit(1, MAIN_MENU_TOP));
        // Starting from item 7, each round goes UP one item, opens its screen, and checks that
        // BACK returns to that same item: 26 at item 6, 24 at 5, 25 at 4.
        int[] screens = {26, 24, 25};
        for (int i = 0; i < screens.length; i++) {
            press(UP);
            press(SELECT);
            look();
            assertTrue("screen " + screens[i], shows(screens[i], 5, 5, 5, 5));
            press(BACK);
            waitForLit(6 - i, MAIN_MENU_TOP);
        }
    }

    @Test
    public void settingsStepWithinTheirBoundsAndStartAGameOfThatSize() throws Exception {
        skipIntro();
        press(SELECT);
        look();
        // The settings open at 9 squares and level 1.
        assertEquals(9, setting(SIZE_ROW));
        assertEquals(1, setting(LEVEL_ROW));
        // RIGHT steps 9 to 25, 49 and 81, and a fourth RIGHT stays at 81.
        int[] sizes = {25, 49, 81, 81};
        for (int i = 0; i < sizes.length; i++) {
            press(RIGHT);
            look();
            assertEquals(sizes[i], setting(SIZE_ROW));
        }
        // Four LEFTs bring 81 back to 9, the last one at the lower bound; three RIGHTs on the
        // level row reach 3, the third one clamped.
        press(new int[] {LEFT, LEFT, LEFT, LEFT, DOWN, RIGHT, RIGHT, RIGHT});
        look();
        assertEquals(9, setting(SIZE_ROW));
        assertEquals(3, setting(LEVEL_ROW));
        // Three LEFTs go 2, 1 and then stay at 1.
        press(new int[] {LEFT, LEFT, LEFT});
        look();
        assertEquals(1, setting(LEVEL_ROW));

        // UP goes back to the size row, RIGHT sets 25, and BACK leaves for the main menu;
        // reopening shows 25 again.
        press(new int[] {UP, RIGHT, BACK});
        waitForLit(1, MAIN_MENU_TOP);
        press(SELECT);
        look();
        assertEquals("the settings are kept", 25, setting(SIZE_ROW));
        press(SELECT);
        // Eight DOWN and RIGHT pairs drive the cursor to its far corner. A rightward segment stops
        // one column short of the last dot, so a 5x5 board ends at 405 and a 3x3 one at 203.
        for (int i = 0; i < 8; i++)
            press(new int[] {DOWN, RIGHT});
        assertEquals("a 5x5 board", 405, game.cursorCol * 100 + game.cursorRow);
    }

    @Test
    public void playerMovesTheCursorOnTheBoardAndPlacesSegments() throws Exception {
        skipIntro();
        newGame(0, 0);
        press(new int[] {LEFT, UP});
        // A sum of 0 means both column and row reached 0.
        assertEquals(0, game.cursorCol + game.cursorRow);
        for (int i = 0; i < 5; i++)
            press(new int[] {RIGHT, DOWN});
        assertEquals(203, game.cursorCol * 100 + game.cursorRow);
        int[] turns = {Canvas.KEY_POUND, Canvas.KEY_POUND, Canvas.KEY_POUND, Canvas.KEY_STAR};
        // The directions reached from the corner by three POUNDs and then one STAR; 1 never
        // appears.
        int[] dirs = {2, 3, 0, 3};
        for (int i = 0; i < turns.length; i++) {
            press(turns[i]);
            assertEquals("on the bottom edge the segment never points down", dirs[i], game.cursorDir);
        }

        // The first placement counts one segment for the player and passes the turn.
        place(0, 0, 0);
        assertEquals(1, shownPlayer);
        assertFalse("the turn passes", playersTurn());
        waitForPlayer();
        // The same segment again, now taken: the taken-segment image shows and the counts stay at
        // one each.
        place(0, 0, 0);
        assertTrue("segment taken", shows(18, 4, 4, 73, 155));
        assertEquals(1, shownPlayer);
        assertEquals(1, shownOpponent);

        // Walks squares 0, 1, 2 and onward as (square % 3, square / 3) until the player builds
        // one. The pre-increment runs first, so the first call is (0, 0).
        int square = -1;
        do
            placeAround(++square % 3, square / 3);
        while (!builtBy(0, square % 3, square / 3));
        assertTrue("completing a square keeps the turn", playersTurn());
    }

    @Test
    public void computerTakesItsTurnAndAtLevelsTwoAndThreeTakesAnOpenSquare() throws Exception {
        skipIntro();
        newGame(0, 0);
        // One segment from the player, one reply from the computer.
        place(1, 1, 0);
        waitForPlayer();
        assertEquals(1, shownPlayer);
        assertEquals(1, shownOpponent);
        for (int level = 1; level < 3; level++) {
            // Each round opens the game menu and the settings, presses RIGHT level times on the
            // level row, and starts a new game on which the player lays sides around square (0,
            // 0).
            press(BACK);
            press(new int[] {DOWN, SELECT, DOWN});
            for (int i = 0; i < level; i++)
                press(RIGHT);
            press(SELECT);
            placeAround(0, 0);
            waitForPlayer();
            // The computer, not the player, must end up owning square (0, 0).
            assertTrue("level " + (level + 1), builtBy(1, 0, 0));
        }
    }

    @Test
    public void wholeGameEndsWithTheResultAndGoesBackToTheMenu() throws Exception {
        skipIntro();
        newGame(0, 0);
        // A 3x3 board has 24 segments, 7 per dot row: three across, then four down. Segment i goes
        // to column i % 7 across, or i % 7 - 3 down, on row i / 7; i = 10 is the down segment at
        // (0, 1).
        for (int i = 0; i < 24 && shownPlayer + shownOpponent < 24; i++) {
            waitForPlayer();
            if (!showsResult() && shownPlayer + shownOpponent < 24)
                place(i % 7 < 3 ? i % 7 : i % 7 - 3, i / 7, i % 7 < 3 ? 0 : 1);
        }
        // Waits up to 30 seconds for the result dialog.
        for (long end = System.currentTimeMillis() + 30000; !showsResult(); look())
            assertTrue("the result dialog", System.currentTimeMillis() < end);
        press(BACK);
        waitForLit(1, MAIN_MENU_TOP);
    }

    @Test
    public void inGameMenuAsksToSaveAndSavesTheBoard() throws Exception {
        skipIntro();
        // A 5x5 board at level 2.
        newGame(1, 1);
        place(0, 0, 1);
        waitForPlayer();
        press(BACK);
        // The first BACK opens the game menu with item 0 lit; the second brings up the save
        // question.
        waitForLit(0, GAME_MENU_TOP);
        press(BACK);
        look();
        assertTrue("asks whether to save", shows(17, 4, 4, 62, 159));
        usePhone(new FullPhone());
        press(SELECT);
        // On the full phone the save fails. BACK is pressed on its own thread with a five-second
        // join, after which the question must show again.
        pressAside(BACK).join(5000);
        look();
        assertTrue("a save that failed asks again", shows(17, 4, 4, 62, 159));
        usePhone(new MemoryRecordStoreManager());
        press(SELECT);
        // Byte 0 holds the size 5 and byte 1 the level step 1. The 60 bytes from index 2 are the
        // 5x5 board's segments, which sum to the two placed. In the second 60-byte block, index 5
        // matches the player's first segment.
        byte[] record = record("SquareMania");
        assertEquals(5, record[0]);
        assertEquals(1, record[1]);
        assertEquals("the player's segment is the first vertical one", 1, record[2 + 60 + 5]);
        int placed = 0;
        for (int i = 0; i < 60; i++)
            placed += record[2 + i];
        assertEquals(2, placed);
        // 2 + 60 + 60 + 36 + 1 + 2 + 2 gives 163 bytes.
        assertEquals(2 + 60 + 60 + 36 + 1 + 2 + 2, record.length);
    }

    @Test
    public void loadBringsBackTheSavedGameOrSaysThereIsNone() throws Exception {
        skipIntro();
        press(new int[] {DOWN, SELECT});
        look();
        // The no-save notice shows, and the menu then comes back with item 2 lit.
        assertTrue("no saved game", shows(23, 4, 4, 74, 159));
        waitForLit(2, MAIN_MENU_TOP);
        assertTrue("no game starts", showsMenu());

        press(new int[] {UP});
        newGame(0, 0);
        placeAround(0, 0);
        waitForPlayer();
        // Keeps the counts, the owner of square (0, 0) and two score-area pixels so that the
        // loaded game can be compared with them.
        int player = shownPlayer, opponent = shownOpponent, owner = builtBy(0, 0, 0) ? 0 : 1;
        int[] scores = {screen[19 * 240 + 49], screen[19 * 240 + 186]};
        // These presses save the game and then begin a fresh one, whose zero counts are checked
        // next.
        press(new int[] {BACK, BACK, SELECT, DOWN, SELECT, SELECT});
        look();
        assertEquals("a new game", 0, shownPlayer + shownOpponent);
        // These presses leave the fresh game and load the saved one.
        press(new int[] {BACK, DOWN, DOWN, SELECT});
        waitForPlayer();
        assertEquals(player, shownPlayer);
        assertEquals(opponent, shownOpponent);
        assertTrue(builtBy(owner, 0, 0));
        assertEquals(scores[0], screen[19 * 240 + 49]);
        assertEquals(scores[1], screen[19 * 240 + 186]);
    }

    @Test
    public void soundItemTurnsSoundOffAndOnInTheRecordStore() throws Exception {
        skipIntro();
        // The first byte of the sound store starts at 1, and each SELECT on the third menu item
        // flips it and writes it at once.
        assertEquals(1, record("SquareMania_Sound")[0]);
        press(new int[] {DOWN, DOWN, SELECT});
        assertEquals(0, record("SquareMania_Sound")[0]);
        press(SELECT);
        assertEquals(1, record("SquareMania_Sound")[0]);
    }

    @Test
    public void exitItemDestroysTheMidlet() throws Exception {
        skipIntro();
        press(UP);
        waitForLit(7, MAIN_MENU_TOP);
        // Exit stops the display, so SELECT goes on its own thread; the loop then waits until the
        // MIDlet's context is gone.
        pressAside(SELECT);
        for (long end = System.currentTimeMillis() + 5000; MIDletBridge.getMIDletContext(midlet) != null; Thread.sleep(20))
            assertTrue("destroyed", System.currentTimeMillis() < end);
        assertTrue(game.finished);
    }

    /* The rules, called on the running GameScreen of a 3x3 board while the menu shows. */
    Object call(String name, Object[] args) throws Exception {
        // The first declared method with that name is taken, whatever its parameters; an unknown
        // name runs off the array and throws ArrayIndexOutOfBoundsException.
        Method[] methods = GameScreen.class.getDeclaredMethods();
        for (int i = 0; ; i++)
            if (methods[i].getName().equals(name)) {
                // Needed to invoke private methods.
                methods[i].setAccessible(true);
                return methods[i].invoke(game, args);
            }
    }

    Field field(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /* A new 3x3 board on which all segments but the given ones are taken (or, with free false, only those). */
    boolean[] board(int[] segments, boolean free) throws Exception {
        // Starts a new 3x3 board before the occupied flags are overwritten; a 3x3 board has 24 of
        // them.
        call("setBoardSize", new Object[] {new Byte((byte) 3)});
        boolean[] occupied = (boolean[]) field("occupied").get(game);
        for (int i = 0; i < occupied.length; i++)
            occupied[i] = free;
        for (int i = 0; i < segments.length; i++)
            occupied[segments[i]] = !free;
        return occupied;
    }

    /**
     * Each dot row r numbers 3 segments across from r * 7 and then 4 down from r * 7 + 3. Square
     * (1, 1) has sides 8, 15, 11 and 12.
     */
    static boolean side(int segment, int c, int r) {
        return segment == r * 7 + c || segment == (r + 1) * 7 + c || segment == r * 7 + 3 + c
                || segment == r * 7 + 4 + c;
    }

    @Test
    public void theLastSideOfASquareBuildsItAtTheCornersEdgesAndCentre() throws Exception {
        // Every pair leaves last and other free and all else taken; other equal to last leaves one
        // free segment. Square (c, r) sets bit c * 3 + r when last is its only free side.
        for (int last = 0; last < 24; last++)
            for (int other = 0; other < 24; other++) {
                board(new int[] {last, other}, true);
                int expected = 0;
                for (int c = 0; c < 3; c++)
                    for (int r = 0; r < 3; r++)
                        if (side(last, c, r) && (other == last || !side(other, c, r)))
                            expected |= 1 << (c * 3 + r);
                Object[] args = {new Integer(last), Boolean.TRUE};
                // The first call's result must say whether any square is expected; the board is
                // read after the second call, made with false.
                assertEquals(expected != 0, call("tryBuild", args));
                args[1] = Boolean.FALSE;
                call("tryBuild", args);
                // Indexed [c][r]; a nonzero entry marks a built square.
                byte[][] built = (byte[][]) field("board").get(game);
                int found = 0;
                for (int c = 0; c < built.length; c++)
                    for (int r = 0; r < built.length; r++)
                        if (built[c][r] != 0)
                            found |= 1 << (c * 3 + r);
                assertEquals("segment " + last + " with " + other + " free", expected, found);
            }
    }

    @Test
    public void levelTwoCallsAMoveSafeUnlessItGivesASquareItsThirdSide() throws Exception {
        board(new int[0], false);
        // Every segment is free and gameMode is unchanged, so isSafeMove must return false.
        assertFalse("level 1 never looks", ((Boolean) call("isSafeMove", new Object[] {new Integer(10)})).booleanValue());
        field("gameMode").setByte(game, (byte) 1);
        // Every move against every pair of other taken segments. A move is unsafe only when move,
        // a and b are all sides of one square, leaving it one side short.
        for (int move = 0; move < 24; move++)
            for (int a = 0; a < 24; a++)
                for (int b = a + 1; b < 24; b++)
                    if (a != move && b != move) {
                        board(new int[] {a, b}, false);
                        boolean third = false;
                        for (int square = 0; square < 9; square++)
                            third |= side(move, square / 3, square % 3) && side(a, square / 3, square % 3)
                                    && side(b, square / 3, square % 3);
                        assertEquals("move " + move + " beside " + a + " and " + b, !third,
                                call("isSafeMove", new Object[] {new Integer(move)}));
                    }
    }

    @Test
    public void levelThreeHandsOverTheShortestChain() throws Exception {
        // the top row is a chain of three squares; the bottom right square stands alone
        boolean[] occupied = board(new int[] {3, 4, 5, 6, 20, 23}, true);
        // pickMove must leave occupied exactly as it found it.
        boolean[] before = (boolean[]) occupied.clone();
        field("gameMode").setByte(game, (byte) 2);
        // Square (2, 2) has sides 16, 23, 19 and 20, so only 20 and 23 are free; taking 20 hands
        // over that one square rather than the row of three.
        assertEquals(new Integer(20), call("pickMove", new Object[0]));
        assertTrue("the board is left as it was", java.util.Arrays.equals(before, occupied));
    }
}
