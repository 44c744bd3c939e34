/*
 * Runs a squares game on a Nokia FullCanvas: the key-driven side and a computer side take turns
 * claiming edge segments, and each unit square a side closes scores for it. The screen also has
 * menus, a settings screen, dialogs and record-store persistence. keyPressed sends keys to
 * handleKey for menus or handleGameKey for the board, and both change shared fields. A background
 * thread in run animates the menus and plays the computer's turn by walking the cursor to a chosen
 * segment, while paint redraws everything from those fields with clipped sprite sheets.
 * setBoardSize must run before any board access, because it allocates the per-segment arrays and
 * sets the index arithmetic used by tryBuild and the neighbor tests.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The instance is its own Runnable, so the thread started in the constructor runs run on it; after
 * a finished game is dismissed, handleGameKey starts a fresh thread because the earlier run has
 * returned.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * The cursor sits on grid point (cursorCol, cursorRow) and points along cursorDir: 0 right, 1
     * down, 2 left, 3 up. targetCol, targetRow and targetDir are where run walks the cursor for
     * the computer's move, and remainingMoves starts at the cell count and drops as squares are
     * built.
     */
    public int cursorCol = 1, cursorRow = 0, cursorDir = 0, cursorIndex = 8,
            selectedIndex, targetCol, targetRow, targetDir, playerCount, opponentCount,
            remainingMoves;
    /**
     * tryPlaceNext fills this during pickMove with the segments it occupies for a trial, so
     * pickMove can free them again; -1 marks an empty slot.
     */
    private int[] moveStack;
    /**
     * stackTop has two uses: pickMove and tryPlaceNext treat it as the next free moveStack slot,
     * while run treats it as a segment taken for a trial in mode 2, with -1 meaning none.
     * bestCount holds the shortest chain pickMove has found, and buildCount counts the computer's
     * builds in its current turn.
     */
    private int stackTop, bestCount, buildCount;
    /**
     * Filled from /0.png to /27.png in the constructor; every draw method picks its sprite sheet
     * by a fixed index into this array.
     */
    public Image[] images = new Image[28];
    public SoundManager sound;
    public RecordStore store;
    private static Random random = new Random();
    /**
     * playerOneTurn true means the key-driven side moves. inputEnabled blocks keys during the
     * computer's turn and timed dialogs. occupied and placedByPlayer hold one entry per segment,
     * sized by setBoardSize.
     */
    private boolean playerOneTurn = true, showDialog, playerOneWon, justSaved,
            fullScreen = true, inputEnabled = true, moving, inMenu, inSubMenu,
            soundOn = true, occupied[], showHelp, showAbout, showScores,
            placedByPlayer[];
    /**
     * Stops the run loop once all cells are scored or on exit; handleGameKey and loadGame read it
     * too.
     */
    public boolean finished;
    private static Timer timer;
    /**
     * Geometry set by setBoardSize: boardSize squares per side, gridSize points per side,
     * rowLength segments per row (boardSize horizontal, then gridSize vertical), cellCount
     * squares. maxIndexInRow is the last horizontal offset in a row, so larger offsets are
     * verticals.
     */
    private static byte boardSize, gridSize, maxIndexInRow, rowLength, cellCount,
            timerTicks, styleIndex;
    /**
     * Owner of each square, indexed board[col][row]: 0 free, 1 player one, 2 the other side.
     */
    private byte[][] board;
    /**
     * dialogType selects what drawDialog shows: 0 save prompt, 1 occupied-segment alert, 2 result,
     * 3 load failure. gameMode is copied from settings[1] and ranges 0 to 2.
     */
    private byte dialogTicks, animTicks, eventTicks, dialogType,
            gameMode = 0, animFrame;
    public SquareMania game;
    /**
     * introStage counts the two splash screens, and 2 means the menu. menuMode 0 is the main menu
     * and 1 the pause menu, which adds item 0. settings[0] steps through 0, 2, 4, 6 and the board
     * size is that value plus 3. searchDepth is the best chain length pickMove had before its last
     * improvement.
     */
    private byte introStage, menuMode, menuSelection = 1, settingsCursor,
            settings[] = new byte[2], searchDepth;
    private long introElapsed;
    private byte[] recordData;
    /**
     * Sprite variant for each side's piece in drawPiece, with entry 0 for the left piece. The
     * moving side gets 0, and the timer switches the idle side between 1 and 2.
     */
    private static byte[] playerTypes = {0, 1};
    /**
     * For each settings row: the source x of its label in images[11] and the label width, which is
     * also where the settingsProgress wipe stops.
     */
    private static final short barRanges[][] = {{0, 146}, {146, 104}};
    private static short gridX, gridY, pointCount, boardX, boardY, screenWidth, screenHeight,
            offsetX, offsetY;
    /**
     * Start x of each label in images[8]; entry i+1 minus entry i is the width of label i, e.g.
     * item 1 spans 147 - 67 = 80 pixels. Entries 8 and 9 frame the sound on and off labels.
     */
    private static final short[] menuOffsets = {0, 67, 147, 230, 276, 307, 354,
            405, 431, 450, 473};
    /**
     * Loaded into SoundManager at startup; playSound and stopSound refer to these sounds by name
     * without the extension.
     */
    private static final String[] soundFiles = {"alert.wav", "ping.wav",
            "build.wav"};
    /**
     * menuProgress is the revealed width of each menu label's highlight, settingsProgress the same
     * for the two settings rows, and scores[0] belongs to player one.
     */
    private int[] menuProgress = new int[menuOffsets.length - 1], scores = new int[2],
            settingsProgress = new int[2];
    /**
     * The draw code uses absolute coordinates laid out for a 240 by 320 screen and 20 pixel cells.
     */
    public int cellWidth = 20, cellHeight = 20,
            designWidth = 240, designHeight = 320;
    private int menuY;
    /**
     * One row per styleIndex, giving the source x, source y, width and height of the overlay
     * drawPiece cuts from images[3] for type 0.
     */
    private static final byte[][] styleOffsets = {{62, 10, 6, 11}, {69, 9, 6, 13}};

    public GameScreen(SquareMania mainMidlet) {
        inMenu = true;
        this.game = mainMidlet;

        // The sound preference is read before SoundManager is built below, so soundOn already
        // holds the stored value when it is passed in.
        try {
            openSoundStore();
        } catch (Exception e) {
            System.out.println("store exce...." + e);
        }
        // One exception ends the loop, so an image that fails to load leaves it and every later
        // image null, and the sounds are then not loaded.
        try {
            for (int imgIndex = 0; imgIndex < images.length; imgIndex++)
                images[imgIndex] = Image.createImage("/"+imgIndex+".png");
            sound = new SoundManager(soundOn);
            for (int sndIndex = 0; sndIndex < soundFiles.length; sndIndex++)
            sound.loadSound(soundFiles[sndIndex]);
        } catch (Exception e) {
            System.out.println("img exce...." + e);
        }

        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        // On a larger screen the 240 by 320 layout is centred, e.g. a 352 by 416 screen gives
        // offsetX 56 and offsetY 48; drawMenu applies these offsets with translate.
        if (screenWidth > designWidth || screenHeight > designHeight) {
            fullScreen = false;
            offsetX = (short) ((screenWidth - designWidth) >> 1);
            offsetY = (short) ((screenHeight - designHeight) >> 1);
        }
        // 80 is the full width of item 1 (147 - 67), so the first menu opens with that item
        // already highlighted.
        menuProgress[1] = 80;
        new Thread(this).start();
    }

    public final void keyPressed(int keyCode) {
        if (inputEnabled) {
            if (inMenu)
                handleKey(keyCode);
            else
                handleGameKey(keyCode);
        }
    }

    private final void handleKey(int keyCode) {
        // During the splash screens any key skips to the next one and restarts its two-second
        // timer in run.
        if (introStage < 2) {
            introStage++;
            introElapsed = 0;
        } else {
            switch (keyCode) {
                case -2:
                case Canvas.KEY_NUM8:
                // The settings screen has two rows, so up and down both toggle settingsCursor
                // between 0 and 1, and the old row's bar restarts its wipe.
                if (inSubMenu) {
                    settingsProgress[settingsCursor] = 0;
                    settingsCursor = (byte) (1 - settingsCursor);
                } else {
                    // The label being left loses its highlight so it wipes in again later; leaving
                    // item 3 also clears the sound on and off labels, entries 8 and 9.
                    menuProgress[menuSelection] = 0;
                    if (menuSelection == 3) menuProgress[9] = menuProgress[8] = 0;
                    // Moving down past item 7 wraps to item 1 in the main menu or to item 0 in the
                    // pause menu, since 1 - menuMode gives those values.
                    menuSelection = (byte) (menuSelection < 7 ? menuSelection + 1 : 1 - menuMode);
                }
                break;
                case -1:
                case Canvas.KEY_NUM2:
                if (inSubMenu) {
                    settingsProgress[settingsCursor] = 0;
                    settingsCursor = (byte) (1 - settingsCursor);
                } else {
                    menuProgress[menuSelection] = 0;
                    if (menuSelection == 3) menuProgress[9] = menuProgress[8] = 0;
                    // Moving up wraps from the first item (1 in the main menu, 0 in the pause
                    // menu) to item 7.
                    menuSelection = (byte) (menuSelection > (menuMode == 0 ? 1 : 0) ? menuSelection - 1 : 7);
                }
                break;
                // Right soft key: it closes an open overlay, leaves the settings screen, or offers
                // the save prompt in the pause menu when no save has succeeded; otherwise it
                // exits.
                case -7:
                if (showAbout)
                    showAbout = false;
                else if (showHelp)
                    showHelp = false;
                else if (showScores)
                    showScores = false;
                else if (inSubMenu) {
                    inMenu = true;
                    inSubMenu = false;
                } else if(!showDialog && menuMode == 1 && !justSaved) {
                    System.out.println("alerting....");
                    showDialog = true;
                    dialogType = 0;

                }else exitGame();
                break;
                case Canvas.KEY_NUM6:
                case -4:
                if (inSubMenu) {
                    // The size row moves by 2 and the mode row by 1. The size test "< 5" lets 4
                    // grow to 6, so size stays within 0 to 6 and mode within 0 to 2.
                    if(settingsCursor == 0)
                        settings[settingsCursor]
                                = (byte) (settings[settingsCursor] < (settingsCursor == 0 ? 5 : 2) ?
                                    settings[settingsCursor] + 2 : settings[settingsCursor]);
                    else
                        settings[settingsCursor]
                                = (byte) (settings[settingsCursor] < (settingsCursor == 0 ? 5 : 2) ?
                                    settings[settingsCursor] + 1 : settings[settingsCursor]);

                }
                break;
                case Canvas.KEY_NUM4:
                case -3:
                if (inSubMenu) {
                    // Decreasing stops at 0; the size row steps 6, 4, 2, 0.
                    if(settingsCursor == 0)
                        settings[settingsCursor] = (byte) (settings[settingsCursor]
                                > 0 ? settings[settingsCursor] - 2 : settings[settingsCursor]);
                    else
                        settings[settingsCursor] = (byte) (settings[settingsCursor]
                                > 0 ? settings[settingsCursor] - 1 : settings[settingsCursor]);
                }
                break;
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                // Select while the save prompt is up saves the game. The prompt closes whatever
                // the result, and justSaved records success so the next exit request exits at
                // once.
                if (showDialog) {
                    System.out.println("saving game....");
                    justSaved = saveGame();
                    System.out.println("game saved....");
                    showDialog = false;
                } else
                if (!inSubMenu) {
                    switch (menuSelection) {
                        // Item 0 (resume) can only be selected in the pause menu, because the main
                        // menu's selection never goes below 1.
                        case 0:
                        inMenu = false;
                        justSaved = false;
                        break;
                        case 1:
                        // The size row starts with 140 of its 146 pixels revealed, so it looks
                        // selected at once, and the mode row starts empty.
                        settingsProgress[0] = 140;
                        settingsProgress[1] = 0;
                        settingsCursor = 0;
                        inSubMenu = true;
                        justSaved = false;
                        break;
                        case 2:
                        cursorDir = cursorRow = cursorCol = 0;
                        loadGame();
                        break;
                        case 3:
                        // The toggle is stored straight away in the sound record store;
                        // saveSettingsQuietly ignores any storage failure.
                        SoundManager.setEnabled(soundOn = !soundOn);
                        saveSettingsQuietly();
                        break;
                        case 4:
                        showHelp = true;
                        break;
                        case 5:
                        showAbout = true;
                        break;
                        case 6:
                        showScores = true;
                        break;
                        case 7:
                        if (!showDialog && menuMode == 1 && !justSaved) {
                            System.out.println("alerting....");
                            showDialog = true;
                            dialogType = 0;
                        } else
                            exitGame();
                        break;
                    }
                } else {
                    // Select on the settings screen starts a new game. Sizes 3, 5, 7 or 9 come
                    // from settings[0] plus 3.
                    cursorCol = cursorDir = cursorRow = 0;
                    setBoardSize((byte) (settings[0] + 3));
                    // The old timer is cancelled so only one timer drives the shared animation
                    // counters.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                        System.gc();
                    }
                    timer = new Timer();
                    // Runs every 10 ms: styleIndex flips every 11 ticks and animFrame cycles 0 to
                    // 3 every 21 ticks.
                    timer.scheduleAtFixedRate(new TimerTask() {
                        public final void run() {
                            if (++timerTicks > 10) {
                                timerTicks = 0;
                                styleIndex = (byte) (1 - styleIndex);
                            }
                            if (++animTicks > 20) {
                                animTicks = 0;
                                animFrame = (byte) ((animFrame + 1) % 4);
                            }
                            // The index playerOneTurn?1:0 names the side not moving. Its piece
                            // changes from variant 1 to 2 once eventTicks passes 60, and back to 1
                            // with the count restarted once it passes 115; drawGame also blinks
                            // the turn marker on eventTicks < 60.
                            if (++eventTicks > 115)
                                if(playerTypes[playerOneTurn?1:0] == 2) {
                                    playerTypes[playerOneTurn?1:0] = 1;
                                    eventTicks = 0;
                                }
                            if (eventTicks > 60)
                                if(playerTypes[playerOneTurn?1:0] == 1)
                                    playerTypes[playerOneTurn?1:0] = 2;
                        }
                    }, 0, 10);
                    gameMode = settings[1];
                    inSubMenu = false;
                    playerTypes[0] = 0;
                    playerTypes[1] = 1;
                    inputEnabled = true;
                    playerOneTurn = true;
                    playerOneWon = false;
                    scores[1] = scores[0] = 0;
                    inMenu = false;
                }
                break;
            }
        }

        // Painting is forced before returning so the menu change shows even while run is sleeping.
        repaint();
        serviceRepaints();
        System.gc();
    }

    private final void exitGame() {
        // Setting finished lets run leave its loop before the midlet is destroyed.
        finished = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
            System.gc();
        }
        game.destroyApp(false);
        System.out.println("exit");
    }

    private final void resetGame() {
        finished = false;
        playerTypes[0] = 0;
        playerTypes[1] = 1;
        inputEnabled = true;
        playerOneTurn = true;
        playerOneWon = false;
        // The board arrays are dropped, so setBoardSize or loadGame must run before the board is
        // drawn again.
        placedByPlayer = null;
        occupied = null;
        board = null;
        moveStack = null;
        scores[1] = scores[0] = 0;
        System.gc();
    }

    private final void handleGameKey(int keyCode) {
        // Right soft key: during play it opens the pause menu with Resume fully highlighted (67 is
        // item 0's width). After the game it goes back to the main menu and resets the game.
        if (keyCode == -7) {
            if (!finished) {
                menuProgress[1] = menuProgress[2] = 0;
                menuMode = 1;
                menuSelection = 0;
                menuProgress[0] = 67;
            } else {
                showDialog = false;
                menuProgress[0] = 0;
                menuProgress[1] = 80;
                menuMode = 0;
                menuSelection = 1;
                menuProgress[2] = 0;
                resetGame();
                new Thread(this).start();
            }
            inMenu = true;
        } else {
            if (inputEnabled && !finished) {
                switch (keyCode) {
                    case Canvas.KEY_NUM8:
                    case -2:
                    // The limits keep the pointed-to segment on the board. With boardSize 3, a
                    // cursor pointing down stops at row 2 and one pointing right stops at column
                    // 2, while other directions may reach the edge at 3.
                    if (cursorRow < (cursorDir != 1 ? boardSize : maxIndexInRow)) {
                        cursorRow++;
                        SoundManager.playSound("ping", 1);
                    }
                    break;
                    case Canvas.KEY_NUM2:
                    case -1:
                    // A cursor pointing up must stay below row 0, just as one pointing left must
                    // stay right of column 0.
                    if (cursorRow > (cursorDir == 3 ? 1 : 0)) {
                        cursorRow--;
                        SoundManager.playSound("ping", 1);
                    }
                    break;
                    case Canvas.KEY_NUM6:
                    case -4:
                    if (cursorCol < (cursorDir != 0 ? boardSize : maxIndexInRow)) {
                        cursorCol++;
                        SoundManager.playSound("ping", 1);
                    }
                    break;
                    case Canvas.KEY_NUM4:
                    case -3:
                    if (cursorCol > (cursorDir == 2 ? 1 : 0)) {
                        cursorCol--;
                        SoundManager.playSound("ping", 1);
                    }
                    break;
                    case Canvas.KEY_POUND:
                    // '#' turns the direction onward. On edges and corners the nested choices skip
                    // directions that would leave the board, e.g. on row 0 at column 0, 1 -
                    // cursorDir switches between right (0) and down (1).
                    if (cursorRow == boardSize)
                        cursorDir = cursorCol != 0 ? cursorCol != boardSize ? cursorDir == 0 ?
                                2 : (cursorDir + 1) % 4 : cursorDir == 3 ? 2 : 3
                                : cursorDir == 3 ? 0 : 3;
                    else if (cursorRow == 0)
                        cursorDir = cursorCol != 0 ? cursorCol != boardSize ? cursorDir == 2 ?
                                0 : (cursorDir + 1) % 4 : cursorDir == 2 ? 1 : 2
                                : 1 - cursorDir;
                    else
                        cursorDir = cursorCol != 0 ? cursorCol == boardSize ? cursorDir == 3 ?
                                1 : cursorDir + 1 : (cursorDir + 1) % 4 :
                                cursorDir == 1 ? 3 : (cursorDir + 1) % 4;
                    break;
                    case Canvas.KEY_STAR:
                    // '*' turns the direction back, with the same edge handling; at the top-left
                    // corner it also switches between right and down.
                    if (cursorRow == 0)
                        cursorDir = cursorCol != 0 ? cursorCol != boardSize ?
                                cursorDir == 0 ? 2 : cursorDir < 1 ? 3 : cursorDir - 1
                                : cursorDir == 1 ? 2 : 1
                                : 1 - cursorDir;
                    else if (cursorRow == boardSize)
                        cursorDir = cursorCol != 0 ? cursorCol != boardSize ? cursorDir == 2 ?
                                0 : cursorDir < 1 ? 3 : cursorDir - 1 : cursorDir != 2 ? 2 : 3
                                : cursorDir == 3 ? 0 : 3;
                    else
                        cursorDir = cursorCol != 0 ? cursorCol != boardSize ?
                                cursorDir < 1 ? 3 : cursorDir - 1
                                : cursorDir == 1 ? 3 : cursorDir - 1
                                : cursorDir == 3 ? 1 : cursorDir < 1 ? 3 : cursorDir - 1;
                    break;
                    case Canvas.KEY_NUM5:
                    case -5:
                    // Turns the grid point and direction into a segment index. With boardSize 3
                    // (rowLength 7, gridSize 4), point (1,2) pointing up gives 2*7 + 1 - 4 = 11,
                    // the vertical at column 1 in row 1.
                    cursorIndex = cursorRow * rowLength + cursorCol;
                    cursorIndex += cursorDir == 1 ? boardSize : cursorDir == 2 ? -1 :
                            cursorDir == 3 ? -gridSize : 0;
                    // Its return value is ignored here; it runs on the board before the player's
                    // segment is added and updates searchDepth, bestCount and stackTop.
                    pickMove();
                    if (!occupied[cursorIndex]) {
                        SoundManager.stopSound("ping");
                        occupied[cursorIndex] = true;
                        placedByPlayer[cursorIndex] = true;
                        // completing a square keeps the turn
                        if (tryBuild(cursorIndex, true)) {
                            // The first call only tests; this call writes the square or squares
                            // into board and scores. playerOneTurn stays true, so the player moves
                            // again.
                            tryBuild(cursorIndex, false);
                            remainingMoves--;
                            break;
                        }
                        // The turn passes to run's computer branch. stackTop -1 means no trial
                        // segment and buildCount restarts for the computer's turn.
                        playerOneTurn = false;
                        playerTypes[0] = 1;
                        playerTypes[1] = 0;
                        stackTop = -1;
                        buildCount = 0;
                        inputEnabled = false;
                        SoundManager.playSound("ping", 1);
                    } else {
                        // Picking a taken segment shows alert type 1 and blocks keys; drawDialog
                        // turns input back on after 21 paints.
                        showDialog = true;
                        dialogType = 1;
                        inputEnabled = false;
                        SoundManager.playSound("alert", 1);
                    }
                }
            }
        }

        repaint();
        serviceRepaints();
    }

    private final boolean hasLeftNeighbor(int index) {
        // For a vertical segment, checks the vertical just left of it, the left side of the square
        // on its left. The modulo test requires index - 1 to still be a vertical, so the first
        // vertical of a row gets false.
        if((index - 1) % rowLength > maxIndexInRow && occupied[index - 1])
            return true;
        return false;
    }

    private final boolean hasLowerLeftNeighbor(int index) {
        // For a vertical segment, checks index + boardSize, the horizontal under the square on its
        // left; e.g. boardSize 3: vertical 4 checks 7.
        if((index + boardSize) % rowLength < boardSize && occupied[index + boardSize])
            return true;
        return false;
    }

    private final boolean hasUpperNeighbor(int index) {
        // index - gridSize is the top of the left square for a vertical (4 → 0 with boardSize 3),
        // and the left side of the square above for a horizontal (7 → 3).
        if(index - gridSize >= 0 && occupied[index - gridSize])
            return true;
        return false;
    }

    private final boolean hasRightNeighbor(int index) {
        // For a vertical, checks the next vertical, the right side of the square on its right;
        // after the last vertical, index + 1 wraps to a horizontal and the test fails.
        if((index + 1) % rowLength > maxIndexInRow && occupied[index + 1])
            return true;
        return false;
    }

    private final boolean hasLowerNeighbor(int index) {
        // For a vertical, checks the horizontal under the square on its right, e.g. 4 → 8 with
        // boardSize 3.
        if((index + gridSize) % rowLength < boardSize && occupied[index + gridSize])
            return true;
        return false;
    }

    private final boolean hasUpperLeftNeighbor(int index) {
        // For a vertical, index - boardSize is the top of the square on its right (4 → 1 with
        // boardSize 3).
        if(index - boardSize >= 0 && occupied[index - boardSize])
            return true;
        return false;
    }

    private final boolean hasTopNeighbor(int index) {
        // For a horizontal, the horizontal one row up, the top of the square above (7 → 0 with
        // boardSize 3); the first row has no square above.
        if(index - rowLength >= 0 && occupied[index - rowLength])
            return true;
        return false;
    }

    private final boolean hasUpperRightNeighbor(int index) {
        // For a horizontal, index - boardSize is the right side of the square above (7 → 4 with
        // boardSize 3); the offset test requires it to be a vertical.
        if((index - boardSize) % rowLength > maxIndexInRow && index - boardSize >= 0
                && occupied[index - boardSize])
            return true;
        return false;
    }

    private final boolean hasBottomNeighbor(int index) {
        // For a horizontal, the horizontal one row down, the bottom of the square below; the last
        // row has none.
        if(index + rowLength < pointCount && occupied[index + rowLength])
            return true;
        return false;
    }

    private final boolean hasLowerRightNeighbor(int index) {
        // For a horizontal, index + gridSize is the right side of the square below (7 → 11 with
        // boardSize 3).
        if((index + gridSize) % rowLength > maxIndexInRow && index + gridSize < pointCount
                && occupied[index + gridSize])
            return true;
        return false;
    }

    private final boolean hasBottomLeftNeighbor(int index) {
        // For a horizontal, index + boardSize is the left side of the square below (7 → 10 with
        // boardSize 3), checked only against the array bounds.
        if(index + boardSize >= 0 && index + boardSize < pointCount &&
                occupied[index + boardSize])
            return true;
        return false;
    }

    // With check set, only reports whether the segment closes a square; otherwise builds it.
    private final boolean tryBuild(int index, boolean check) {
        // Vertical segment: it can close the square to its left and the square to its right, so
        // both may be built in one call.
        if (index % rowLength > maxIndexInRow) {
            if (hasLeftNeighbor(index) && hasLowerLeftNeighbor(index) && hasUpperNeighbor(index)) {
                if (check) return true;
                // The left square's column is the offset of index - 1 within the verticals; e.g.
                // boardSize 3, vertical 4: (3 % 7) % 3 = 0 and row 0, so board[0][0].
                board[(index - 1) % rowLength % boardSize][(index - 1) / rowLength]
                        = (byte) (playerOneTurn ? 1 : 2);
                scores[playerOneTurn ? 0 : 1]++;
                SoundManager.playSound("build", 1);
            }
            // Square on the right: board column comes from the segment's own vertical offset, e.g.
            // vertical 4 → 4 % 3 = 1.
            if (hasRightNeighbor(index) && hasLowerNeighbor(index) && hasUpperLeftNeighbor(index)) {
                if (check) return true;
                board[index % rowLength % boardSize][index / rowLength]
                        = (byte) (playerOneTurn ? 1 : 2);
                scores[playerOneTurn ? 0 : 1]++;
                SoundManager.playSound("build", 1);
            }
        } else {
            // Horizontal segment: the square above is named by the horizontal one row up, so
            // column and row come from index - rowLength.
            if (hasTopNeighbor(index) && hasUpperRightNeighbor(index) && hasUpperNeighbor(index)) {
                if (check) return true;
                board[(index - rowLength) % rowLength][(index - rowLength) / rowLength]
                        = (byte) (playerOneTurn ? 1 : 2);
                scores[playerOneTurn ? 0 : 1]++;
                SoundManager.playSound("build", 1);
            }
            // Square below: the segment is that square's top, so its own column and row name the
            // cell.
            if (hasBottomNeighbor(index) && hasLowerRightNeighbor(index) && hasBottomLeftNeighbor(index)) {
                if (check) return true;
                board[index % rowLength][index / rowLength]
                        = (byte) (playerOneTurn ? 1 : 2);
                scores[playerOneTurn ? 0 : 1]++;
                SoundManager.playSound("build", 1);
            }
        }
        // In check mode, true comes back as soon as one square would close; in build mode the
        // result is always false.
        return false;
    }

    private static final int randomInRange(int min, int max) {
        // Shifting left then unsigned right clears the sign bit, so the remainder is non-negative
        // and the result lies in [min, max); max must exceed min.
        return min + ((random.nextInt() << 1) >>> 1) % (max - min);
    }

    public final void run() {
        long systemTime = 0;
        // index keeps its value between loop passes. After the completing-move scan it is 501 (the
        // 500 marker plus the loop increment), after a random pick a segment index, and the moving
        // branch reads it to decide who moves next.
        int index = 0;
        while (!finished) {
            // While a menu is showing, the thread only advances animations and repaints about once
            // a millisecond.
            while (inMenu) {
                systemTime = System.currentTimeMillis();
                if (introStage < 2) {
                    // Each splash screen shows for at least two seconds, timed by the real time
                    // spent in the one-millisecond sleep.
                    if(introElapsed > 2000) {
                        introStage++;
                        introElapsed = 0;
                    }
                    sleep(1);
                    introElapsed += System.currentTimeMillis() - systemTime;
                } else {
                    if (!inSubMenu) {
                        // The highlight grows 3 pixels a pass and the last step is clamped to the
                        // width. Item 0 (67 pixels) takes 22 steps to 66, then 1.
                        if (menuProgress[menuSelection] < menuOffsets[menuSelection + 1]
                                - menuOffsets[menuSelection])
                            menuProgress[menuSelection] += (menuOffsets[menuSelection + 1]
                                    - menuOffsets[menuSelection] - menuProgress[menuSelection] > 2 ? 3
                                    : menuOffsets[menuSelection + 1] - menuOffsets[menuSelection]
                                    - menuProgress[menuSelection]);
                        else
                            if(menuSelection == 3) {
                                int soundIndex = soundOn?8:9;
                                if(menuProgress[soundIndex] < menuOffsets[soundIndex + 1] - menuOffsets[soundIndex])
                                    menuProgress[soundIndex] += (menuOffsets[soundIndex + 1]
                                            - menuOffsets[soundIndex] - menuProgress[soundIndex] > 2 ? 3
                                            : menuOffsets[soundIndex + 1] - menuOffsets[soundIndex]
                                            - menuProgress[soundIndex]);
                            }
                    } else
                        if (settingsProgress[settingsCursor] < barRanges[settingsCursor][1])
                            settingsProgress[settingsCursor] += (barRanges[settingsCursor][1]
                                    - settingsProgress[settingsCursor] > 2 ? 3 :
                                    barRanges[settingsCursor][1] - settingsProgress[settingsCursor]);
                    sleep(1);
                }
                repaint();
                serviceRepaints();
            }
            // The game ends when the two scores cover every square; a draw leaves playerOneWon
            // false.
            if(scores[0] + scores[1] == cellCount) {
                finished = true;
                if(scores[0] > scores[1])
                    playerOneWon = true;
                inputEnabled = false;
            }else
            if (!playerOneTurn) {
                if (!moving) {
                    repaint();
                    // Looks for a free segment that closes a square. With gameMode 0 only the last
                    // selectedIndex counts.
                    for (index = 0; index < pointCount; index++)
                        if (!occupied[index]) {
                            if((gameMode>0||selectedIndex==index)&&tryBuild(index, true)) {
                                // In mode 2, when searchDepth - buildCount is 2 and searchDepth
                                // exceeds 4, the completing segment is taken as a trial (kept in
                                // stackTop) and the scan restarts from 0, since the loop
                                // increments -1.
                                if (searchDepth > 4 && searchDepth - buildCount == 2 && gameMode == 2) {
                                    occupied[index] = true;
                                    stackTop = index;
                                    buildCount++;
                                    index = -1;
                                } else {
                                    // With a trial segment pending, it is released if it sits next
                                    // to the new one (offsets 1, rowLength, boardSize or gridSize
                                    // by kind) or remainingMoves equals searchDepth. Otherwise the
                                    // trial segment becomes the move, the new one is released and
                                    // buildCount is taken back.
                                    if (stackTop != -1 && gameMode == 2) {
                                        if (index%rowLength>maxIndexInRow&&stackTop%rowLength>maxIndexInRow
                                            && Math.abs(index - stackTop) == 1 || index%rowLength<=maxIndexInRow
                                                &&stackTop%rowLength<=maxIndexInRow
                                                && Math.abs(index - stackTop) == rowLength ||
                                            Math.abs(index - stackTop) == boardSize ||
                                            Math.abs(index - stackTop) == gridSize ||
                                                remainingMoves == searchDepth)
                                            occupied[stackTop] = false;
                                        else {
                                            buildCount--;
                                            occupied[index] = false;
                                            index = stackTop;
                                            occupied[index] = true;
                                            stackTop = -1;
                                        }
                                    }
                                    selectedIndex = index;
                                    // Converts the index to a cursor target. A vertical maps to
                                    // its column, except offset 2*boardSize, the last vertical;
                                    // e.g. boardSize 3: offset 6 → column 3 and offset 4 → 1.
                                    if (index % rowLength < boardSize) {
                                        targetDir = 0;
                                        targetCol = index % rowLength;
                                        targetRow = index / rowLength;
                                    } else {
                                        targetDir = 1;
                                        targetCol = index % rowLength % (boardSize << 1) == 0 ?
                                                boardSize : index % rowLength % boardSize;
                                        targetRow = index / rowLength;
                                    }
                                    cursorDir = targetDir;
                                    // 500 is a marker larger than any segment count (at most 180
                                    // for size 9). The loop increment makes it 501, ending the
                                    // scan and flagging a completing move.
                                    index = 500;
                                    moving = true;
                                }
                            }
                        }

                    int attempts = 0;
                    // No completing move was found, so index equals pointCount and a random pick
                    // follows.
                    if(index < 500) {
                        index = randomInRange(0, pointCount);
                        // The first 51 attempts retry random segments that are taken or fail
                        // isSafeMove. After that, a free random hit is replaced by pickMove's
                        // choice, and the loop ends if that choice is free; at most about 300
                        // attempts run.
                        while ((occupied[index] || !isSafeMove(index)) && attempts <= 300 &&
                                (attempts++ <= 50 || occupied[index] || occupied[index = pickMove()])) {
                            index = randomInRange(0, pointCount);
                            repaint();
                            if (finished)
                                return;
                            sleep(1);
                        }
                        selectedIndex = index;
                        if (index%rowLength<boardSize) {
                            targetDir = 0;
                            targetCol = index%rowLength;
                            targetRow = index/rowLength;
                        } else {
                            targetDir = 1;
                            targetCol = (index%rowLength)%(boardSize<<1)==0?boardSize:index%rowLength%boardSize;
                            targetRow = index/rowLength;
                        }
                        // A random pick that closes a square does not set moving, so the next pass
                        // finds it in the completing scan instead.
                        if(!tryBuild(index, true)) {
                            moving = true;
                        }
                    }
                    cursorDir = targetDir;
                } else {
                    // Columns are walked before rows, one step per pass with a ping, so the move
                    // plays out visibly.
                    if (cursorCol != targetCol) {
                        if (cursorCol > targetCol)
                            cursorCol--;
                        else
                            cursorCol++;
                        SoundManager.playSound("ping", 1);
                        sleep(300);
                    } else {
                        if (cursorRow != targetRow) {
                            if(cursorRow > targetRow)
                                cursorRow--;
                            else
                                cursorRow++;
                            SoundManager.playSound("ping", 1);
                            sleep(300);
                        } else {
                            // Target reached: the segment is claimed. placedByPlayer stays false,
                            // so drawWalls draws it in the opponent colour.
                            occupied[selectedIndex] = true;
                            moving = false;
                            if (index > 500) {
                                // A completing move builds and keeps the turn. In mode 2 with a
                                // trial segment still pending, the turn goes back to the player
                                // instead.
                                if (stackTop == -1 || gameMode != 2) {
                                    tryBuild(selectedIndex, false);
                                    remainingMoves--;
                                    buildCount++;
                                } else {
                                    inputEnabled = true;
                                    playerOneTurn = true;
                                    playerTypes[0] = 0;
                                    playerTypes[1] = 1;
                                }
                            } else {
                                playerOneTurn = true;
                                inputEnabled = true;
                                playerTypes[0] = 0;
                                playerTypes[1] = 1;
                            }
                        }
                    }
                }
            }
            sleep(1);
            repaint();
            serviceRepaints();
        }
        // After the game ends, the result dialog (type 2) appears after a short pause, and input
        // is re-enabled so the right soft key can leave the game.
        repaint();
        serviceRepaints();
        sleep(300);
        showDialog = true;
        dialogType = 2;
        if(finished)
            inputEnabled = true;
        repaint();
        serviceRepaints();
    }

    // Picks the free segment that hands the fewest completable squares to the next player.
    private final int pickMove() {
        // Outside mode 2 the choice is random and may be a taken segment; callers check occupied.
        if(gameMode != 2)
            return randomInRange(0, pointCount);

        int optimalIndex = -1;
        // 260 exceeds any chain length possible on a board of at most 81 squares, so the first
        // free segment always becomes the first candidate.
        bestCount = 260;
        for (int undoIndex = 0; undoIndex < moveStack.length; undoIndex++)
            moveStack[undoIndex] = -1;

        for (int index = 0; index < pointCount; index++) {
            int maxChainLength = 0;
            // Each free segment is tried alone: it is occupied, then tryPlaceNext repeatedly takes
            // segments that complete squares, and the count is how many squares the next side
            // could chain.
            stackTop = 0;
            if (!occupied[index]) {
                occupied[index] = true;
                while (tryPlaceNext())
                    maxChainLength++;
                if (maxChainLength < bestCount) {
                    // searchDepth keeps the previous best before it is replaced, and run's mode-2
                    // logic compares it with buildCount and remainingMoves.
                    searchDepth = (byte) bestCount;
                    bestCount = maxChainLength;
                    optimalIndex = index;
                    // A chain of 1 stops the search by moving index to pointCount. That also skips
                    // the release just below, so the final release after the loop frees it.
                    if (bestCount == 1)
                        index = pointCount;
                }

                if(index < pointCount)
                    occupied[index] = false;
                // Every segment the chain occupied is released and its slot cleared, so the board
                // is restored before the next candidate.
                for (int undoIndex = 0; undoIndex < moveStack.length; undoIndex++) {
                    if (moveStack[undoIndex] != -1) {
                        occupied[moveStack[undoIndex]] = false;
                        moveStack[undoIndex] = -1;
                    }
                }
            }
        }
        // The winning candidate is freed again, so the board is unchanged on return.
        occupied[optimalIndex] = false;
        return optimalIndex;
    }

    private final boolean isSafeMove(int index) {
        // Counts how many sides each of the two squares beside the segment already has. With two
        // or more, this segment would be a third side and let the next side close that square.
        // Mode 0 always answers false.
        if(gameMode == 0)
            return false;
        int leftNeighborCount = 0, rightNeighborCount = 0;
        if (index%rowLength>maxIndexInRow) {
            if (hasLeftNeighbor(index))
                leftNeighborCount++;
            if (hasLowerLeftNeighbor(index))
                leftNeighborCount++;
            if (hasUpperNeighbor(index))
                leftNeighborCount++;
            if (leftNeighborCount > 1) return false;
            rightNeighborCount = 0;
            if (hasRightNeighbor(index))
                rightNeighborCount++;
            if (hasLowerNeighbor(index))
                rightNeighborCount++;
            if (hasUpperLeftNeighbor(index))
                rightNeighborCount++;
        } else {
            if (hasTopNeighbor(index))
                leftNeighborCount++;
            if (hasUpperRightNeighbor(index))
                leftNeighborCount++;
            if (hasUpperNeighbor(index))
                leftNeighborCount++;
            if (leftNeighborCount > 1) return false;
            rightNeighborCount = 0;
            if (hasBottomNeighbor(index))
                rightNeighborCount++;
            if (hasLowerRightNeighbor(index))
                rightNeighborCount++;
            if (hasBottomLeftNeighbor(index))
                rightNeighborCount++;
        }

        if (rightNeighborCount > 1) return false;
        return true;
    }

    private static final void sleep(int millis) {
        // Interruptions are swallowed, so a sleep may end early without notice.
        try {
            Thread.sleep(millis);
        } catch (Exception e) {}
    }

    public final void paint(Graphics g) {
        // The whole screen is redrawn on each paint, choosing menu or board.
        if (inMenu)
            drawMenu(g);
        else
            drawGame(g);
    }

    private final void drawMenu(Graphics g) {
        // The splash screens use a white background and every other screen black.
        g.setColor(introStage < 2 ? 0xffffff : 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (introStage < 2) {
            // images[6] and images[7] are the two splash screens, centred on the real screen size
            // before any translate.
            g.drawImage(images[6 + introStage], getWidth() >> 1, (getHeight()
                        - images[6 + introStage].getHeight()) >> 1,
                        Graphics.HCENTER|Graphics.TOP);
            return;
        }
        // On screens larger than 240 by 320, the layout is shifted by the centring offsets from
        // the constructor.
        if (!fullScreen)
            g.translate(offsetX, offsetY);

        if (showHelp) {
            g.drawImage(images[25], 0, 0, Graphics.LEFT|Graphics.TOP);
            return;
        }
        if (showAbout) {
            g.drawImage(images[24], 0, 0, Graphics.LEFT|Graphics.TOP);
            return;
        }
        if (showScores) {
            g.drawImage(images[26], 0, 0, Graphics.LEFT|Graphics.TOP);
            return;
        }
        g.drawImage(images[9], 0, 0, Graphics.LEFT|Graphics.TOP);
        // The first row's y depends on the screen. The pause menu starts higher (54 against 65)
        // because it has the extra item 0, and each row is 18 pixels apart, or 30 on the settings
        // screen.
        menuY = inSubMenu ? 100 : menuMode == 1 ? 54 : 65;
        menuY += 35;
        if (!inSubMenu)
            for (int j = menuMode == 0 ? 1 : 0; j < 8; j++) {
                // The sound row draws its label, then the on or off label at x 164 with the same
                // two-band wipe.
                if (j == 3) {
                    drawMenuRow(g, j, 113);
                    int index = soundOn?8:9;
                    g.setClip(164, menuY, menuOffsets[index + 1]
                            - menuOffsets[index], 16);
                    g.drawImage(images[8], 164 - menuOffsets[index], menuY - 16, Graphics.LEFT|Graphics.TOP);
                    g.setClip(164, menuY, menuProgress[index], 16);
                    g.drawImage(images[8], 164 - menuOffsets[index], menuY, Graphics.LEFT|Graphics.TOP);
                } else
                    drawMenuRow(g, j, 113);
                menuY += 18;
            }
        else
            for (int k = 0; k < 2; k++) {
                drawMenuRow(g, k, 10);
                menuY += 30;
            }
        if (inSubMenu) {
            // images[15] is drawn at the bottom-left only on the settings screen.
            g.setClip(0, 302, 27, 16);
            g.drawImage(images[15], 0, 302, Graphics.LEFT|Graphics.TOP);
        }
        if (showDialog)
            drawDialog(g);
    }

    private final void drawDialog(Graphics g) {
        // The clip is reset because earlier drawing may have left a narrow clip.
        g.setClip(0, 0, designWidth, designHeight);
        g.drawImage(images[16], 35, 111, Graphics.LEFT|Graphics.TOP);
        if (dialogType == 0) {
            g.drawImage(images[17], 58, 155, Graphics.LEFT|Graphics.TOP);
            g.drawImage(images[20], 46, 114, Graphics.LEFT|Graphics.TOP);
            // The save prompt also draws two soft-key labels from images[19], one at each bottom
            // corner, using different bands of the sheet.
            g.setClip(0, 302, 25, 11);
            g.drawImage(images[19], 0, 302, Graphics.LEFT|Graphics.TOP);
            g.setClip(217, 302, 25, 11);
            g.drawImage(images[19], 217, 289, Graphics.LEFT|Graphics.TOP);
            g.setClip(0, 0, designWidth, designHeight);
        } else {
            if(dialogType == 1 || dialogType == 3) {
                g.drawImage(images[20], 46, 114, Graphics.LEFT|Graphics.TOP);
                if(dialogType == 1)
                    g.drawImage(images[18], 69, 151, Graphics.LEFT|Graphics.TOP);
                else
                    g.drawImage(images[23], 70, 155, Graphics.LEFT|Graphics.TOP);
                // Alerts 1 and 3 close themselves after 21 paints and turn input back on; the run
                // loop repaints often enough to drive this.
                dialogTicks++;
                if (dialogTicks > 20) {
                    dialogTicks = 0;
                    showDialog = false;
                    inputEnabled = true;
                }
            } else {
                g.drawImage(images[21], 46, 118, Graphics.LEFT|Graphics.TOP);
                // images[22] holds two 16-pixel bands; the top one is shown when player one won,
                // the lower one otherwise.
                if(playerOneWon) {
                    g.setClip(70, 159, 99, 16);
                    g.drawImage(images[22], 70, 159, Graphics.LEFT|Graphics.TOP);
                }else {
                    g.setClip(70, 159, 99, 17);
                    g.drawImage(images[22], 70, 159-16, Graphics.LEFT|Graphics.TOP);
                }
            }
        }
    }

    private final void drawMenuRow(Graphics g, int row, int x) {
        // The full label is drawn from the sheet's lower band, then the upper band is drawn over
        // it clipped to the animated width, giving a left-to-right highlight wipe.
        g.setClip(x, menuY, inSubMenu?barRanges[row][1]:menuOffsets[row + 1]-menuOffsets[row], 16);
        g.drawImage(inSubMenu ? images[11] : images[8], x
                        - (inSubMenu ? barRanges[row][0] : menuOffsets[row]),
                        menuY-16, Graphics.LEFT|Graphics.TOP);
        g.setClip(x, menuY, (inSubMenu ? settingsProgress[row] : menuProgress[row]), 16);
        g.drawImage(inSubMenu ? images[11] : images[8], x
                        - (inSubMenu ? barRanges[row][0] : menuOffsets[row]),
                        menuY, Graphics.LEFT|Graphics.TOP);
        // The settings row adds a value box at x + 144 with left and right arrows from images[12].
        // Each arrow's frame changes when the value sits at its limit (0 on the left; 6 or 2 on
        // the right).
        if (inSubMenu) {
            x += 144;
            g.setClip(x, menuY - 2, 71, 20);
            g.drawImage(images[13], x, menuY - 2, Graphics.LEFT|Graphics.TOP);
            x += 7;
            menuY += 3;
            g.setClip(x, menuY, 7, 12);
            g.drawImage(images[12], x - (settings[row] == 0 ? 0 : 14),
                            menuY, Graphics.LEFT|Graphics.TOP);
            x += 50;
            g.setClip(x, menuY, 7, 12);
            g.drawImage(images[12], x - (settings[row] == (row == 0 ? 6 : 2) ? 7 : 21),
                            menuY, Graphics.LEFT|Graphics.TOP);
            // The size row shows the square count, e.g. setting 2 → (2+3)² = 25; the mode row
            // shows setting + 1.
            drawNumber(g, x - 16, menuY + 2, row == 0 ?
                    (settings[row] + 3) * (settings[row] + 3) : settings[row] + 1);
        }
    }

    private final void drawGame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (!fullScreen)
            g.setClip(0, 0, getWidth(), getHeight());
        g.drawImage(images[2], 0, 0, Graphics.LEFT|Graphics.TOP);
        // The turn marker shows only while eventTicks is under 60, so it blinks with the timer
        // cycle.
        if (eventTicks < 60) {
            if (playerOneTurn) {
                g.setClip(70, 18, 19, 15);
                g.drawImage(images[27], 70, 18, Graphics.LEFT|Graphics.TOP);
            } else {
                g.setClip(151, 18, 19, 15);
                g.drawImage(images[27], 132, 18, Graphics.LEFT|Graphics.TOP);
            }
        }
        drawWalls(g);
        drawBuilds(g);
        drawCursor(g);
        drawScores(g);
        g.setClip(0, 0, getWidth(), getHeight());
        // Grid dots are drawn after walls, squares and cursor so they sit on top of segment ends.
        for (int col = 0; col < gridSize; col++)
            for (int row = 0; row < gridSize; row++) {
                g.drawImage(images[10], boardX + col * cellWidth, boardY
                        + row * cellHeight, Graphics.LEFT|Graphics.TOP);
            }
        // With a dialog open, the dialog replaces the two side pieces.
        if (showDialog) {
            drawDialog(g);
            return;
        }
        drawPiece(g, 16, 52, 0, playerTypes[0]);
        drawPiece(g, 187, 52, 1, playerTypes[1]);
    }

    private final void drawPiece(Graphics g, int originX, int originY,
                                    int direction, int type) {
        switch (type) {
            case 0:
            g.setClip(originX, originY, 39, 21);
            g.drawImage(images[3], originX, originY - (direction == 0 ? 0 : 23), Graphics.LEFT|Graphics.TOP);
            g.setClip(originX+30, originY - styleOffsets[styleIndex][3] + 4,
                    styleOffsets[styleIndex][2], styleOffsets[styleIndex][3]);
            g.drawImage(images[3], originX+30 - styleOffsets[styleIndex][0],
                    originY-(styleOffsets[styleIndex][3]+styleOffsets[styleIndex][1]) + 4,
                    Graphics.LEFT|Graphics.TOP);
            break;

            case 1:
            int dy = direction == 0 ? 0 : 23;
            int offset = direction == 0 ? 14 : 37;
            int bladeOffset = direction == 0 ? 0 : 25;
            g.setClip(originX + 10, originY, 19, 20);
            g.drawImage(images[3], originX + 10 - 40, originY - dy, Graphics.LEFT|Graphics.TOP);
            g.setClip(originX, originY + 14, 10, 7);
            g.drawImage(images[3], originX, originY + 14 - offset, Graphics.LEFT|Graphics.TOP);
            g.setClip(originX + 29, originY + 13, 10, 9);
            g.drawImage(images[3], originX + 29 - (60 + animFrame*11),
                            originY + 13 - bladeOffset, Graphics.LEFT|Graphics.TOP);
            break;

            case 2:
            g.setClip(originX, originY, 39, 20);
            g.drawImage(images[3], originX, originY - (direction == 0 ? 0 : 23), Graphics.LEFT|Graphics.TOP);
            break;
        }
    }

    private final void drawCursor(Graphics g) {
        // Even directions are horizontal and odd ones vertical. Left and up draw from the
        // neighbouring cell, and the cursor uses the sheets' third frame, 40 pixels in.
        if (cursorDir % 2 == 0) {
            g.setClip(gridX + (cursorDir == 0 ? cursorCol : cursorCol - 1) * cellWidth,
                            gridY + cursorRow * cellHeight, 20, 4);
            g.drawImage(images[0], gridX + (cursorDir == 0 ? cursorCol : cursorCol - 1)
                            * cellWidth - 40, gridY + cursorRow * cellHeight, Graphics.LEFT|Graphics.TOP);
        } else {
            g.setClip(gridX + cursorCol * cellWidth, gridY
                            + (cursorDir == 1 ? cursorRow : cursorRow - 1) * cellHeight, 4, 20);
            g.drawImage(images[4], gridX + cursorCol * cellWidth, gridY
                            + (cursorDir == 1 ? cursorRow : cursorRow - 1) * cellHeight - 40, Graphics.LEFT|Graphics.TOP);
        }
        System.out.println(cursorCol+", "+cursorRow);
    }

    private final void drawScores(Graphics g) {
        drawNumber(g, 48, 18, scores[0]);
        drawNumber(g, 185, 18, scores[1]);
    }

    private final void drawNumber(Graphics g, int x, int y, int value) {
        // Digits are drawn right to left, 8 pixels apart, from a strip with one digit every 10
        // pixels. The do-while draws "0" for 0, and 25 gives 5 at x and 2 at x - 8.
        do {
            int digit = value % 10;
            g.setClip(x, y, 6, 10);
            g.drawImage(images[inSubMenu ? 14 : 5], x, y - digit * 10, Graphics.LEFT|Graphics.TOP);
            value /= 10;
            x -= 8;
        } while (value > 0);
    }

    private final void drawWalls(Graphics g) {
        // playerCount and opponentCount are recounted from placedByPlayer on every paint.
        opponentCount = playerCount = 0;

        for (int index = 0; index < pointCount; index++)
            if (occupied[index]) {
                int col, row, type;
                // Same index-to-cell mapping as run's target code. Horizontals use images[0] and
                // verticals images[4], and the opponent's frame sits 20 pixels further into the
                // sheet.
                if (index % rowLength < boardSize) {
                    col = index % rowLength;
                    row = index / rowLength;
                    type = 0;
                } else {
                    col = index % rowLength % (boardSize << 1) == 0 ?
                            boardSize : index % rowLength % boardSize;
                    row = index / rowLength;
                    type = 1;
                }
                if (placedByPlayer[index]) {
                    playerCount++;
                } else {
                    opponentCount++;
                }
                if (type == 0) {
                    g.setClip(gridX + col * cellWidth, gridY + row * cellHeight, 20, 4);
                    g.drawImage(images[0], gridX + col * cellWidth -
                            (!placedByPlayer[index] ? 20 : 0), gridY + row * cellHeight,
                            Graphics.LEFT|Graphics.TOP);
                } else {
                    g.setClip(gridX + col * cellWidth, gridY + row * cellHeight, 4, 20);
                    g.drawImage(images[4], gridX + col * cellWidth, gridY +
                            row * cellHeight - (!placedByPlayer[index] ? 20 : 0),
                            Graphics.LEFT|Graphics.TOP);
                }
            }
    }

    private final void drawBuilds(Graphics g) {
        // Owner 1 uses the first 22-pixel frame of images[1] and owner 2 the next.
        for(int col = 0; col < gridSize; col++)
            for(int row = 0; row < gridSize; row++)
                if(board[col][row] != 0) {
                    g.setClip(gridX + col * cellHeight + 1, boardY + 1 + row * cellWidth, 22, 22);
                    g.drawImage(images[1], gridX + 1 + col * cellHeight -
                            (board[col][row] == 2 ? 22 : 0), boardY + 1 + row * cellWidth,
                            Graphics.LEFT|Graphics.TOP);
                }
    }

    private final void openSoundStore() throws Exception {
        // The sound preference lives in its own store, separate from the game save. An empty store
        // gets the current default written; otherwise the stored value replaces it.
        store = RecordStore.openRecordStore("SquareMania_Sound", true);
        if(store.getNumRecords() > 0)
            loadSettings();
        else
            saveSettings();
        closeStore();
    }

    private final void loadSettings() throws Exception {
        // Reads the record whose id equals the record count. Since saveSettings adds only into an
        // empty store and then overwrites record 1, there is a single record.
        recordData = store.getRecord(store.getNumRecords());
        soundOn = new DataInputStream(new ByteArrayInputStream(recordData, 0,
                        recordData.length)).readBoolean();
    }

    private void closeStore() throws Exception {
        if(store != null)
            store.closeRecordStore();
    }

    private final void saveSettings() throws Exception {
        // The record is one boolean written with DataOutputStream.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(26);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeBoolean(soundOn);
        recordData = byteArrayOutputStream.toByteArray();
        if(store.getNumRecords() > 0)
            store.setRecord(1, recordData, 0, recordData.length);
        else
            store.addRecord(recordData, 0, recordData.length);
        byteArrayOutputStream.close();
        dataOutputStream.flush();
        dataOutputStream.close();
    }

    private final void saveSettingsQuietly() {
        // Reopens the store each time, because openSoundStore closed it after startup.
        try {
            store = RecordStore.openRecordStore("SquareMania_Sound", true);
            saveSettings();
            closeStore();
        } catch(Exception e) {
        }
    }

    private final void loadGame() {
        try {
            // Opening with create set to false throws when nothing was ever saved, which leads to
            // alert type 3.
            store = RecordStore.openRecordStore("SquareMania", false);
            if(store.getNumRecords() > 0) {
                recordData = store.getRecord(store.getNumRecords());
                DataInputStream dataInputStream = new DataInputStream(
                        new ByteArrayInputStream(recordData, 0, recordData.length));
                // setBoardSize must come first: it allocates occupied, placedByPlayer and board at
                // the saved size, and their lengths decide how many values are read next.
                setBoardSize(dataInputStream.readByte());
                gameMode = settings[1] = dataInputStream.readByte();
                for (int i = 0; i < occupied.length; i++)
                    occupied[i] = dataInputStream.readBoolean();
                for (int j = 0; j < placedByPlayer.length; j++)
                    placedByPlayer[j] = dataInputStream.readBoolean();
                for (int col = 0; col < board.length; col++)
                    for (int row = 0; row < board[col].length; row++)
                        board[col][row] = dataInputStream.readByte();
                // Fields are read in exactly the order saveGame writes them; any change to one
                // must be made to the other.
                System.out.println("is player..."+(playerOneTurn = dataInputStream.readBoolean()));
                for (int i = 0; i < playerTypes.length; i++)
                    playerTypes[i] = dataInputStream.readByte();
                for (int i = 0; i < scores.length; i++)
                    scores[i] = dataInputStream.readByte();
            }
            closeStore();
            justSaved = false;
            inMenu = false;
            inputEnabled = true;
        } catch (Exception e) {
            System.out.println("load exception......" + e);
            showDialog = true;
            dialogType = 3;
        }
    }

    private final boolean saveGame() {
        try {
            store = RecordStore.openRecordStore("SquareMania", true);
            // Layout: size byte, mode byte, occupied flags, placedByPlayer flags, gridSize² board
            // bytes, turn flag, two playerTypes bytes, two score bytes. Scores fit in a byte
            // because a board has at most 81 squares.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1500);
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            System.out.println("before saving....."+store.getSizeAvailable()+", "+boardSize);
            dataOutputStream.writeByte(boardSize);
            dataOutputStream.writeByte(settings[1]);
            for (int i = 0; i < occupied.length; i++)
                dataOutputStream.writeBoolean(occupied[i]);
            for (int j = 0; j < placedByPlayer.length; j++)
                dataOutputStream.writeBoolean(placedByPlayer[j]);
            for (int col = 0; col < board.length; col++)
                for (int row = 0; row < board[col].length; row++)
                    dataOutputStream.writeByte(board[col][row]);
            dataOutputStream.writeBoolean(playerOneTurn);
            for (int i = 0; i < playerTypes.length; i++)
                dataOutputStream.writeByte(playerTypes[i]);
            for (int i = 0; i < scores.length; i++)
                dataOutputStream.writeByte(scores[i]);
            recordData = byteArrayOutputStream.toByteArray();
            // The first save adds record 1; later saves overwrite it, and loadGame reads that
            // single record.
            if(store.getNumRecords() > 0)
                store.setRecord(1, recordData, 0, recordData.length);
            else
                store.addRecord(recordData, 0, recordData.length);
            dataOutputStream.flush();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            System.out.println("before saving....."+store.getSizeAvailable());
            closeStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Segments are stored row by row: boardSize horizontal ones, then gridSize vertical ones.
    private final void setBoardSize(byte size) {
        // Centres the board in the 240-pixel width. For size 3: boardX = (240 - 68) >> 1 = 86 and
        // boardY = ((280 - 68) >> 1) + 40 = 146; the segment grid starts 3 and 2 pixels further
        // in.
        boardX = (short) ((designWidth - (size * cellHeight + 8)) >> 1);
        boardY = (short) ((((designWidth + 40) - (size * cellWidth + 8)) >> 1) + 40);
        gridX = (short) (boardX + 3);
        gridY = (short) (boardY + 2);
        boardSize = size;
        // remainingMoves starts at the square count.
        remainingMoves = cellCount = (byte) (boardSize * boardSize);
        gridSize = (byte) (boardSize + 1);
        maxIndexInRow = (byte) (boardSize - 1);
        rowLength = (byte) (boardSize + gridSize);
        // Each of the gridSize rows has boardSize horizontals, and each of the boardSize rows has
        // gridSize verticals, so size 3 gives 2*3*4 = 24 segments.
        pointCount = (short) ((boardSize * gridSize) << 1);
        occupied = new boolean[pointCount];
        placedByPlayer = new boolean[pointCount];
        // board is gridSize square, but tryBuild only writes columns and rows below boardSize.
        board = new byte[gridSize][gridSize];
        moveStack = new int[pointCount];
    }

    private final boolean tryPlaceNext() {
        // Takes the first free segment that closes a square, occupies it and records it in
        // moveStack at stackTop. Returning false when none is left ends pickMove's chain count.
        for (int index = 0; index < pointCount; index++) {
            if(!occupied[index] && tryBuild(index, true)) {
                moveStack[stackTop++] = index;
                occupied[index] = true;
                return true;
            }
        }
        return false;
    }
}
