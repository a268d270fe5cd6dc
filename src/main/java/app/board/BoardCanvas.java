/*
 * Runs a full-screen MIDP game in which two sides place pieces on a 14x14 board, together with its
 * menus, sounds, images, strings and saved settings. run() repaints through render() at the pace
 * of frameDelay. render first loads sounds, then images, then string groups, one step per frame
 * behind a progress bar; afterwards it dispatches on screen, where 0 is the board and other values
 * are menu screens, most of them built by updateMenu, drawMenuItem and drawItem. Key events pass
 * through mapKey and the active keyMap into key bits, which menus replay from a 16-slot queue and
 * the board reads as held bits. The computer side is MoveSolver: it runs on its own thread and,
 * once request() is called, plans and applies a move by writing the same board arrays and scratch
 * fields (loopIndex, row, candidateX and others) that the render thread uses, which is why render
 * checks its state before handling input; SaveData keeps settings, high scores and three save
 * slots in the 88-byte record store "S0".
 */
package app.board;

import com.hellomoto.fullscreen.game.GAMECANVAS;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BoardCanvas extends GAMECANVAS implements Runnable {

	/**
	 * Elapsed time of the current frame in ms, measured from frameStart; run() waits only for what
	 * is left of frameDelay after it.
	 */
	public long startTime;
	/**
	 * Target length of one frame in ms. render sets it to 0 while loading so loading frames follow
	 * back to back, to 40 on menu screens and to 100 on the board, and puts the saved value back
	 * when loading ends.
	 */
	public long frameDelay;
	public long frameStart;
	/**
	 * Set by hideNotify and cleared by showNotify; MoveSolver.run() starts a requested plan only
	 * while it is false.
	 */
	public boolean paused = false;

	/**
	 * Soft key captions set through setKeyLabels. render paints them only on a frame with
	 * blinkPhase 0, and a null caption is simply not drawn.
	 */
	public StringBuffer rightKeyLabel = null;
	public StringBuffer leftKeyLabel = null;
	/**
	 * Frame counter raised at the start of every render call. The value 0 marks the first frame of
	 * a screen, which runs that screen's setup and paints the soft keys; code sets it to -1 so
	 * that the next increment lands on 0. The board also blinks new stones on its low bit, and
	 * KEYPRESSED copies it into lastKeyTick.
	 */
	public int blinkPhase = 0;
	/**
	 * The Graphics passed to render, kept only for the length of one render call and set to null
	 * at its end, so the drawing helpers that use it need to run inside render.
	 */
	public Graphics graphics;
	public Graphics bufferGraphics;
	/**
	 * Loading bits: 1 when the track's sounds are loaded, 2 when images are, 4 when string groups
	 * are. render stays in its loading branch until the value is exactly 7; hideNotify and
	 * showNotify clear bit 1 so sounds load again.
	 */
	public int flags = 0;
	/**
	 * Loading steps completed for the progress bar, out of the sum of image slots, string groups
	 * and the current track's sounds.
	 */
	public int loadProgress = 0;
	/**
	 * Sound setting from the options screens and the save record. playSound returns at once when
	 * it is 0 and otherwise sets the player level to soundVolume * 99.
	 */
	public int soundVolume = 1;
	/**
	 * Index of the loaded sound track, or -1 when none; getTrackSoundCount, loadNextSound and
	 * unloadTrack treat -1 as having no sounds.
	 */
	public byte currentTrack;
	public byte returnScreen = 0;
	/**
	 * Number of tracks, read from resource SB; loadTrack ignores any index at or above it.
	 */
	public byte trackLimit;
	/**
	 * Track table from SB: a two-byte offset per track, and at each offset a count followed by
	 * that many sound indices (see getTrackSoundCount).
	 */
	public byte[] trackTable;
	public byte soundCount;
	/**
	 * One byte per sound, read from SB right after the sound count.
	 */
	public byte[] pixelData;
	/**
	 * Zero-terminated strings read from the end of SB, one StringBuffer each.
	 */
	public StringBuffer[] captions;
	public short[] soundRanges;
	/**
	 * Position within the current track of the next sound loadNextSound will load; showNotify and
	 * unloadTrack(true) set it back to 0.
	 */
	public int sequenceStep = 0;
	/**
	 * One MIDI player per sound index, created lazily by loadPlayer and emptied by releasePlayer.
	 */
	public Player[] players;
	/**
	 * Index of the player last started, or -1; setVolume and stopSound act only on this player.
	 */
	public int playingPlayer;
	public int playerCount = 0;
	public static Font font; // game font
	/**
	 * Widest line, in pixels, of the last drawWrappedText call; drawMenuItem reads it right after
	 * measuring to size an item.
	 */
	public static int itemWidth;
	/**
	 * Twenty text slots that screens fill before drawing; drawWrappedText replaces a "&N" marker
	 * in a string with lines[N - 1].
	 */
	public static StringBuffer[] lines;
	/**
	 * Character offset at which paged drawing (mode bit 4 of drawWrappedText) resumes; being
	 * static, it is shared by every caller.
	 */
	public static int textCarry;
	/**
	 * Read position of the 16-slot key queue made of pressQueue and releaseQueue. KEYPRESSED and
	 * KEYRELEASED write at queueTail, and advanceQueue reads here and stops advancing once it
	 * catches up with the tail.
	 */
	public int queueHead;
	public int queueTail;
	/**
	 * Key bits held right now, changed at once by every press and release; updateKeys reads it
	 * directly on the board screen.
	 */
	public int heldKeys;
	/**
	 * Key bits held as replayed from the queue by advanceQueue, one slot per frame.
	 */
	public int queuedKeys;
	public int[] pressQueue;
	public int[] releaseQueue;
	/**
	 * Bits held this frame, taken from updateKeys or advanceQueue.
	 */
	public int keysDown;
	public int keysPrev;
	/**
	 * Bits that became held this frame. Screens test it to react once per press, and render
	 * sometimes zeroes it to swallow a key.
	 */
	public int keysPressed;
	/**
	 * Raw code of the latest press. Repeated presses of the same code raise charIndex, which
	 * handleTextInput uses to cycle a digit key's characters.
	 */
	public int lastKey;
	public int lastKeyTick;
	public int charIndex;
	/**
	 * Active table from mapKey's index (0 to 34) to key bits; it refers to one of menuKeyMap,
	 * gameKeyMap or textKeyMap.
	 */
	public int[] keyMap;
	public Random random;
	/**
	 * Placements found by the last tryPlace call; with recording, entry k sits at placements[8k]
	 * to placements[8k + 7].
	 */
	public int pendingCount;
	public int validPlacements;
	public byte validFlag;
	public byte captureCount;
	/**
	 * Net change in marks made by updateLiberties: plus one for each cell newly marked and minus
	 * one for each own mark removed.
	 */
	public byte stoneCount;
	/**
	 * Index into bestAnchorX and bestAnchorY and the ranking rule in use: 0 for a first move, and
	 * 2 and 3 for the two passes of pickBest.
	 */
	public byte moveKind;
	/**
	 * Set by collectMoves for its second tier; tryPlace and countLiberties then stop searching as
	 * soon as maxBonus is positive.
	 */
	public byte retryFlag;
	/**
	 * Set by collectMoves for its last tier; pickBest then ranks with target 1 only and without
	 * recording.
	 */
	public byte passFlag;
	/**
	 * 1 while the other side still has a move. applyMove sets it from tallyGroups, and the board
	 * screen requests one more plan when it finds 0.
	 */
	public byte opponentCanMove;
	/**
	 * Screen position of board cell (0, 0); each cell is 10 px square.
	 */
	public int boardX;
	public int boardY;
	/**
	 * Top-left of the piece tray. menuY is 147 with the tray below the board, and 8 or boardY when
	 * the tray is expanded over the board.
	 */
	public int menuX;
	public int menuY;
	/**
	 * Shared loop counter. Many methods, including those run on the MoveSolver thread, use
	 * loopIndex, row, cellSize, pickCount, lastState and mode as loop variables, so a call into
	 * another method can overwrite a caller's counter.
	 */
	public int loopIndex;
	public int row;
	public int cellSize;
	public int lastState;
	public int mode;
	public int pickCount;
	public int scoreCount;
	/**
	 * Orientation of the piece being dragged: quarterTurn 0 to 3 and mirrored 0 or 1 together
	 * select one of the eight 210-byte blocks of pieceShapes. tryPlace also overwrites both.
	 */
	public int quarterTurn;
	public int mirrored;
	/**
	 * 1 while a piece is held over the board, 0 while the tray has the focus.
	 */
	public int dragging;
	/**
	 * Screen position of the top-left corner of the dragged piece's 5x5 grid. It moves in 10 px
	 * steps from boardX + 40 or + 30, so it stays aligned with the board cells.
	 */
	public int cursorX;
	public int cursorY;
	/**
	 * Index of the last tray row, set by layoutPieces.
	 */
	public int lastTrayRow;
	/**
	 * Scratch value: layoutPieces uses it for the tray width in cells, and drawTray sets it to
	 * panelWidth.
	 */
	public int scroll;
	/**
	 * Result of a placement test: -1 rejected, 0 not yet acceptable, 1 accepted. The tutorial
	 * target cells are drawn only while it is 0.
	 */
	public int moveState;
	/**
	 * Cells of the tested placement that lie on the player's own mark or on 6.
	 */
	public int libertyCount;
	public int minCol;
	public int maxCol;
	public int minRow;
	public int maxRow;
	/**
	 * Single-cell shape planMove held back this plan, or -1.
	 */
	public byte heldSingle;
	public byte fallbackX;
	public byte fallbackY;
	public byte lastWasSingle;
	/**
	 * Side to move, 0 or 1. Its pieces are pieceIds[21 * playerIndex] onward, and myStone and
	 * myMark hold its codes.
	 */
	public byte playerIndex;
	public byte myMark;
	public byte myStone;
	/**
	 * Full repaint request for updateFrame: 1 repaints once and clears, 2 repaints and leaves 1,
	 * so the next frame repaints again.
	 */
	public byte redraw;
	public byte maxRank;
	public byte otherMarkCount;
	public byte myMarkCount;
	/**
	 * Slot of bestPlacements that applyMove places, or -1 when planMove found none.
	 */
	public byte chosenSlot;
	public byte aiState;
	public byte otherMark;
	public byte anchorCount;
	public byte libertyGain;
	public byte otherStone;
	public byte myCount;
	public byte otherCount;
	/**
	 * Number of entries in tallyX, tallyY and tallySums from the last tallyGroups call.
	 */
	public byte tallyCount;
	public byte bonus;
	public byte candidateCount;
	public byte maxBonus;
	/**
	 * 1 when updateLiberties should list new diagonal marks in libertyX and libertyY; pickBest
	 * sets it for each of its passes.
	 */
	public byte recording;
	public byte bonusFound;
	/**
	 * 0 for the one-row tray below the board, 1 for the three-row tray over the board.
	 */
	public byte layoutMode;
	/**
	 * Row of the selection within the shown tray rows, while firstRow is the first row shown. The
	 * expanded pair does the same for the three-row layout, and clampRows keeps both pairs in
	 * range.
	 */
	public byte visibleRow;
	public byte expandedVisibleRow;
	/**
	 * Tray arrow bits set by drawTray: 1 draws frame 11 when rows are scrolled out above, 2 draws
	 * frame 12 when rows remain below.
	 */
	public byte buttonFlags;
	/**
	 * Player index moved by MoveSolver; outside gameMode 3 the tray is hidden on its turns.
	 */
	public byte computerSide;
	/**
	 * Busy indicator frame 0 to 3. planMove sets it to 1 and the board screen cycles it while the
	 * solver works.
	 */
	public byte spinner;
	/**
	 * 0 until the first board frame of a game has chosen who starts; initGame resets it.
	 */
	public byte done;
	/**
	 * 1 while freshly placed stones blink. MoveSolver sets it with animTick 0 after each plan, and
	 * updateFrame clears it after 20 more frames.
	 */
	public byte animating;
	public byte planCycle;
	public byte planCount;
	/**
	 * 1 while turns pass between the sides; 0 once one side has no move and the other keeps
	 * playing.
	 */
	public byte turnsAlternate;
	/**
	 * 1 once the pass message (screen 34) has been shown in this game, so it appears at most once.
	 */
	public byte passShown;
	public byte animTick;
	public byte expandedAtLastRow;
	public byte atLastRow;
	/**
	 * Top-left corner of the 70x70 window repainted while new stones blink.
	 */
	public short animX;
	public short animY;
	/**
	 * Best scores so far while ranking placements, compared with bytes 3, 4, 5 and 6 of a
	 * placement entry.
	 */
	public int bestSpare;
	public int bestTotal;
	public int bestLeft;
	public int bestTurn;
	public int chosenSize;
	public int firstRow;
	public int expandedFirstRow;
	public int panelWidth;
	public int[] foundX;
	public int[] foundY;
	public int[] libertyX;
	public int[] libertyY;
	public int[] pageCounts;
	public int[] pageStarts;
	/**
	 * Tray row of the selected piece, one entry per player.
	 */
	public int[] pieceRow;
	public int[] shapeDx;
	public int[] shapeDy;
	public int[] levelCounts;
	public int[] bestAnchorX;
	public int[] bestAnchorY;
	/**
	 * Pieces left in each player's tray; they are the first pieceCount entries of that player's 21
	 * in pieceIds.
	 */
	public int[] pieceCount;
	/**
	 * Tray position (not shape id) of the selected piece, one entry per player.
	 */
	public int[] selectedPiece;
	public int[] candidateX;
	public int[] candidateY;
	/**
	 * String key for each tutorial step, read from D3; screen 34 shows
	 * tutorialTexts[tutorialStep].
	 */
	public int[] tutorialTexts;
	/**
	 * Screen position of each tray position, filled by layoutPieces.
	 */
	public short[] pieceScreenX;
	public short[] pieceScreenY;
	/**
	 * Anchor cells collected by collectMoves as (x, y) byte pairs.
	 */
	public byte[] anchors;
	/**
	 * Number of cells of each shape.
	 */
	public byte[] pieceSizes;
	/**
	 * Sort key per shape; sortMoves orders the shapes from the highest value down.
	 */
	public byte[] sizeRanks;
	/**
	 * Shape ids of the pieces left, 21 per player: player p uses entries 21p to 21p + 20, the
	 * first pieceCount[p] of them in tray order. -1 marks a placed piece until the row is
	 * compacted.
	 */
	public byte[] pieceIds;
	/**
	 * Scratch row used to compact pieceIds after a placement.
	 */
	public byte[] compactIds;
	/**
	 * Size in cells of each shape in its tray orientation; the tray layout and the selection box
	 * use these.
	 */
	public byte[] pieceWidths;
	public byte[] pieceHeights;
	/**
	 * Per-shape shift applied to the base orientation's cells when the shape is drawn in the tray
	 * (mode 0 of drawPieceShape).
	 */
	public byte[] trayColumnOffsets;
	public byte[] trayRowOffsets;
	/**
	 * rowStarts[r] is the tray position of the first piece in row r, and rowStarts[lastTrayRow +
	 * 1] equals pieceCount; layoutPieces builds it.
	 */
	public byte[] rowStarts;
	/**
	 * 1 until a player has placed a first piece. That piece must cover the player's start cell
	 * instead of touching a mark.
	 */
	public byte[] firstMove;
	/**
	 * Eight orientation blocks of 210 bytes (1680 bytes) from D2, each holding 21 shapes of five
	 * (dx, dy) byte pairs; drawPieceShape treats a dx of -1 as an empty pair.
	 */
	public byte[] pieceShapes;
	/**
	 * 5x5 grid, row-major, with 1 in each cell of the current shape; loadShape and drawPieceShape
	 * rebuild it.
	 */
	public byte[] shapeCells;
	public byte[] cellB;
	/**
	 * All-zero 5x5 grid copied over shapeCells to clear it.
	 */
	public byte[] emptyPattern;
	/**
	 * 14x14 board, row-major: cell (x, y) is at y * 14 + x, 196 cells. Player 0's stones are 1 and
	 * player 1's are 3; 2 and 4 are their myMark values, and 6 is a cell that carries both
	 * players' marks. The values 11 and 13 are the stones while they blink after being placed.
	 */
	public byte[] board;
	/**
	 * Up to 40 placements of 8 bytes each from the last recording tryPlace call; tryPlace gives
	 * the byte layout.
	 */
	public byte[] placements;
	/**
	 * One best placement per shape slot, 8 bytes each in the layout of placements, 21 slots.
	 */
	public byte[] bestPlacements;
	/**
	 * Shape id for each filled slot of bestPlacements.
	 */
	public byte[] bestShapes;
	/**
	 * Working copy of board. Placements are applied and marks updated here before the whole copy
	 * goes back to board, and search code tests on it without touching board.
	 */
	public byte[] boardBackup;
	public byte[] boardScratch;
	/**
	 * Per-shape divisor of the percentage stored in byte 5 of a placement.
	 */
	public byte[] edgeCounts;
	public byte[] tallyX;
	public byte[] tallyY;
	public byte[] tallySums;
	/**
	 * Per-shape limit on the orientations tried: 0 only the first, 1 two, 2 four, any other value
	 * all eight.
	 */
	public byte[] orientationCaps;
	public byte[] sortedShapes;
	/**
	 * Computer player, run on gameThread from initialize.
	 */
	public MoveSolver solver;
	public SaveData dataLoader;
	public Thread gameThread;
	public int loaded = 0;
	public int volumeMax = 64;
	public int delayMs = 150;
	/**
	 * Three key tables of 35 ints read from D0 at offset 828: one for menus, one for the board and
	 * one for text entry.
	 */
	public int[] menuKeyMap;
	public int[] gameKeyMap;
	public int[] textKeyMap;
	/**
	 * Opponent 0 to 4. It sets the AI level through initGame, picks the opponent's name, title and
	 * portrait, and the frames of the board's side art.
	 */
	public byte difficulty = 0;
	/**
	 * Rounds finished in the current three-round match of gameMode 2; screen 18 advances it.
	 */
	public byte roundIndex = 0;
	public byte halted;
	public byte flagJ = 0;
	public int markCount = 0;
	public byte aiLevel = 0;
	/**
	 * 1 when the last gameMode 2 round ended with myCount ahead; screen 18 then shows menu 12
	 * instead of 11.
	 */
	public byte resultFlag = 0;
	/**
	 * Set when the board should repaint and, if the computer moves first, start the solver on the
	 * next board frame.
	 */
	public byte startPending = 0;
	/**
	 * Offset 0 to 64 of the scrolling tiled background on screens with drawFlags bit 2.
	 */
	public int bgScroll;
	public byte introCount = 0;
	/**
	 * Three-letter names: currentName for the save slot being played, slotNames three per save
	 * slot, highScoreNames nine per table (three per rank), entryName for a new high score, and
	 * player1Name and player2Name for two-player games.
	 */
	public char[] currentName;
	public char[] slotNames;
	public char[] highScoreNames;
	public char[] entryName;
	public char[] player1Name;
	public char[] player2Name;
	/**
	 * Save slot 0 to 2 in use; writeSlot(2) stores it at saveBytes offset 43 + 15 * saveSlot.
	 */
	public int saveSlot;
	/**
	 * Page 0 to 2 shown on screen 7, with helpPage doing the same for screen 6; reaching 3 returns
	 * to screen 5.
	 */
	public byte rulesPage;
	public byte helpPage;
	/**
	 * What confirmation screen 32 asks for: 1 leave to the main menu, 2 quit the application.
	 */
	public byte confirmAction;
	/**
	 * High score table 0 to 2 shown on screen 20.
	 */
	public byte tableIndex;
	/**
	 * Height of the last enlarged tutorial item; screen 34 uses it to place the piece picture
	 * under the text.
	 */
	public byte textOffset;
	public byte slotEmpty;
	public byte resultsState;
	/**
	 * Whose name is being entered in gameMode 3: 1 or 2.
	 */
	public byte namingPlayer;
	/**
	 * Focus last seen on screens 31 and 32; a change forces a board repaint behind the menu.
	 */
	public byte shownFocus;
	/**
	 * Current tutorial step. Screen 34 shows its text, and handleInput, drawBoard and checkMove
	 * limit play to the step's piece and cells.
	 */
	public byte tutorialStep;
	public int pressCount = 0;
	/**
	 * Frame key of the opponent portrait drawn on screens 15 and 18, with its size in the next two
	 * fields.
	 */
	public int portraitFrame;
	public int portraitWidth;
	public int portraitHeight;
	/**
	 * String keys of the opponents' titles, indexed by difficulty, with their names in
	 * opponentNames.
	 */
	public int[] opponentTitles;
	public int[] opponentNames;
	public byte flagQ = 0;
	/**
	 * Side choice made on screen 14, 0 or 1. It decides which side the computer plays, who starts,
	 * and how the two counts are stored in roundScores.
	 */
	public byte colorScheme = 0;
	/**
	 * 0 tutorial, 1 single game against the computer, 2 three-round match with save slots, 3 two
	 * players on one device.
	 */
	public byte gameMode = 0;
	/**
	 * Match outcome after three rounds: 1 win (difficulty rises), -1 loss or tie (the match
	 * restarts), 0 nothing pending.
	 */
	public byte resultDelta = 0;
	public byte tickCount;
	/**
	 * Added to portraitFrame to draw the portrait's overlay frames on screen 18; 0 draws none.
	 */
	public byte resultValue;
	/**
	 * Two bytes per round, four pairs in eight bytes; screen 1 allocates it.
	 */
	public byte[] roundScores;
	/**
	 * Three scores for each of three AI levels, at aiLevel * 3 + rank.
	 */
	public byte[] highScores;
	/**
	 * In-memory image of the 88-byte save record; SaveData.writeSlot gives its layout.
	 */
	public byte[] saveBytes;
	public long introStart;
	// Managing different screen drawing cases
	public int screen = 1;
	/**
	 * Screen shown on the previous frame; a difference makes render reset the keys and rerun the
	 * screen's first-frame setup.
	 */
	public int prevScreen = 0;
	/**
	 * Requested screen. Setting only nextScreen plays the slide-out before the switch; setting
	 * screen as well switches at once.
	 */
	public int nextScreen = 1;
	/**
	 * Screen left by the last slide-out switch, used for back navigation.
	 */
	public int fromScreen;
	public int playTitleMusic;
	// Animation Control
	public byte animMode = 0;
	/**
	 * 0 while updateMenu is still building items, one per frame; 1 once all are built and keys are
	 * handled.
	 */
	public byte inputReady = 0;
	/**
	 * Language index chosen on screen 24 or 25 and saved in the record; render applies it through
	 * setLanguage on every screen's first frame.
	 */
	public byte lastChoice = 0;
	public int animTime = 0; // time spent on this animation sequence
	public int blockCount = 0;
	public int focusedItem = 1; // indicates which item is chosen
	public int menuItemCount = 1;
	/**
	 * Top y of a menu's first item: 70 below a header image (drawFlags bit 1), otherwise 6. render
	 * also starts the clip there.
	 */
	public int menuTop = 0;
	/**
	 * Items built so far by updateMenu.
	 */
	public int laidOutCount = 0;
	/**
	 * Bit i is set when item i can take the focus.
	 */
	public int enabledMask = 0;
	// positions and sizes of items
	public int[] itemTargetPos;
	public int[] itemCurPos;
	public int[] itemSizes;
	/**
	 * Focused item remembered per screen id (36 screens), restored when updateMenu finishes
	 * building.
	 */
	public int[] savedFocus;
	public Image[] itemImages;
	/**
	 * Frame key drawn left of the focused item, with selectFrame on the right; drawMenuItem also
	 * keeps items at least as wide as the screen minus two of these frames.
	 */
	public int cursorFrame;
	public int selectFrame;
	/**
	 * Menu list shown by confirmation screen 27: 4 when leaving from screen 3, 5 when a used slot
	 * is picked on screen 26.
	 */
	public int confirmMenu = 0;
	/**
	 * Rank 0 to 2 that a new high score takes; set on screen 19 and used by screen 21 to shift the
	 * names.
	 */
	public int rankIndex;
	/**
	 * Direction items slide in from: 0 above, 1 below, 2 left, 3 right. render picks a random
	 * value on every switch.
	 */
	public int frameSpeed = 2;
	public int[] itemAltX;
	/**
	 * Vertical list scroll: listOffset is the target and slideOffset the value drawn.
	 */
	public int slideOffset;
	public int listOffset;
	/**
	 * Per-screen behaviour bits from screenFlags (resource D4); render and updateMenu read them
	 * bit by bit.
	 */
	public int drawFlags = 0;
	public int[] screenFlags;
	// text input state
	public int caretIndex;
	/**
	 * Copy of the name being edited by handleTextInput, one character per place.
	 */
	public StringBuffer inputBuffer;
	/**
	 * animTime of the last key in text entry, used for the multi-tap pause.
	 */
	public int inputStartTime;
	/**
	 * Digit key being cycled in text entry, or 0 when none.
	 */
	public int lastDigitKey;
	public int[] savedKeyMap;
	/**
	 * For each image id, the slot in images and the frame tables that holds it, or -1 when not
	 * loaded.
	 */
	public byte[] imageSlotOwner;
	/**
	 * Per slot and frame: source x and y in the image, width and height (bit 0x8000 set means
	 * drawn mirrored), and the offsets subtracted from the draw position.
	 */
	public short[][] frameDataX;
	public short[][] frameDataY;
	public short[][] frameWidths;
	public short[][] frameHeights;
	public short[][] frameOffsetX;
	public short[][] frameOffsetY;
	public Image[] images;
	/**
	 * Clip rectangle that drawFrame applies itself by trimming the source region.
	 */
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	/**
	 * Next image id that loadNextImage looks at.
	 */
	public int loadIndex = 0;
	/**
	 * Column of the string table read by loadStrings, 0 to 4.
	 */
	public byte language;
	/**
	 * For each string group 0 to 2, the pageTexts slot holding it, or -1.
	 */
	public byte[] groupSlots;
	/**
	 * Loaded strings: three slots, each an array with one group's strings.
	 */
	public StringBuffer[][] pageTexts;
	public int stringLoadIndex = 0;
	/**
	 * 19 menu lists of string keys from D2, read once by getMenu.
	 */
	public int[][] menuLists;
	/**
	 * Owning application; run() loops while its runState is nonzero.
	 */
	private GameHost gameHost;
	/**
	 * Set by hideNotify. render clears the screen and repaints while it is set, and clears it
	 * after a frame during which no further hide happened.
	 */
	public boolean exitRequested = false;
	public int hideCount = 0;

	/**
	 * Drives every frame on the canvas thread until gameHost.runState becomes 0. A frame is drawn
	 * only while the canvas is shown, and the wait on this monitor fills what is left of
	 * frameDelay, so a fast frame still lasts frameDelay ms while a slow one is not delayed
	 * further.
	 */
	public void run() {

		this.removeCommand(null);
		this.setFullScreenMode(true);
		Graphics graphics = this.getGraphics();

		while (this.gameHost.runState != 0) {
			if (this.isShown()) {
				this.frameStart = System.currentTimeMillis();
				this.render(graphics);
				this.flushGraphics();

				this.startTime = System.currentTimeMillis() - this.frameStart;
				// Example: frameDelay 100 and a 30 ms frame give a 70 ms wait; a 120 ms frame
				// skips the wait.
				if (this.startTime < this.frameDelay) {
					try {
						synchronized (this) {
							this.wait(this.frameDelay - this.startTime);
						}
						this.startTime = System.currentTimeMillis() - this.frameStart;
					} catch (Exception e) {
					}
				}
			}
			// Yielding on every pass keeps the loop from holding the processor while the canvas is
			// hidden and nothing is drawn.
			Thread.yield();
		}
		// Shutdown runs in this order: sound first, then destroyApp(false) and notifyDestroyed on
		// the host.
		this.silence();
		this.gameHost.destroyApp(false);
		this.gameHost.notifyDestroyed();
	}

	/**
	 * Stores the soft key captions; they are painted when render next reaches a frame with
	 * blinkPhase 0.
	 */
	public void setKeyLabels(StringBuffer left, StringBuffer right) {
		this.leftKeyLabel = left;
		this.rightKeyLabel = right;
	}

	public int getTrackSoundCount() {
		if (this.currentTrack == -1) {
			return 0;
		}
		// trackTable starts with a two-byte little-endian offset per track; track t uses
		// trackTable[2t] and trackTable[2t + 1]. The byte at that offset is the sound count, and
		// that many sound indices follow it.
		int trackOffset = (this.trackTable[this.currentTrack << 1] & 0xFF) + (this.trackTable[(this.currentTrack << 1) + 1] << 8);
		return this.trackTable[trackOffset];
	}

	/**
	 * Loads one sound of the current track per call, so render can advance the progress bar
	 * between sounds. It returns true when no track is loaded or once sequenceStep reaches the
	 * track's count. A failed load is swallowed and leaves sequenceStep as it was, so the same
	 * sound is tried again on the next call.
	 */
	public boolean loadNextSound() {
		if (this.currentTrack == -1) {
			return true;
		}
		int trackOffset = (this.trackTable[this.currentTrack << 1] & 0xFF) + (this.trackTable[(this.currentTrack << 1) + 1] << 8);
		int n = 0;

		byte soundIndex = this.trackTable[trackOffset + 1 + this.sequenceStep];
		try {
			InputStream soundStream = this.getClass().getResourceAsStream("S0");

			// soundRanges holds two entries per sound: [2s] is its start within resource "S0" and
			// [2s + 1] is its length. A fresh stream is opened for each sound because the skip
			// counts from the start of the resource.
			n = (int) soundStream.skip(n + this.soundRanges[soundIndex << 1]);
			this.loadPlayer(soundIndex, soundStream, this.soundRanges[1 + (soundIndex << 1)]);
			this.sequenceStep++;
		} catch (Exception e) {
		}
		return this.sequenceStep == this.getTrackSoundCount();
	}

	/**
	 * Makes trackIndex the loaded track, loading all its sounds in this call. A request for the
	 * track already loaded or for an index at or above trackLimit does nothing, and a different
	 * loaded track is unloaded first. currentTrack is set even when a sound failed, because the
	 * exception only ends the loading loop.
	 */
	public void loadTrack(int trackIndex) {
		if (this.currentTrack == trackIndex) {
			return;
		}
		if (trackIndex >= this.trackLimit) {
			return;
		}
		if (this.currentTrack != -1) {
			this.unloadTrack(false);
		}

		int trackOffset = (this.trackTable[trackIndex << 1] & 0xFF) + (this.trackTable[(trackIndex << 1) + 1] << 8);

		try {

			// The byte at the track's offset is its sound count, and trackOffset then walks the
			// sound indices that follow it.
			int count = this.trackTable[trackOffset++];
			while (count > 0) {
				byte soundIndex = this.trackTable[trackOffset++];

				InputStream soundStream = this.getClass().getResourceAsStream("S0");

				soundStream.skip(this.soundRanges[soundIndex << 1]);
				this.loadPlayer(soundIndex, soundStream, this.soundRanges[1 + (soundIndex << 1)]);
				--count;
			}
		} catch (Exception e) {
		}
		this.currentTrack = (byte) trackIndex;
	}

	/**
	 * Mutes and stops playback, then releases the player of every sound in the current track. With
	 * keepIndex false the track is forgotten (currentTrack -1). With true it stays current and
	 * sequenceStep goes back to 0, so loadNextSound loads the same sounds again, as render's
	 * loading branch does after hideNotify.
	 */
	public void unloadTrack(boolean keepIndex) {
		if (this.currentTrack == -1) {
			return;
		}
		this.setVolume(0, 0);
		this.setVolume(1, 0);
		this.stopSound(0);
		this.stopSound(1);

		int trackOffset = (this.trackTable[this.currentTrack << 1] & 0xFF) + (this.trackTable[(this.currentTrack << 1) + 1] << 8);

		int count = this.trackTable[trackOffset++];
		while (count != 0) {
			int soundIndex = this.trackTable[trackOffset++];
			this.releasePlayer(soundIndex);
			--count;
		}
		if (!keepIndex) {
			this.currentTrack = -1;
		} else {
			this.sequenceStep = 0;
		}
	}

	/**
	 * Allocates one empty player slot per sound index. A count of 0 or less leaves players null,
	 * which the playback methods check before any use.
	 */
	public void initPlayers(int nullCount, int playerCount) {
		if (playerCount <= 0) {
			return;
		}
		this.players = new Player[playerCount];
		this.playerCount = playerCount;
		this.playingPlayer = -1;
		for (int p = 0; p < this.playerCount; p++) {
			this.players[p] = null;
		}
	}

	/**
	 * Creates a MIDI player for a sound slot from its stream and yields until it reports
	 * PREFETCHED, so it can be started without delay later. A slot that already holds a player is
	 * left as it is.
	 */
	public void loadPlayer(int index, InputStream stream, int length) throws Exception {
		if (this.players[index] == null) {
			this.players[index] = Manager.createPlayer(stream, "audio/midi");
			this.players[index].prefetch();
			while (this.players[index].getState() != Player.PREFETCHED) {
				Thread.yield();
			}
		}
	}

	/**
	 * Starts the player of a sound index after stopping the one playing. Callers pass soundVolume
	 * as loop, so a volume setting of 0 plays nothing, and the level set afterwards is loop * 99,
	 * for example 99 for setting 1. The wait until STARTED comes before playingPlayer is set, so
	 * setVolume finds a running player; any failure leaves playingPlayer at -1.
	 */
	public void playSound(int index, int linearVolume, int loop, int loopCount) {
		if (this.players == null) {
			return;
		}
		if (loop == 0) {
			return;
		}
		if (index > this.playerCount) {
			return;
		}
		if (this.players[index] == null) {
			return;
		}
		try {
			this.stopSound(this.playingPlayer);

			this.players[index].setLoopCount(loopCount);
			this.players[index].start();
			while (this.players[index].getState() != Player.STARTED) {
				Thread.yield();
			}

			this.playingPlayer = index;

			this.setVolume(linearVolume, loop * 99);
		} catch (Exception e) {
			this.playingPlayer = -1;
		}
	}

	/**
	 * Sets the level of the playing player only. A level of 0 also mutes the player and any other
	 * level unmutes it, so a level change always undoes an earlier mute.
	 */
	public void setVolume(int nullArg, int linearVolume) {
		if (this.playingPlayer == -1) {
			return;
		}
		if (this.players == null) {
			return;
		}
		if (this.players[this.playingPlayer] != null) {
			try {
				VolumeControl volumeControl = (VolumeControl) this.players[this.playingPlayer]
						.getControl("VolumeControl");

				if (linearVolume == 0) {
					volumeControl.setMute(true);
				} else {
					volumeControl.setMute(false);
				}
				volumeControl.setLevel(linearVolume);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Steps a player down through stop, deallocate and close, yielding after each step until the
	 * player reports the next lower state, then empties its slot. Each step runs only from the
	 * state it expects, so a player that is only REALIZED goes straight to close. Errors are
	 * swallowed and leave the slot as it was.
	 */
	public void releasePlayer(int index) {
		if (this.players == null) {
			return;
		}

		try {
			if (this.players[index] != null) {
				if (this.players[index].getState() == Player.STARTED) {
					this.players[index].stop();
					while (this.players[index].getState() != Player.PREFETCHED) {
						Thread.yield();
					}
				}

				if (this.players[index].getState() == Player.PREFETCHED) {
					this.players[index].deallocate();
					while (this.players[index].getState() != Player.REALIZED) {
						Thread.yield();
					}
				}

				if (this.players[index].getState() == Player.REALIZED) {
					this.players[index].close();
					while (this.players[index].getState() != Player.CLOSED) {
						Thread.yield();
					}
				}

				this.players[index] = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stops the playing player and waits until it is back in PREFETCHED, the state from which it
	 * can be started again. playingPlayer is -1 afterwards in every case, even when stopping
	 * failed.
	 */
	public void stopSound(int nullIndex) {
		if (this.playingPlayer == -1) {
			return;
		}
		if (this.players == null) {
			return;
		}

		try {
			if (this.players[this.playingPlayer] != null && this.players[this.playingPlayer].getState() == Player.STARTED) {
				this.players[this.playingPlayer].stop();
				while (this.players[this.playingPlayer].getState() != Player.PREFETCHED) {
					Thread.yield();
				}
			}
		} catch (Exception e) {
		}
		this.playingPlayer = -1;
	}

	/**
	 * Mutes and stops whatever is playing. Both setVolume calls act on the same playing player,
	 * and the second stopSound returns at once because the first has already set playingPlayer to
	 * -1.
	 */
	public void silence() {
		this.setVolume(0, 0);
		this.setVolume(1, 0);
		this.stopSound(0);
		this.stopSound(1);
	}

	/**
	 * Reads four bytes at offset as a little-endian int. The three low bytes are made unsigned by
	 * adding 256 to negative values, while the top byte keeps its sign through the shift. Example:
	 * bytes 88, 0, 0, 0 give 88, the length value SaveData.loadAll checks.
	 */
	public static int readIntLE(byte[] buffer, int offset) {
		int i = buffer[offset++];
		if (i < 0) {
			i = 256 + i;
		}
		int j = buffer[offset++];
		if (j < 0) {
			j = 256 + j;
		}
		int k = buffer[offset++];
		if (k < 0) {
			k = 256 + k;
		}
		return i | j << 8 | k << 16 | buffer[offset] << 24;
	}

	/**
	 * Stores value as four little-endian bytes and returns the offset just past them. Example: 88
	 * at offset 0 writes 88, 0, 0, 0 and returns 4.
	 */
	public static int writeIntLE(int value, byte[] buffer, int offset) {
		buffer[offset++] = (byte) (value & 0xFF);
		buffer[offset++] = (byte) (value >> 8 & 0xFF);
		buffer[offset++] = (byte) (value >> 16 & 0xFF);
		buffer[offset++] = (byte) (value >> 24 & 0xFF);
		return offset;

	}

	public InputStream getResourceStream(String name) {
		return this.getClass().getResourceAsStream(name);
	}

	/**
	 * Returns the next byte, or -1 on an I/O error; at the end of the stream read() itself returns
	 * -1, which also ends up as -1.
	 */
	public static byte readByte(InputStream stream) {
		try {
			return (byte) stream.read();
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Reads a 16-bit little-endian value, low byte first and high byte shifted by 8. Example:
	 * bytes 0x34 and 0x12 give 0x1234. initialize uses it for the track table length.
	 */
	public static short readShort(InputStream stream) {
		short value = 0;
		try {
			value = (short) stream.read();
			value |= stream.read() << 8;
		} catch (Exception ex) {
		}
		return value;
	}

	/**
	 * Reads a 32-bit little-endian value from four bytes, low byte first; the key maps, screen
	 * flags and tutorial string keys are stored this way.
	 */
	public static int readInt(InputStream stream) {
		int value = 0;
		try {
			value = (short) stream.read();
			value |= stream.read() << 8;
			value |= stream.read() << 16;
			value |= stream.read() << 24;
		} catch (Exception ex) {
		}
		return value;
	}

	/**
	 * Fills count entries from offset on, one readByte call each; the array must have room for
	 * offset + count entries.
	 */
	public static void readBytes(InputStream stream, byte[] buffer, int offset, int count) {
		try {
			for (int k = 0; k < count; ++k) {
				buffer[offset++] = readByte(stream);
			}
		} catch (Exception ex) {
		}
	}

	public static void readShorts(InputStream stream, short[] buffer, int offset, int count) {
		try {
			for (int k = 0; k < count; ++k) {
				buffer[offset++] = readShort(stream);
			}
		} catch (Exception ex) {
		}
	}

	public static void readInts(InputStream stream, int[] buffer, int offset, int count) {
		try {
			for (int k = 0; k < count; ++k) {
				buffer[offset++] = readInt(stream);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns how many bytes the stream skipped, which may be fewer than count, or -1 on error.
	 */
	public static int skipBytes(InputStream stream, int count) {
		try {
			return (int) stream.skip(count);
		} catch (Exception ex) {
			return -1;
		}
	}

	public static void closeStream(InputStream stream) {
		try {
			stream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes length bytes of data as record index of the store, creating the store when needed.
	 * Record ids start at 1, so index 0 becomes record 1, and empty records are added until that
	 * id exists. Returns length on success, or -1 when the free space plus the record's current
	 * size is too small or a store operation throws; the store is closed before each return.
	 */
	public static int saveRecord(String storeName, int index, int length, byte[] data) {
		RecordStore recordStore = null;
		++index;
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			for (int numRecords = recordStore.getNumRecords(); numRecords < index; ++numRecords) {
				recordStore.addRecord(null, 0, 0);
			}
			if (recordStore.getSizeAvailable() + recordStore.getRecordSize(index) < length) {
				recordStore.closeRecordStore();
				return -1;
			}
			recordStore.setRecord(index, data, 0, length);
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
			return length;
		} catch (RecordStoreException ex) {
			length = -1;
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreException closeEx) {
			}
		}
		return length;
	}

	/**
	 * Reads record index + 1 of a store without creating the store. A missing store, too few
	 * records or a store error all give null, so callers must handle null.
	 */
	public static byte[] loadRecord(String storeName, int index) {
		RecordStore recordStore = null;
		byte[] buffer = null;
		++index;
		try {
			recordStore = RecordStore.openRecordStore(storeName, false);
			if (recordStore.getNumRecords() < index) {
				recordStore.closeRecordStore();
				return null;
			}
			buffer = recordStore.getRecord(index);
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException ex) {
			buffer = null;
		}
		return buffer;
	}

	/**
	 * Draws text at the nine positions within one pixel of (x, y), the centre included, in the
	 * current colour. The caller then draws the text once more in its main colour on top, which
	 * leaves a one-pixel outline around it.
	 */
	public static void drawOutlinedString(String text, Graphics graphics, int x, int y, int anchor) {
		for (int dx = -1; dx < 2; ++dx) {
			for (int dy = -1; dy < 2; ++dy) {
				graphics.drawString(text, x + dx, y + dy, anchor);
			}
		}
	}

	// mode bits: 1 = draw an outline, 2 = centre the block vertically around startY,
	// 4 = page through the text starting at textCarry, stopping past maxHeight.
	// In the text '@' ends a line, "&N" inserts lines[N - 1] and '\u00a7' is drawn as a space.
	public static int drawWrappedText(StringBuffer stringBuffer, Graphics graphics, int startX, int startY,
			int anchor, int fontFace, int fontStyle, int fontSize, int lineSpacing, int maxWidth, int maxHeight,
			int color, int mode, int outlineColor, int extra2) {
		// Splits the text at spaces into words and adds words to a line until the next word would
		// pass maxWidth, the text ends or a '@' word is met; each finished line is drawn at
		// startY, and startY then moves down by lineSpacing. It returns the y below the last line,
		// and with graphics null it only measures, leaving the widest line in itemWidth. Example:
		// three lines with lineSpacing 16 from startY 0 return 48.
		String string = stringBuffer.toString();

		// The font is built from the arguments on every call and kept in the static font, which
		// also serves the width measuring when graphics is null.
		font = Font.getFont(fontFace, fontStyle, fontSize);
		if (graphics != null) {
			graphics.setFont(font);
		}
		String word = "";
		int firstLineSpacing = lineSpacing;
		if ((mode & 0x4) != 0) {
			// Paging starts from textCarry, the offset left behind by the previous page.
			string = string.substring(textCarry);
		}
		int offset = 0;
		int consumed = 0;

		StringBuffer line = new StringBuffer();
		int strLen = string.length();
		itemWidth = 0;
		int originalY = startY;
		// For vertical centring the first pass only measures, from y 0; the recursive call at the
		// end then draws from originalY minus half of that height.
		if ((mode & 0x2) != 0) {
			startY = 0;
		}
		while (consumed < strLen) {
			// When no space remains, the last word runs to the end of the string.
			int space = string.indexOf(" ", offset);
			if (space == -1) {
				space = string.length() - 1;
			}
			word = string.substring(offset, space + 1);
			int at = -1;
			if ((at = word.indexOf("@")) != -1) {
				word = word.substring(0, at);
				++consumed;
			} else if (word.indexOf("&") != -1) {
				// A word containing '&' is expanded: the digits from its second character form N,
				// and the '&' with those digits is replaced in the string by lines[N - 1]. offset
				// stays where it is, so the inserted text is split into words on the next passes.
				// Example: "&2" with lines[1] holding "Ann" becomes "Ann".
				int val = 0;
				int i = 1;
				while (i < word.length()) {
					char c = word.charAt(i);
					if (c < '0' || c > '9') {
						break;
					}
					val = 10 * val + (c - '0');

					++i;
				}
				String rep = lines[val - 1].toString();
				string = new StringBuffer().append(string.substring(0, offset)).append(rep)
						.append(string.substring(offset + i)).toString();
				consumed += i;
				strLen += rep.length();
				word = "";
			} else {
				// Ordinary words advance offset past themselves and their trailing space.
				offset += word.length();
			}
			// width measures the pending line with the new word added.
			int width = font.stringWidth(new StringBuffer().append(word).append(line.toString()).toString())
					+ line.length() * 0;

			// A line is flushed when the new word would not fit, when the consumed text reaches
			// the end, or at a '@'. For '@', the text before it joins the line only if it fits,
			// and offset then skips past the '@'.
			if (width > maxWidth || consumed + line.length() >= strLen || at != -1) {
				if (at != -1) {
					if (width < maxWidth) {
						line.append(word);
						offset += at + 1;
					}
					word = "";
				}
				// In the centring pass (bit 2) nothing is drawn and itemWidth is not updated; only
				// the lines are counted.
				if ((mode & 0x2) == 0) {
					String lineText = line.toString().replace('\u00a7', ' ');
					if (graphics != null) {
						int shiftX = 0;
						if ((anchor & Graphics.HCENTER) != 0) {
							shiftX = lineText.length() * 0 >> 1;
						}
						if ((mode & 0x1) != 0) {
							graphics.setColor(outlineColor);
							drawOutlinedString(lineText, graphics, startX - shiftX, startY, anchor);
						}
						graphics.setColor(color);
						graphics.drawString(lineText, startX - shiftX, startY, anchor);
					}

					int strWidth = font.stringWidth(lineText) + lineText.length() * 0;
					if (strWidth > itemWidth) {
						itemWidth = strWidth;
					}
				}
				consumed += line.length();
				line.setLength(0);

				// firstLineSpacing tracks the height used including the next line, and the paging
				// limit compares that with maxHeight. Example: lineSpacing 16 and maxHeight 40
				// give 32 after the first line and 48 after the second, so two lines fit on a
				// page.
				startY += lineSpacing;
				firstLineSpacing += lineSpacing;
				if ((mode & 0x4) != 0 && firstLineSpacing > maxHeight) {

					break;
				}

			}
			// The word that overflowed starts the next line.
			line.append(word);
		}
		// Bit 2 is cleared (mask 0xFFFFFFFD) for the drawing pass, so the recursion happens only
		// once.
		if ((mode & 0x2) != 0) {
			return drawWrappedText(stringBuffer, graphics, startX, originalY - (startY >> 1), anchor, fontFace, fontStyle,
					fontSize, lineSpacing, maxWidth, maxHeight, color, mode & 0xFFFFFFFD, outlineColor, extra2);
		}
		// After a page, textCarry moves past the text shown when some remains, or goes back to 0
		// when the text is finished, so the next call shows the following page or starts again.
		if ((mode & 0x4) != 0) {
			if (consumed < strLen) {
				textCarry += offset - word.length();
			} else {
				textCarry = 0;
			}
		}
		return startY;
	}

	/**
	 * Clears the bar area, outlines it in color and fills the inner part in proportion to value /
	 * maxValue, inside a 2 px margin. Example: width 176 leaves 172 px inside, so 6 of 12 steps
	 * fill 86 px. maxValue must not be 0.
	 */
	public static void drawProgressBar(int x, int y, int width, int height, int value, int maxValue, int color,
			int fillColor, Graphics graphics) {
		int innerWidth = width - 4;

		graphics.setColor(16777215);
		graphics.fillRect(x, y, width, height);

		graphics.setColor(color);

		graphics.drawRect(x, y, width - 1, height - 1);

		int fillWidth = value * innerWidth / maxValue;

		graphics.setColor(fillColor);
		graphics.fillRect(x + 2, y + 2, fillWidth, height - 4);
	}


    // Maps a raw key code to an index into the active key map.
    public int mapKey(int key) {
        // KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND map to indices 0 to 11.
        if (key == KEY_NUM0) {
            return 0;
        }
        if (key == KEY_NUM1) {
            return 1;
        }
        if (key == KEY_NUM2) {
            return 2;
        }
        if (key == KEY_NUM3) {
            return 3;
        }
        if (key == KEY_NUM4) {
            return 4;
        }
        if (key == KEY_NUM5) {
            return 5;
        }
        if (key == KEY_NUM6) {
            return 6;
        }
        if (key == KEY_NUM7) {
            return 7;
        }
        if (key == KEY_NUM8) {
            return 8;
        }
        if (key == KEY_NUM9) {
            return 9;
        }
        if (key == KEY_STAR) {
            return 10;
        }
        if (key == KEY_POUND) {
            return 11;
        }
        if (key == 32768) {
            return 32;
        }
        if (key == 32769) {
            return 33;
        }
        if (key == -3) {
            return 20;
        }
        if (key == -4) {
            return 21;
        }
        if (key == -1) {
            return 18;
        }
        if (key == -2) {
            return 19;
        }
        if (key == -6) {
            return 15;
        }
        if (key == -7) {
            return 16;
        }
        if (key == -10) {
            return 12;
        }
        if (key == -8) {
            return 14;
        }
        // Game actions are tried only after every explicit code, so a code listed above keeps its
        // index even if the device also reports a game action for it.
        int gameAction = this.getGameAction(key);
        if (gameAction == UP) {
            return 23;
        }
        if (gameAction == DOWN) {
            return 24;
        }
        if (gameAction == LEFT) {
            return 25;
        }
        if (gameAction == RIGHT) {
            return 26;
        }
        if (gameAction == FIRE) {
            return 27;
        }
        if (gameAction == GAME_A) {
            return 28;
        }
        if (gameAction == GAME_B) {
            return 29;
        }
        if (gameAction == GAME_C) {
            return 30;
        }
        if (gameAction == GAME_D) {
            return 31;
        }
        // Keys matched by none of the above get index 34, so every key map assigned to keyMap
        // needs at least 35 entries.
        return 34;
    }


    /**
     * Queues the release bits that the active keyMap gives this key's index.
     */
    public void KEYRELEASED(int key) {
        this.queueRelease(this.keyMap[this.mapKey(key)]);
    }


    /**
     * Queues the press bits and tracks repeats for multi-tap text entry. Example: the first press
     * of a digit gives charIndex 1, which handleTextInput resets to 0 for the new digit; a second
     * and third press of the same code raise it to 1 and 2, selecting that digit's second and
     * third characters.
     */
    public void KEYPRESSED(int key) {
        this.lastKeyTick = this.blinkPhase;
        if (this.lastKey == key) {
            ++this.charIndex;
        } else {
            this.charIndex = 1;
        }
        this.lastKey = key;
        this.queuePress(this.keyMap[this.mapKey(key)]);
    }


    // Records a press in the 16-slot key ring buffer.
    public void queuePress(int bits) {
        // Each event takes its own slot, so a press and a release that both happen between two
        // frames are still seen one frame apart by advanceQueue, while heldKeys changes at once
        // for updateKeys. Sixteen unread events wrap the tail onto unread slots, whose bits are
        // then ORed together.
        this.heldKeys |= bits;
        this.pressQueue[this.queueTail] |= bits;
        this.queueTail = this.queueTail + 1 & 0xf;
    }


    // Records a release in the 16-slot key ring buffer.
    public void queueRelease(int bits) {
        this.heldKeys &= ~bits;
        this.releaseQueue[this.queueTail] |= bits;
        this.queueTail = this.queueTail + 1 & 0xf;
    }


    /**
     * Samples heldKeys directly, without the queue, and derives the edge: keysPressed holds the
     * bits held now that were not held at the previous call. Example: previous 0x04 and now 0x14
     * give 0x10. A press and release that both fall between two calls are not seen.
     */
    public void updateKeys() {
        this.keysDown = this.heldKeys;
        this.keysPressed = (this.keysDown ^ this.keysPrev) & this.keysDown;
        this.keysPrev = this.keysDown;
    }


    // Consumes one slot of the key ring buffer and derives the newly pressed keys.
    public void advanceQueue() {
        // The slot's release bits are cleared before its press bits are added, so a slot holding
        // both leaves the key held. The slot is zeroed for reuse, and queueHead stops at
        // queueTail, so an empty queue leaves queuedKeys as it is.
        this.queuedKeys &= ~this.releaseQueue[this.queueHead];
        this.queuedKeys |= this.pressQueue[this.queueHead];
        this.releaseQueue[this.queueHead] = this.pressQueue[this.queueHead] = 0;
        if (this.queueHead != this.queueTail) {
            this.queueHead = this.queueHead + 1 & 0xf;
        }
        this.keysDown = this.queuedKeys;
        this.keysPressed = (this.keysDown ^ this.keysPrev) & this.keysDown;
        this.keysPrev = this.keysDown;
    }


    /**
     * Empties the queue and every key state. queueHead is set to 15, one slot behind queueTail 0,
     * so the next advanceQueue reads the cleared slot 15 and then moves the head to slot 0, where
     * new events land.
     */
    public void resetKeys() {
        this.blinkPhase = 0;
        // blinkPhase is also the tick that KEYPRESSED stores in lastKeyTick, and this loop leaves it
        // at 16.
        while (this.blinkPhase < 16) {
            this.pressQueue[this.blinkPhase] = this.releaseQueue[this.blinkPhase] = 0;
            this.blinkPhase++;
        }
        this.charIndex = 0;
        this.lastKeyTick = 0;
        this.lastKey = 0;
        this.keysPressed = 0;
        this.keysPrev = 0;
        this.keysDown = 0;
        this.queuedKeys = 0;
        this.heldKeys = 0;
        this.queueTail = 0;
        this.queueHead = 15;
    }


    /**
     * Loads the piece tables and allocates the board work arrays; render calls it on the board
     * screen when loaded is 0. D2 supplies 1680 bytes of shapes (8 orientations x 210) followed by
     * eight tables with one byte per shape, read in the order below, and D3 gives 19 string keys
     * for the tutorial steps. Sizes follow the game: 196 board cells, 21 shapes per player (42 in
     * pieceIds), 40 placements of 8 bytes and 21 best entries of 8 bytes.
     */
    public void loadResources() {
        this.pieceShapes = new byte[1680];
        InputStream stream = this.getResourceStream("D2");
        readBytes(stream, this.pieceShapes, 0, 1680);
        this.pieceWidths = new byte[21];
        this.pieceHeights = new byte[21];
        this.trayColumnOffsets = new byte[21];
        this.trayRowOffsets = new byte[21];
        this.pieceSizes = new byte[21];
        this.sizeRanks = new byte[21];
        this.edgeCounts = new byte[21];
        this.orientationCaps = new byte[21];
        readBytes(stream, this.pieceWidths, 0, 21);
        readBytes(stream, this.pieceHeights, 0, 21);
        readBytes(stream, this.trayColumnOffsets, 0, 21);
        readBytes(stream, this.trayRowOffsets, 0, 21);
        readBytes(stream, this.pieceSizes, 0, 21);
        readBytes(stream, this.sizeRanks, 0, 21);
        readBytes(stream, this.edgeCounts, 0, 21);
        readBytes(stream, this.orientationCaps, 0, 21);
        closeStream(stream);
        this.tutorialTexts = new int[19];
        InputStream layoutStream = this.getResourceStream("D3");
        readInts(layoutStream, this.tutorialTexts, 0, 19);
        closeStream(layoutStream);
        this.pieceCount = new int[2];
        this.selectedPiece = new int[2];
        this.shapeDx = new int[5];
        this.shapeDy = new int[5];
        this.levelCounts = new int[4];
        this.bestAnchorX = new int[4];
        this.bestAnchorY = new int[4];
        this.pieceRow = new int[2];
        this.candidateX = new int[5];
        this.candidateY = new int[5];
        this.pageCounts = new int[5];
        this.pageStarts = new int[5];
        this.libertyX = new int[8];
        this.libertyY = new int[8];
        this.foundX = new int[8];
        this.foundY = new int[8];
        this.pieceScreenX = new short[21];
        this.pieceScreenY = new short[21];
        this.firstMove = new byte[2];
        this.anchors = new byte[100];
        this.rowStarts = new byte[21];
        this.shapeCells = new byte[25];
        this.cellB = new byte[25];
        this.emptyPattern = new byte[25];
        this.board = new byte[196];
        this.boardBackup = new byte[196];
        this.boardScratch = new byte[196];
        this.placements = new byte[320];
        this.bestPlacements = new byte[168];
        this.bestShapes = new byte[21];
        this.pieceIds = new byte[42];
        this.compactIds = new byte[21];
        this.sortedShapes = new byte[21];
        this.tallyX = new byte[80];
        this.tallyY = new byte[80];
        this.tallySums = new byte[80];
    }


    /**
     * Resets play state for a new game. Board cells must already be clear, as reset makes them,
     * because only the two start markers are written here. difficulty maps to aiLevel as 0 to 0, 1
     * and 2 to 1, and 3 and 4 to 2.
     */
    public void initGame() {
        if (this.difficulty == 2) {
            this.aiLevel = 1;
        } else if (this.difficulty == 3) {
            this.aiLevel = 2;
        } else if (this.difficulty == 4) {
            this.aiLevel = 2;
        } else {
            this.aiLevel = this.difficulty;
        }
        this.planCycle = 0;
        this.planCount = 0;
        // The board screen reads held-key bits through gameKeyMap.
        this.keyMap = this.gameKeyMap;
        this.scoreCount = 0;
        this.pickCount = 0;
        this.mode = 0;
        this.lastState = 0;
        this.cellSize = 0;
        this.row = 0;
        this.loopIndex = 0;
        this.opponentCanMove = 1;
        this.turnsAlternate = 1;
        this.passShown = 0;
        this.dragging = 0;
        this.cursorX = 0;
        this.cursorY = 0;
        this.lastTrayRow = 0;
        this.scroll = 0;
        this.redraw = 1;
        this.layoutMode = 0;
        this.aiState = 0;
        this.bonusFound = 0;
        this.lastWasSingle = 0;
        this.loopIndex = 0;
        while (this.loopIndex < 25) {
            this.emptyPattern[this.loopIndex] = 0;
            this.loopIndex++;
        }
        // The board sits at (18, 3); the tray starts 4 px to its right and 147 px down and is 140
        // px wide.
        this.boardX = 18;
        this.boardY = 3;
        this.menuX = this.boardX + 4;
        this.menuY = 147;
        this.panelWidth = 140;
        this.buttonFlags |= 2;
        this.quarterTurn = 0;
        this.mirrored = 0;
        // playerIndex is set to the side that should not start, because switchPlayer below flips
        // it and also sets the stone and mark codes; colorScheme 0 therefore starts with player 0.
        if (this.colorScheme == 0) {
            this.playerIndex = 1;
        } else {
            this.playerIndex = 0;
        }
        this.visibleRow = 0;
        this.firstRow = 0;
        this.expandedVisibleRow = 0;
        this.expandedFirstRow = 0;
        this.loopIndex = 0;
        while (this.loopIndex < 21) {
            // Both players start with the same order 0 to 20 in their halves of pieceIds.
            this.pieceIds[this.loopIndex] = (byte) this.loopIndex;
            this.pieceIds[this.loopIndex + 21] = (byte) this.loopIndex;
            this.pieceScreenX[this.loopIndex] = 0;
            this.pieceScreenY[this.loopIndex] = 0;
            this.loopIndex++;
        }
        this.loopIndex = 0;
        while (this.loopIndex < 2) {
            this.pieceCount[this.loopIndex] = 21;
            this.selectedPiece[this.loopIndex] = 0;
            this.pieceRow[this.loopIndex] = 0;
            this.firstMove[this.loopIndex] = 1;
            this.loopIndex++;
        }
        // Starting corner markers
        this.board[60] = -1;
        // Index 60 is cell (4, 4) and 135 is (9, 9), the cells a first piece must cover (player 1
        // at (4, 4), player 0 at (9, 9) in checkMove); drawBoard shows -1 and -2 as frames 7 and
        // 8.
        this.board[135] = -2;
        this.switchPlayer();
        this.layoutPieces();
        this.done = 0;
    }


    /**
     * Applies this frame's keysPressed to the board screen in one of two modes: while dragging is
     * 1 the keys move, turn or place the held piece, otherwise they move the selection through the
     * tray. Only one action is taken per frame, the first in the if-chain. In the tutorial
     * (gameMode 0) some steps switch to text screen 34 at once, and picking up is allowed only for
     * the piece a step asks for.
     */
    public void handleInput() {
        if (this.dragging == 1) {
            // The first key after a blink animation ends it and requests a full repaint.
            if (this.animating == 1) {
                this.redraw = 1;
                this.animating = 0;
            }
            if (this.gameMode == 0 && (this.tutorialStep == 7 || this.tutorialStep == 11)) {
                this.nextScreen = 34;
                this.screen = 34;
            }
            // Bit 0x2000 counts the stones and opens score screen 33, except in the tutorial.
            if ((this.keysPressed & 0x2000) != 0) {
                if (this.gameMode != 0) {
                    this.countStones();
                    this.screen = 33;
                    this.nextScreen = 33;
                }
            } else if ((this.keysPressed & 0x10) != 0) {
                // Bit 0x10 tries to place the piece. checkMove reads shapeCells, which
                // updateFrame's drawing of the held piece (drawPieceShape mode 1) rebuilds every
                // frame in the current orientation; the repaint afterwards erases the piece at its
                // last position.
                this.checkMove();
                this.repaintBoardWindow(this.cursorX - 10, this.cursorY - 10);
            } else if ((this.keysPressed & 0x4000) != 0) {
                // Bit 0x4000 puts the piece back in the tray and repaints the board.
                this.redraw = 1;
                this.dragging = 0;
                this.repaintBoardWindow(this.cursorX - 10, this.cursorY - 10);
            } else if (this.keysPressed != 0) {
                // The 70x70 window one cell up-left of the cursor is repainted before the move,
                // erasing the piece image drawn there.
                this.repaintBoardWindow(this.cursorX - 10, this.cursorY - 10);
                if ((this.keysPressed & 4) != 0) {
                    this.cursorY -= 10;
                } else if ((this.keysPressed & 8) != 0) {
                    this.cursorY += 10;
                } else if ((this.keysPressed & 1) != 0) {
                    this.cursorX -= 10;
                } else if ((this.keysPressed & 2) != 0) {
                    this.cursorX += 10;
                } else if ((this.keysPressed & 0x10000) != 0) {
                    // quarterTurn cycles through 0 to 3 in both directions, wrapping at the ends.
                    if (this.quarterTurn > 0) {
                        this.quarterTurn--;
                    } else {
                        this.quarterTurn = 3;
                    }
                } else if ((this.keysPressed & 0x20000) != 0) {
                    if (this.quarterTurn < 3) {
                        this.quarterTurn++;
                    } else {
                        this.quarterTurn = 0;
                    }
                } else if ((this.keysPressed & 0x8000) != 0) {
                    // Both branches toggle mirrored and swap quarterTurn between 0 and 2. Turns 1
                    // and 3 are left as they are.
                    if (this.mirrored == 1) {
                        this.mirrored = 0;
                        if (this.quarterTurn == 2) {
                            this.quarterTurn = 0;
                        } else if (this.quarterTurn == 0) {
                            this.quarterTurn = 2;
                        }
                    } else {
                        this.mirrored = 1;
                        if (this.quarterTurn == 0) {
                            this.quarterTurn = 2;
                        } else if (this.quarterTurn == 2) {
                            this.quarterTurn = 0;
                        }
                    }
                }
                // After any move, turn or flip the piece is reloaded in its new orientation and
                // pulled back inside the board.
                this.clampShape();
            }
        } else {
            if (this.gameMode == 0) {
                if (this.tutorialStep == 1 || this.tutorialStep == 2 || this.tutorialStep == 3 || this.tutorialStep == 9 || this.tutorialStep == 13 || this.tutorialStep == 14 || this.tutorialStep == 15 || this.tutorialStep == 16) {
                    this.nextScreen = 34;
                    this.screen = 34;
                }
                if (this.tutorialStep == 17) {
                    this.keyMap = this.menuKeyMap;
                    this.nextScreen = 30;
                    this.screen = 30;
                    this.unloadString(2);
                }
            }
            // Up and down change the tray row, select that row's first piece and move the visible
            // row by one; drawTray's call to clampRows later scrolls the display if needed.
            if ((this.keysPressed & 4) != 0) {
                if (this.pieceRow[this.playerIndex] > 0) {
                    this.pieceRow[this.playerIndex]--;
                    this.selectedPiece[this.playerIndex] = this.rowStarts[this.pieceRow[this.playerIndex]];
                    this.visibleRow--;
                    this.expandedVisibleRow--;
                }
            } else if ((this.keysPressed & 8) != 0) {
                if (this.pieceRow[this.playerIndex] < this.lastTrayRow) {
                    this.pieceRow[this.playerIndex]++;
                    this.selectedPiece[this.playerIndex] = this.rowStarts[this.pieceRow[this.playerIndex]];
                    this.visibleRow++;
                    this.expandedVisibleRow++;
                }
            } else if ((this.keysPressed & 1) != 0) {
                // Left and right step through tray positions, also moving up or down a row when
                // crossing a row boundary taken from rowStarts.
                if (this.selectedPiece[this.playerIndex] > 0) {
                    this.selectedPiece[this.playerIndex]--;
                    if (this.selectedPiece[this.playerIndex] <= this.rowStarts[this.pieceRow[this.playerIndex]] - 1 && this.pieceRow[this.playerIndex] - 1 >= 0) {
                        this.pieceRow[this.playerIndex]--;
                        this.visibleRow--;
                        this.expandedVisibleRow--;
                    }
                }
            } else if ((this.keysPressed & 2) != 0) {
                if (this.selectedPiece[this.playerIndex] < this.pieceCount[this.playerIndex] - 1) {
                    this.selectedPiece[this.playerIndex]++;
                    // Reaching the next row's start moves down a row. This reads
                    // rowStarts[pieceRow + 1], so rowStarts needs an entry past the current row.
                    if (this.selectedPiece[this.playerIndex] >= this.rowStarts[this.pieceRow[this.playerIndex] + 1]) {
                        this.pieceRow[this.playerIndex]++;
                        this.visibleRow++;
                        this.expandedVisibleRow++;
                    }
                }
            } else if ((this.keysPressed & 0x1000) != 0) {
                // Bit 0x1000 toggles the tray between the collapsed row below the board and the
                // expanded panel over it, laying the pieces out again for the new menuY.
                if (this.layoutMode == 0) {
                    this.menuY = 8;
                    this.layoutPieces();
                    this.layoutMode = 1;
                } else {
                    this.menuY = 147;
                    this.layoutPieces();
                    this.layoutMode = 0;
                }
                this.redraw = 1;
            } else if ((this.keysPressed & 0x2000) != 0) {
                if (this.gameMode != 0) {
                    this.countStones();
                    this.screen = 33;
                    this.nextScreen = 33;
                }
            } else if ((this.keysPressed & 0x10) != 0) {
                // Picking up a piece first collapses an expanded tray and resets the orientation,
                // then puts the 5x5 grid's corner on cell (4, 4), or on (3, 4) in tutorial step 6.
                if (this.layoutMode == 1) {
                    this.layoutMode = 0;
                    this.menuY = 147;
                    this.layoutPieces();
                    this.redraw = 1;
                }
                this.mirrored = 0;
                this.quarterTurn = 0;
                if (this.gameMode == 0) {
                    if (this.tutorialStep == 6) {
                        this.cursorX = this.boardX + 30;
                        this.cursorY = this.boardY + 40;
                    } else {
                        this.cursorX = this.boardX + 40;
                        this.cursorY = this.boardY + 40;
                    }
                } else {
                    this.cursorX = this.boardX + 40;
                    this.cursorY = this.boardY + 40;
                }
                this.dragging = 1;
                // The tutorial only allows picking up the piece it asks for
                if (this.gameMode == 0) {
                    if (this.tutorialStep < 4) {
                        this.dragging = 0;
                    }
                    if (this.tutorialStep == 4) {
                        if (this.selectedPiece[this.playerIndex] != 3) {
                            this.dragging = 0;
                        } else {
                            this.nextScreen = 34;
                            this.screen = 34;
                        }
                    }
                    if (this.tutorialStep == 6) {
                        if (this.selectedPiece[this.playerIndex] != 4) {
                            this.dragging = 0;
                        } else {
                            this.nextScreen = 34;
                            this.screen = 34;
                        }
                    }
                    if (this.tutorialStep == 10) {
                        if (this.selectedPiece[this.playerIndex] != 9) {
                            this.dragging = 0;
                        } else {
                            this.nextScreen = 34;
                            this.screen = 34;
                        }
                    }
                }
            }
        }
    }


    /**
     * Clears every board cell and the busy indicator before initGame, which writes only the start
     * markers.
     */
    public void reset() {
        this.loopIndex = 0;
        while (this.loopIndex < 196) {
            this.board[this.loopIndex] = 0;
            this.loopIndex++;
        }
        this.spinner = 0;
        this.initGame();
    }


    /**
     * Drops the game arrays and the board images (image ids 0 and 1) before quitting;
     * loadResources must run again before any board method is used.
     */
    public void releaseResources() {
        this.pieceShapes = null;
        this.candidateX = null;
        this.candidateY = null;
        this.pieceIds = null;
        this.compactIds = null;
        this.pieceScreenX = null;
        this.pieceScreenY = null;
        this.pieceWidths = null;
        this.pieceHeights = null;
        this.trayColumnOffsets = null;
        this.trayRowOffsets = null;
        this.rowStarts = null;
        this.shapeCells = null;
        this.cellB = null;
        this.emptyPattern = null;
        this.board = null;
        this.boardBackup = null;
        this.boardScratch = null;
        this.pieceCount = null;
        this.selectedPiece = null;
        this.firstMove = null;
        this.pieceRow = null;
        this.bestShapes = null;
        this.bestPlacements = null;
        this.placements = null;
        this.sizeRanks = null;
        this.anchors = null;
        this.shapeDx = null;
        this.shapeDy = null;
        this.pageCounts = null;
        this.pageStarts = null;
        this.libertyX = null;
        this.libertyY = null;
        this.foundX = null;
        this.foundY = null;
        this.sortedShapes = null;
        this.unloadImage(0);
        this.unloadImage(1);
        System.gc();
    }


    /**
     * Draws the side art and the board outline. Each side is a column of frames every 33 px down
     * the 208 px screen: frame difficulty of image 1 on the left and frame 5 + difficulty on the
     * right, by drawFrame's key format with the image id in the high 16 bits. The 141x141 area at
     * (boardX, 3) is then filled for the 14 cells of 10 px.
     */
    public void drawBoardFrame() {
        for (int y = 0; y < 208; y += 33) {
            this.drawFrame(-75 + (this.boardX - 3), y, 65536 + this.difficulty, this.graphics, this.bufferGraphics);
        }
        for (int y = 0; y < 208; y += 33) {
            this.drawFrame(this.boardX - 3 + 140 + 75 + 7, y, 65541 + this.difficulty, this.graphics, this.bufferGraphics);
        }
        this.graphics.setColor(16777215);
        this.graphics.drawRect(this.boardX - 3, 0, 146, 207);
        this.graphics.setColor(0);
        this.graphics.drawRect(this.boardX - 1, 2, 142, 142);
        this.graphics.setColor(16777215);
        this.graphics.fillRect(this.boardX, 3, 141, 141);
    }


    // Draws the piece tray with its scroll arrows and the selection box.
    public void drawTray() {
        int arrowY;
        if (this.layoutMode == 1) {
            arrowY = 202;
        } else {
            arrowY = 208 - this.menuY - 2;
        }
        if ((this.buttonFlags & 1) != 0) {
            this.drawFrame(this.menuX - 15 + this.panelWidth, this.menuY, 11, this.graphics, this.bufferGraphics);
        }
        if ((this.buttonFlags & 2) != 0) {
            if (this.layoutMode == 1) {
                this.drawFrame(this.menuX - 15 + this.panelWidth, arrowY - 7, 12, this.graphics, this.bufferGraphics);
            } else {
                this.drawFrame(this.menuX - 15 + this.panelWidth, arrowY - 3 + this.menuY - 7, 12, this.graphics, this.bufferGraphics);
            }
        }
        int expandedRows = 3;
        int collapsedRows = 1;
        // lastTrayRow is the last row index, so at most lastTrayRow + 1 rows exist. The expanded tray
        // shows up to 3 of them and the collapsed tray 1.
        if (expandedRows > this.lastTrayRow) {
            expandedRows = this.lastTrayRow + 1;
        }
        if (this.layoutMode == 1) {
            if (expandedRows > this.lastTrayRow) {
                this.buttonFlags &= ~1;
                this.buttonFlags &= ~2;
            } else if (this.pieceRow[this.playerIndex] != this.lastTrayRow && this.expandedAtLastRow != 1) {
                this.buttonFlags |= 2;
            } else {
                this.buttonFlags &= ~2;
                if (this.pieceRow[this.playerIndex] == this.lastTrayRow) {
                    this.expandedAtLastRow = 1;
                }
                if (this.expandedVisibleRow == -1 && this.expandedAtLastRow == 1) {
                    this.expandedAtLastRow = 0;
                }
            }
            if (expandedRows > this.lastTrayRow) {
                expandedRows = this.lastTrayRow + 1;
            }
            if (this.expandedFirstRow > 0) {
                this.buttonFlags |= 1;
            } else {
                this.buttonFlags &= ~1;
            }
        } else {
            if (collapsedRows > this.lastTrayRow) {
                this.buttonFlags &= ~1;
                this.buttonFlags &= ~2;
            } else if (this.pieceRow[this.playerIndex] != this.lastTrayRow && this.atLastRow != 1) {
                this.buttonFlags |= 2;
            } else {
                this.buttonFlags &= ~2;
                if (this.pieceRow[this.playerIndex] == this.lastTrayRow) {
                    this.atLastRow = 1;
                }
                if (this.visibleRow == -1 && this.atLastRow == 1) {
                    this.atLastRow = 0;
                }
            }
            if (collapsedRows > this.lastTrayRow) {
                collapsedRows = this.lastTrayRow + 1;
            }
            if (this.firstRow > 0) {
                this.buttonFlags |= 1;
            } else {
                this.buttonFlags &= ~1;
            }
        }
        this.scroll = this.panelWidth;
        this.clampRows();
        this.scroll = this.panelWidth;
        if (this.layoutMode == 1) {
            for (int index = this.rowStarts[this.expandedFirstRow]; index < this.rowStarts[this.expandedFirstRow + expandedRows]; index++) {
                byte pieceId = this.pieceIds[index + 21 * this.playerIndex];
                if (this.playerIndex == 0) {
                    this.drawPieceShape(this.pieceScreenX[index], this.pieceScreenY[index] - 6 - this.expandedFirstRow * 53, pieceId, 4, 0, 10);
                } else {
                    this.drawPieceShape(this.pieceScreenX[index], this.pieceScreenY[index] - 6 - this.expandedFirstRow * 53, pieceId, 5, 0, 10);
                }
            }
        } else {
            for (int index = this.rowStarts[this.firstRow]; index < this.rowStarts[this.firstRow + collapsedRows]; index++) {
                byte pieceId = this.pieceIds[index + 21 * this.playerIndex];
                if (this.playerIndex == 0) {
                    this.drawPieceShape(this.pieceScreenX[index], this.pieceScreenY[index] - this.firstRow * 53, pieceId, 4, 0, 10);
                } else {
                    this.drawPieceShape(this.pieceScreenX[index], this.pieceScreenY[index] - this.firstRow * 53, pieceId, 5, 0, 10);
                }
            }
        }
        this.graphics.setColor(0);
        if (this.layoutMode == 1) {
            int rowOffset = this.expandedVisibleRow * 53;
            byte pieceId = this.pieceIds[this.selectedPiece[this.playerIndex] + 21 * this.playerIndex];
            this.graphics.drawRect(this.pieceScreenX[this.selectedPiece[this.playerIndex]] - 3, this.menuY - 1 + rowOffset + (5 - this.pieceHeights[pieceId]) * 10, this.pieceWidths[pieceId] * 10 + 8, this.pieceHeights[pieceId] * 10 + 1);
        } else {
            int rowOffset = this.visibleRow * 53;
            byte pieceId = this.pieceIds[this.selectedPiece[this.playerIndex] + 21 * this.playerIndex];
            this.graphics.drawRect(this.pieceScreenX[this.selectedPiece[this.playerIndex]] - 3, this.menuY + rowOffset + (5 - this.pieceHeights[pieceId]) * 10, this.pieceWidths[pieceId] * 10 + 8, this.pieceHeights[pieceId] * 10 + 1);
        }
    }


    // Keeps the visible tray row inside the shown page, scrolling the page when needed.
    public void clampRows() {
        int expandedRows = 3;
        int collapsedRows = 1;
        collapsedRows--;
        expandedRows--;
        if (this.expandedVisibleRow > expandedRows) {
            this.expandedVisibleRow = (byte) expandedRows;
            this.expandedFirstRow++;
        }
        if (this.expandedVisibleRow < 0 && this.expandedFirstRow > 0) {
            this.expandedVisibleRow = 0;
            this.expandedFirstRow--;
        }
        if (this.visibleRow > collapsedRows) {
            this.visibleRow = (byte) collapsedRows;
            this.firstRow++;
        }
        if (this.visibleRow < 0 && this.firstRow > 0) {
            this.visibleRow = 0;
            this.firstRow--;
        }
    }

    // Game canvas: draws the 14x14 board and the piece tray, and applies a placed piece.


    public void drawBoard() {
        for (int cellRow = 0; cellRow < 14; ++cellRow) {
            for (int cellCol = 0; cellCol < 14; ++cellCol) {
                int offX = cellCol * 10;
                int offY = cellRow * 10;
                int idx = cellRow * 14 + cellCol;
                if (animating == 0) {
                    if (board[idx] == 11) {
                        board[idx] = 1;
                    }
                    if (board[idx] == 13) {
                        board[idx] = 3;
                    }
                }
                if (board[idx] == -1) {
                    drawFrame(boardX + offX, boardY + offY, 7, graphics, bufferGraphics);
                } else if (board[idx] == -2) {
                    drawFrame(boardX + offX, boardY + offY, 8, graphics, bufferGraphics);
                } else if (board[idx] == 0 || board[idx] == 2 || board[idx] == 4 || board[idx] == 6 || board[idx] == 11 || board[idx] == 13) {
                    drawFrame(boardX + offX, boardY + offY, 6, graphics, bufferGraphics);
                } else if (board[idx] == 1) {
                    drawFrame(boardX + offX - 1, boardY + offY - 1, 0, graphics, bufferGraphics);
                } else if (board[idx] == 3) {
                    drawFrame(boardX + offX - 1, boardY + offY - 1, 1, graphics, bufferGraphics);
                }
                // target cells shown during the tutorial steps
                if (gameMode == 0) {
                    if (tutorialStep == 5 && moveState == 0) {
                        if (cellCol == 9 && cellRow == 9) {
                            drawFrame(boardX + offX, boardY + offY, 10, graphics, bufferGraphics);
                        }
                        if ((cellCol == 8 && cellRow == 9) || (cellCol == 8 && cellRow == 8)) {
                            drawFrame(boardX + offX, boardY + offY, 9, graphics, bufferGraphics);
                        }
                    }
                    if (tutorialStep == 8 && moveState == 0 && ((cellCol == 6 && cellRow == 7) || (cellCol == 7 && cellRow == 7) || (cellCol == 7 && cellRow == 6) || (cellCol == 7 && cellRow == 5))) {
                        drawFrame(boardX + offX, boardY + offY, 9, graphics, bufferGraphics);
                    }
                    if (tutorialStep == 12 && moveState == 0 && ((cellCol == 5 && cellRow == 8) || (cellCol == 4 && cellRow == 8) || (cellCol == 4 && cellRow == 9) || (cellCol == 3 && cellRow == 9) || (cellCol == 2 && cellRow == 9))) {
                        drawFrame(boardX + offX, boardY + offY, 9, graphics, bufferGraphics);
                    }
                }
            }
        }
    }


    public void drawPieceShape(int x, int y, int shape, int image, int mode, int cell) {
        System.arraycopy(emptyPattern, 0, shapeCells, 0, 25);
        for (int r = 0; r < 5; ++r) {
            byte dx;
            byte dy;
            if (mode == 0) {
                dx = pieceShapes[shape * 10 + (r << 1)];
                dy = pieceShapes[shape * 10 + (r << 1) + 1];
            } else {
                // Mode 1 reads from a block of 210 bytes (21 shapes of 10 bytes) chosen by (mirrored
                // << 2) + quarterTurn. For example, mirrored 1 and quarterTurn 2 give block 6, which starts at
                // offset 1260.
                dx = pieceShapes[210 * ((mirrored << 2) + quarterTurn) + shape * 10 + (r << 1)];
                dy = pieceShapes[210 * ((mirrored << 2) + quarterTurn) + shape * 10 + (r << 1) + 1];
            }
            if (dx != -1) {
                if (mode == 0) {
                    shapeCells[(dy + trayRowOffsets[shape]) * 5 + (dx + trayColumnOffsets[shape])] = 1;
                } else {
                    shapeCells[dy * 5 + dx] = 1;
                }
            }
        }
        if (gameMode == 0 && (tutorialStep == 4 && shape == 3 || tutorialStep == 6 && shape == 5 || tutorialStep == 10 && shape == 11)) {
            graphics.setColor(16711680);
            for (int r = 0; r < 5; ++r) {
                for (int c = 0; c < 5; ++c) {
                    if (shapeCells[r * 5 + c] == 1) {
                        graphics.fillRect(x + c * cell, y + r * cell, cell + 2, cell + 2);
                    }
                }
            }
        }
        if (dragging == 1 && mode == 1) {
            graphics.setColor(16711680);
            for (int r = 0; r < 5; ++r) {
                for (int c = 0; c < 5; ++c) {
                    if (shapeCells[r * 5 + c] == 1) {
                        graphics.fillRect(x + c * cell, y + r * cell, cell + 2, cell + 2);
                    }
                }
            }
        }
        for (int r = 0; r < 5; ++r) {
            for (int c = 0; c < 5; ++c) {
                if (shapeCells[r * 5 + c] == 1) {
                    drawFrame(x + c * cell, y + r * cell, image, graphics, bufferGraphics);
                }
            }
        }
    }


    public void repaintBoardWindow(int x, int y) {
        graphics.setColor(16777215);
        int maxX = boardX + 140;
        int maxY = boardY + 140;
        if (x < boardX) {
            if (y < boardY) {
                graphics.fillRect(boardX, boardY, 70 - (boardX - x), 60);
            } else if (y + 70 > maxY) {
                graphics.fillRect(boardX, y, 70 - (boardX - x), 70);
                graphics.setColor(0);
                graphics.drawRect(boardX - 1, 2, 142, 142);
            } else {
                graphics.fillRect(boardX, y, 70 - (boardX - x), 70);
            }
        } else if (x + 70 > maxX) {
            if (y < boardY) {
                graphics.fillRect(x + 1, boardY, 70 - (x + 70 - maxX), 60);
            } else if (y + 70 > maxY) {
                graphics.fillRect(x + 1, y + 1, 70 - (x + 70 - maxX), 70);
            } else {
                graphics.fillRect(x, y, 70 - (x + 70 - maxX) + 1, 70);
            }
        } else if (y + 70 > maxY) {
            graphics.fillRect(x, y, 70, 70);
        } else if (y < boardY) {
            graphics.fillRect(x, boardY, 70, 70);
        } else {
            graphics.fillRect(x, y, 70, 70);
        }
        graphics.setColor(0);
        graphics.drawRect(boardX - 1, 2, 142, 142);
        for (int gridRow = 0; gridRow < 7; ++gridRow) {
            for (int gridCol = 0; gridCol < 7; ++gridCol) {
                int col = (x - boardX + gridCol * 10) / 10;
                int rowIdx;
                if (y < boardY) {
                    rowIdx = (boardY + gridRow * 10) / 10;
                } else {
                    rowIdx = (y - boardY + gridRow * 10) / 10;
                }
                if (rowIdx >= 0 && rowIdx < 14 && col >= 0 && col < 14) {
                    if (board[rowIdx * 14 + col] == 0 || board[rowIdx * 14 + col] == 2 || board[rowIdx * 14 + col] == 4 || board[rowIdx * 14 + col] == 6) {
                        drawFrame(boardX + col * 10, boardY + rowIdx * 10, 6, graphics, bufferGraphics);
                    } else if (board[rowIdx * 14 + col] == 1) {
                        drawFrame(boardX + col * 10 - 1, boardY + rowIdx * 10 - 1, 0, graphics, bufferGraphics);
                    } else if (board[rowIdx * 14 + col] == 3) {
                        drawFrame(boardX + col * 10 - 1, boardY + rowIdx * 10 - 1, 1, graphics, bufferGraphics);
                    } else if (board[rowIdx * 14 + col] == -1) {
                        drawFrame(boardX + col * 10, boardY + rowIdx * 10, 7, graphics, bufferGraphics);
                    } else if (board[rowIdx * 14 + col] == -2) {
                        drawFrame(boardX + col * 10, boardY + rowIdx * 10, 8, graphics, bufferGraphics);
                    }
                    if (gameMode == 0) {
                        if (tutorialStep == 5 && moveState == 0) {
                            if (col == 9 && rowIdx == 9) {
                                drawFrame(boardX + col * 10, boardY + rowIdx * 10, 10, graphics, bufferGraphics);
                            }
                            if ((col == 8 && rowIdx == 9) || (col == 8 && rowIdx == 8)) {
                                drawFrame(boardX + col * 10, boardY + rowIdx * 10, 9, graphics, bufferGraphics);
                            }
                        }
                        if (tutorialStep == 8 && moveState == 0 && ((col == 6 && rowIdx == 7) || (col == 7 && rowIdx == 7) || (col == 7 && rowIdx == 6) || (col == 7 && rowIdx == 5))) {
                            drawFrame(boardX + col * 10, boardY + rowIdx * 10, 9, graphics, bufferGraphics);
                        }
                        if (tutorialStep == 12 && moveState == 0 && ((col == 5 && rowIdx == 8) || (col == 4 && rowIdx == 8) || (col == 4 && rowIdx == 9) || (col == 3 && rowIdx == 9) || (col == 2 && rowIdx == 9))) {
                            drawFrame(boardX + col * 10, boardY + rowIdx * 10, 9, graphics, bufferGraphics);
                        }
                    }
                    // blink the freshly placed cells
                    if (animating == 1) {
                        if ((blinkPhase & 1) != 0) {
                            if (board[rowIdx * 14 + col] == 11 || board[rowIdx * 14 + col] == 13) {
                                drawFrame(boardX + col * 10, boardY + rowIdx * 10, 6, graphics, bufferGraphics);
                            }
                        } else if (board[rowIdx * 14 + col] == 11) {
                            drawFrame(boardX + col * 10 - 1, boardY + rowIdx * 10 - 1, 0, graphics, bufferGraphics);
                        } else if (board[rowIdx * 14 + col] == 13) {
                            drawFrame(boardX + col * 10 - 1, boardY + rowIdx * 10 - 1, 1, graphics, bufferGraphics);
                        }
                    }
                }
            }
        }
    }


    public void updateFrame() {
        if (redraw == 1) {
            if (layoutMode == 1) {
                menuY = boardY;
            } else {
                menuY = 147;
            }
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 208);
            drawBoardFrame();
            drawBoard();
            redraw = 0;
        }
        if (redraw == 2) {
            if (layoutMode == 1) {
                menuY = boardY;
            } else {
                menuY = 147;
            }
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 208);
            drawBoardFrame();
            drawBoard();
            redraw = 1;
        }
        if (animating == 1) {
            repaintBoardWindow(animX, animY);
            if (animTick < 20) {
                ++animTick;
            } else {
                animating = 0;
                redraw = 1;
            }
        }
        if (layoutMode == 1) {
            int menuH = 202;
            graphics.setColor(10672638);
            graphics.fillRect(menuX - 4, boardY - 1, 141, menuH + 2);
            graphics.setColor(0);
            graphics.drawRect(menuX - 5, boardY - 1, 142, menuH + 2);
        } else {
            graphics.setColor(10672638);
            graphics.fillRect(menuX - 4, menuY, 141, 208 - menuY - 3);
            graphics.setColor(0);
            graphics.drawRect(menuX - 5, menuY - 1, 142, 208 - menuY - 3);
        }
        graphics.setColor(0);
        if (gameMode != 3) {
            if (playerIndex != computerSide) {
                drawTray();
            }
        } else if (screen != 19 || nextScreen != 19) {
            drawTray();
        }
        if ((screen != 19 || nextScreen != 19) && dragging == 1) {
            if (playerIndex == 0) {
                drawPieceShape(cursorX - 1, cursorY - 1, pieceIds[selectedPiece[playerIndex] + 21 * playerIndex], 4, 1, 10);
            } else {
                drawPieceShape(cursorX - 1, cursorY - 1, pieceIds[selectedPiece[playerIndex] + 21 * playerIndex], 5, 1, 10);
            }
        }
    }


    public void layoutPieces() {
        int xOff = 0;
        int width = 0;
        lastTrayRow = 0;
        pickCount = 0;
        while (pickCount < 21) {
            rowStarts[pickCount] = 0;
            ++pickCount;
        }
        scroll = panelWidth / 10;
        rowStarts[0] = 0;
        pickCount = 0;
        while (pickCount < pieceCount[playerIndex]) {
            if (pickCount < pieceCount[playerIndex]) {
                width = pieceWidths[pieceIds[pickCount + 21 * playerIndex]] + 1;
            }
            // wrap to the next tray row when the piece does not fit
            if (xOff + width >= scroll) {
                ++lastTrayRow;
                xOff = 0;
                rowStarts[lastTrayRow + 1] += pickCount;
            }
            ++rowStarts[lastTrayRow + 1];
            pieceScreenX[pickCount] = (short) (menuX + xOff * 10);
            pieceScreenY[pickCount] = (short) (menuY + lastTrayRow * 53);
            xOff += pieceWidths[pieceIds[pickCount + 21 * playerIndex]] + 1;
            ++pickCount;
        }
    }


    public void checkMove() {
        int count = 0;
        libertyCount = 0;
        moveState = 0;
        loopIndex = 0;
        while (loopIndex < 5) {
            candidateX[loopIndex] = 0;
            candidateY[loopIndex] = 0;
            ++loopIndex;
        }
        row = 0;
        while (row < 5) {
            loopIndex = 0;
            while (loopIndex < 5) {
                if (shapeCells[row * 5 + loopIndex] == 1) {
                    candidateX[count] = (byte) ((cursorX - boardX + loopIndex * 10) / 10);
                    candidateY[count] = (byte) ((cursorY - boardY + row * 10) / 10);
                    // a player's first piece has to cover the player's start cell
                    if (firstMove[playerIndex] == 1) {
                        if (candidateX[count] == candidateY[count]) {
                            if (playerIndex == 1) {
                                if (candidateX[count] == 4) {
                                    moveState = 1;
                                }
                            } else if (candidateX[count] == 9) {
                                moveState = 1;
                            }
                        }
                    } else {
                        checkCell(candidateX[count], candidateY[count], myStone, playerIndex);
                        if (moveState == -1) {
                            row = 5;
                            loopIndex = 5;
                        }
                    }
                    ++count;
                }
                ++loopIndex;
            }
            ++row;
        }
        if (firstMove[playerIndex] == 1) {
            if (moveState == 1) {
                firstMove[playerIndex] = 0;
            }
        } else {
            if (libertyCount == 0 && moveState == 1) {
                moveState = 0;
            }
            if (libertyCount >= 1 && libertyCount == count) {
                moveState = 1;
            }
        }
        if (gameMode == 0) {
            byte matched = 0;
            if (tutorialStep == 5) {
                for (int k = 0; k < count; ++k) {
                    if (candidateX[k] == 9 && candidateY[k] == 9) {
                        ++matched;
                    }
                    if (candidateX[k] == 8 && candidateY[k] == 8) {
                        ++matched;
                    }
                    if (candidateX[k] == 8 && candidateY[k] == 9) {
                        ++matched;
                    }
                }
            }
            if (tutorialStep == 8) {
                for (int k = 0; k < count; ++k) {
                    if (candidateX[k] == 6 && candidateY[k] == 7) {
                        ++matched;
                    }
                    if (candidateX[k] == 7 && candidateY[k] == 7) {
                        ++matched;
                    }
                    if (candidateX[k] == 7 && candidateY[k] == 6) {
                        ++matched;
                    }
                    if (candidateX[k] == 7 && candidateY[k] == 5) {
                        ++matched;
                    }
                }
            }
            if (tutorialStep == 12) {
                for (int k = 0; k < count; ++k) {
                    if (candidateX[k] == 5 && candidateY[k] == 8) {
                        ++matched;
                    }
                    if (candidateX[k] == 4 && candidateY[k] == 8) {
                        ++matched;
                    }
                    if (candidateX[k] == 4 && candidateY[k] == 9) {
                        ++matched;
                    }
                    if (candidateX[k] == 3 && candidateY[k] == 9) {
                        ++matched;
                    }
                    if (candidateX[k] == 2 && candidateY[k] == 9) {
                        ++matched;
                    }
                }
            }
            if (matched == count) {
                firstMove[playerIndex] = 0;
                moveState = 1;
                redraw = 1;
                updateFrame();
                nextScreen = 34;
                screen = 34;
            } else {
                moveState = 0;
            }
        }
        int singleBonus = 0;
        if (moveState == 1) {
            // The single-cell bonus is noted only when this one-cell piece empties the tray: it
            // is still counted in pieceCount here.
            if (count == 1 && pieceCount[playerIndex] == 1) {
                if (playerIndex == 0) {
                    singleBonus = 1;
                } else {
                    singleBonus = 2;
                }
            }
            pieceIds[selectedPiece[playerIndex] + 21 * playerIndex] = -1;
            loopIndex = 0;
            while (loopIndex < count) {
                if (playerIndex == 0) {
                    board[candidateY[loopIndex] * 14 + candidateX[loopIndex]] = 1;
                } else {
                    board[candidateY[loopIndex] * 14 + candidateX[loopIndex]] = 3;
                }
                ++loopIndex;
            }
            // drop the placed piece from the player's tray
            byte kept = 0;
            loopIndex = 0;
            while (loopIndex < pieceCount[playerIndex]) {
                if (pieceIds[loopIndex + 21 * playerIndex] != -1) {
                    compactIds[kept] = pieceIds[loopIndex + 21 * playerIndex];
                    ++kept;
                }
                ++loopIndex;
            }
            pieceCount[playerIndex] = kept;
            // If the used piece was the last one in the tray, the selection steps back one. When
            // it then falls before the first piece of its tray row, it also moves up a row, with
            // firstRow and expandedFirstRow held at zero or above.
            if (selectedPiece[playerIndex] == pieceCount[playerIndex]) {
                if (selectedPiece[playerIndex] > 0) {
                    --selectedPiece[playerIndex];
                }
                if (selectedPiece[playerIndex] <= rowStarts[pieceRow[playerIndex]] - 1 && pieceRow[playerIndex] - 1 >= 0) {
                    --pieceRow[playerIndex];
                    if (firstRow > 0) {
                        --firstRow;
                    }
                    if (expandedFirstRow > 0) {
                        --expandedFirstRow;
                    }
                }
            }
            loopIndex = 0;
            while (loopIndex < pieceCount[playerIndex]) {
                pieceIds[loopIndex + 21 * playerIndex] = compactIds[loopIndex];
                ++loopIndex;
            }
            System.arraycopy(board, 0, boardBackup, 0, 196);
            loopIndex = 0;
            while (loopIndex < count) {
                boardBackup[candidateY[loopIndex] * 14 + candidateX[loopIndex]] = myStone;
                ++loopIndex;
            }
            updateLiberties(count);
            System.arraycopy(boardBackup, 0, board, 0, 196);
            playSound(1, 0, soundVolume, 1);
            if (gameMode == 0) {
                resetTurn();
            } else if (gameMode != 3) {
                // A set turnsAlternate passes the turn. Otherwise, a player with no legal placement
                // left (countPlacements() == 0) ends the round.
                if (turnsAlternate == 1) {
                    switchPlayer();
                } else if (countPlacements() == 0) {
                    countStones();
                    if (gameMode == 2) {
                        if (myCount > otherCount) {
                            resultFlag = 1;
                        } else {
                            resultFlag = 0;
                        }
                        // A count of exactly 89 earns 15 more, and 5 more again when that side
                        // finished on a single cell (singleBonus 1 for player 0, 2 for player 1;
                        // myCount counts playerIndex's stones, otherCount the other side's). That
                        // gives 104 or 109, both within byte range.
                        if (otherCount == 89) {
                            otherCount += 15;
                            if (singleBonus == 2 - playerIndex) {
                                otherCount += 5;
                            }
                        }
                        if (myCount == 89) {
                            myCount += 15;
                            if (singleBonus == playerIndex + 1) {
                                myCount += 5;
                            }
                        }
                        roundScores[roundIndex << 1] = otherCount;
                        roundScores[(roundIndex << 1) + 1] = myCount;
                        screen = 18;
                        nextScreen = 18;
                    } else {
                        if (otherCount == 89) {
                            otherCount += 15;
                            if (singleBonus == 2 - playerIndex) {
                                otherCount += 5;
                            }
                        }
                        if (myCount == 89) {
                            myCount += 15;
                            if (singleBonus == playerIndex + 1) {
                                myCount += 5;
                            }
                        }
                        roundScores[0] = otherCount;
                        roundScores[1] = myCount;
                        screen = 19;
                        nextScreen = 19;
                    }
                } else if (passShown == 0) {
                    tutorialStep = 17;
                    nextScreen = 34;
                    screen = 34;
                    passShown = 1;
                }
            } else if (turnsAlternate == 1) {
                switchPlayer();
                if (firstMove[playerIndex] == 0 && countPlacements() == 0) {
                    switchPlayer();
                    turnsAlternate = 0;
                    if (countPlacements() == 0) {
                        countStones();
                        if (otherCount == 89) {
                            otherCount += 15;
                            if (singleBonus == 2 - playerIndex) {
                                otherCount += 5;
                            }
                        }
                        if (myCount == 89) {
                            myCount += 15;
                            if (singleBonus == playerIndex + 1) {
                                myCount += 5;
                            }
                        }
                        roundScores[0] = otherCount;
                        roundScores[1] = myCount;
                        screen = 19;
                        nextScreen = 19;
                    } else if (passShown == 0) {
                        tutorialStep = 17;
                        nextScreen = 34;
                        screen = 34;
                        passShown = 1;
                    }
                }
            } else {
                resetTurn();
                if (countPlacements() == 0) {
                    countStones();
                    if (otherCount == 89) {
                        otherCount += 15;
                        if (singleBonus == 2 - playerIndex) {
                            otherCount += 5;
                        }
                    }
                    if (myCount == 89) {
                        myCount += 15;
                        if (singleBonus == playerIndex + 1) {
                            myCount += 5;
                        }
                    }
                    if (colorScheme == 0) {
                        if (playerIndex == 1) {
                            roundScores[0] = otherCount;
                            roundScores[1] = myCount;
                        } else {
                            roundScores[0] = myCount;
                            roundScores[1] = otherCount;
                        }
                    } else if (playerIndex == 1) {
                        roundScores[0] = myCount;
                        roundScores[1] = otherCount;
                    } else {
                        roundScores[0] = otherCount;
                        roundScores[1] = myCount;
                    }
                    screen = 19;
                    nextScreen = 19;
                }
            }
            countStones();
            if (gameMode != 3 && gameMode != 0 && turnsAlternate == 1) {
                solver.request();
            }
            return;
        }
    }


    /**
     * Tries every piece of the current player at every cell holding myMark or 6. It returns 0
     * only when no piece fits anywhere, and any positive result means at least one placement
     * exists.
     */
    public byte countPlacements() {
        byte total = 0;
        for (int cellRow = 0; cellRow < 14; ++cellRow) {
            for (int cellCol = 0; cellCol < 14; ++cellCol) {
                if (board[cellRow * 14 + cellCol] == myMark || board[cellRow * 14 + cellCol] == 6) {
                    for (byte slot = 0; slot < pieceCount[playerIndex]; ++slot) {
                        solver.tryPlace(cellCol, cellRow, pieceIds[playerIndex * 21 + slot], 0, myStone, playerIndex);
                        total += pendingCount;
                        // stop at the first placement found
                        if (total > 0) {
                            slot = (byte) pieceCount[playerIndex];
                            cellCol = 14;
                            cellRow = 14;
                        }
                    }
                }
            }
        }
        return total;
    }


    public void countStones() {
        myCount = 0;
        otherCount = 0;
        row = 0;
        while (row < 14) {
            loopIndex = 0;
            while (loopIndex < 14) {
                if (board[row * 14 + loopIndex] == myStone) {
                    ++myCount;
                }
                if (board[row * 14 + loopIndex] == otherStone) {
                    ++otherCount;
                }
                ++loopIndex;
            }
            ++row;
        }
    }

    // Board and menu logic of the game canvas: turn handling, liberty and capture marks,
    // placement and loading of piece shapes, and the layout of the menu.


    public void resetTurn() {
        dragging = 0;
        libertyCount = 0;
        selectedPiece[playerIndex] = 0;
        pieceRow[playerIndex] = 0;
        visibleRow = 0;
        expandedVisibleRow = 0;
        firstRow = 0;
        expandedFirstRow = 0;
        redraw = 1;
        layoutPieces();
        expandedAtLastRow = 0;
        atLastRow = 0;
    }


    /**
     * Adds one to libertyCount when the cell carries the mark of the side chosen by player: 2 or 6
     * for player 0, 4 or 6 for player 1. Otherwise moveState becomes 1 for 0, 2 or 4, and -1 for 1 or
     * 3. A counted cell leaves moveState as it was. x and y must be in 0..13, because the cell
     * itself is indexed without a bounds check.
     */
    public void checkCell(int x, int y, int target, int player) {
        if (((this.board[y * 14 + x] == 2) || (this.board[y * 14 + x] == 6)) && (player == 0)) {
            this.libertyCount += 1;
        } else if (((this.board[y * 14 + x] == 4) || (this.board[y * 14 + x] == 6)) && (player == 1)) {
            this.libertyCount += 1;
        } else if ((this.board[y * 14 + x] == 0) || (this.board[y * 14 + x] == 2) || (this.board[y * 14 + x] == 4)) {
            this.moveState = 1;
        } else if ((this.board[y * 14 + x] == 1) || (this.board[y * 14 + x] == 3)) {
            this.moveState = -1;
        }
        // Any orthogonal neighbour equal to target overrides the result above and forces moveState
        // to -1. Each neighbour is bounds-checked first.
        if (((x + 1 < 14) && (this.board[y * 14 + (x + 1)] == target))
                || ((x - 1 >= 0) && (this.board[y * 14 + (x - 1)] == target))
                || ((y + 1 < 14) && (this.board[(y + 1) * 14 + x] == target))
                || ((y - 1 >= 0) && (this.board[(y - 1) * 14 + x] == target))) {
            this.moveState = -1;
        }
    }


    public void clampShape() {
        int cellCount = 0;
        this.minCol = 0;
        this.maxCol = 13;
        this.minRow = 0;
        this.maxRow = 13;
        // Each player has 21 entries in pieceIds, so player 1's entries start at index 21.
        loadShape(this.pieceIds[this.selectedPiece[this.playerIndex] + 21 * this.playerIndex]);
        row = 0;
        for (; this.row < 5; this.row += 1) {
            this.loopIndex = 0;
            for (; this.loopIndex < 5; this.loopIndex += 1) {
                if (this.shapeCells[this.row * 5 + this.loopIndex] == 1) {
                    this.candidateX[cellCount] =
                            ((byte) ((this.cursorX - this.boardX + loopIndex * 10) / 10));
                    this.candidateY[cellCount] =
                            ((byte) ((this.cursorY - this.boardY + row * 10) / 10));
                    cellCount += 1;
                }
            }
        }
        this.loopIndex = 0;
        for (; this.loopIndex < cellCount; this.loopIndex += 1) {
            if (this.candidateX[this.loopIndex] < this.minCol) {
                this.minCol = this.candidateX[this.loopIndex];
            }
            if (this.candidateX[this.loopIndex] > this.maxCol) {
                this.maxCol = this.candidateX[this.loopIndex];
            }
            if (this.candidateY[this.loopIndex] < this.minRow) {
                this.minRow = this.candidateY[this.loopIndex];
            }
            if (this.candidateY[this.loopIndex] > this.maxRow) {
                this.maxRow = this.candidateY[this.loopIndex];
            }
        }
        if (this.minRow < 0) {
            this.cursorY -= 10 * this.minRow;
        }
        if (this.maxRow > 13) {
            this.cursorY -= 10 * (this.maxRow - 13);
        }
        if (this.minCol < 0) {
            this.cursorX -= 10 * this.minCol;
        }
        if (this.maxCol > 13) {
            this.cursorX -= 10 * (this.maxCol - 13);
        }
        repaintBoardWindow(this.cursorX, this.cursorY);
    }


    // Board cells are indexed as (row << 4) - (row << 1) + col, that is row * 14 + col.
    public void updateLiberties(int count) {
        this.candidateCount = 0;
        for (int index = 0; index < count; index++) {
            int x = this.candidateX[index];
            int y = this.candidateY[index];
            byte found = 0;
            if (y - 1 >= 0) {
                if (x + 1 < 14) {
                    int dx = 1;
                    int dy = -1;
                    int nb = (y + dy << 4) - (y + dy << 1) + x + dx;
                    if ((this.boardBackup[nb - dx] == this.myStone) || (this.boardBackup[(y << 4) - (y << 1) + x + dx] == this.myStone) || (this.boardBackup[nb] == 1) || (this.boardBackup[nb] == 3)) {
                    } else if (((this.boardBackup[nb] == 4) && (this.playerIndex == 0)) || ((this.boardBackup[nb] == 2) && (this.playerIndex == 1))) {
                        this.stoneCount = ((byte) (this.stoneCount + 1));
                        this.boardBackup[nb] = 6;
                        // found restarts at 0 for every candidate and grows by at most 4. x goes
                        // in foundX and y in foundY.
                        if (this.recording == 1) {
                            this.foundX[found] = (x + dx);
                            this.foundY[found] = (y + dy);
                            found++;
                        }
                    } else if (this.boardBackup[nb] != 6) {
                        this.stoneCount = ((byte) (this.stoneCount + 1));
                        this.boardBackup[nb] = this.myMark;
                        if (this.recording == 1) {
                            this.foundX[found] = (x + dx);
                            this.foundY[found] = (y + dy);
                            found++;
                        }
                    }
                }
                if (x - 1 >= 0) {
                    int dx = -1;
                    int dy = -1;
                    int nb = (y + dy << 4) - (y + dy << 1) + x + dx;
                    if ((this.boardBackup[nb - dx] == this.myStone) || (this.boardBackup[(y << 4) - (y << 1) + x + dx] == this.myStone) || (this.boardBackup[nb] == 1) || (this.boardBackup[nb] == 3)) {
                    } else if (((this.boardBackup[nb] == 4) && (this.playerIndex == 0)) || ((this.boardBackup[nb] == 2) && (this.playerIndex == 1))) {
                        this.stoneCount = ((byte) (this.stoneCount + 1));
                        this.boardBackup[nb] = 6;
                        if (this.recording == 1) {
                            this.foundX[found] = (x + dx);
                            this.foundY[found] = (y + dy);
                            found++;
                        }
                    } else if (this.boardBackup[nb] != 6) {
                        this.stoneCount = ((byte) (this.stoneCount + 1));
                        this.boardBackup[nb] = this.myMark;
                        if (this.recording == 1) {
                            this.foundX[found] = (x + dx);
                            this.foundY[found] = (y + dy);
                            found++;
                        }
                    }

                }

            }

            if (y + 1 < 14) {
                if (x - 1 >= 0) {
                    int dx = -1;
                    int dy = 1;
                    int nb = (y + dy << 4) - (y + dy << 1) + x + dx;
                    if ((this.boardBackup[nb - dx] == this.myStone) || (this.boardBackup[(y << 4) - (y << 1) + x + dx] == this.myStone) || (this.boardBackup[nb] == 1) || (this.boardBackup[nb] == 3)) {
                    } else if (((this.boardBackup[nb] == 4) && (this.playerIndex == 0)) || ((this.boardBackup[nb] == 2) && (this.playerIndex == 1))) {
                        this.stoneCount = ((byte) (this.stoneCount + 1));
                        this.boardBackup[nb] = 6;
                        if (this.recording == 1) {
                            this.foundX[found] = (x + dx);
                            this.foundY[found] = (y + dy);
                            found++;
                        }
                    } else if (this.boardBackup[nb] != 6) {
                        this.stoneCount = ((byte) (this.stoneCount + 1));
                        this.boardBackup[nb] = this.myMark;
                        if (this.recording == 1) {
                            this.foundX[found] = (x + dx);
                            this.foundY[found] = (y + dy);
                            found++;
                        }
                    }
                }
                if (x + 1 < 14) {
                    int dx = 1;
                    int dy = 1;
                    int nb = (y + dy << 4) - (y + dy << 1) + x + dx;
                    if ((this.boardBackup[nb - dx] == this.myStone) || (this.boardBackup[(y << 4) - (y << 1) + x + dx] == this.myStone) || (this.boardBackup[nb] == 1) || (this.boardBackup[nb] == 3)) {
                    } else if (((this.boardBackup[nb] == 4) && (this.playerIndex == 0)) || ((this.boardBackup[nb] == 2) && (this.playerIndex == 1))) {
                        this.stoneCount = ((byte) (this.stoneCount + 1));
                        this.boardBackup[nb] = 6;
                        if (this.recording == 1) {
                            this.foundX[found] = (x + dx);
                            this.foundY[found] = (y + dy);
                            found++;
                        }
                    } else if (this.boardBackup[nb] != 6) {
                        this.stoneCount = ((byte) (this.stoneCount + 1));
                        this.boardBackup[nb] = this.myMark;
                        if (this.recording == 1) {
                            this.foundX[found] = (x + dx);
                            this.foundY[found] = (y + dy);
                            found++;
                        }
                    }
                }

            }

            if (y - 2 >= 0) {
                int nb = (y - 2 << 4) - (y - 2 << 1) + x;
                if ((x - 1 >= 0) && (this.boardBackup[nb - 1] == this.myStone)) {
                    int dx = -1;
                    int dy = -1;
                    int nb2 = (y + dy << 4) - (y + dy << 1) + x + dx;
                    byte cell = this.boardBackup[nb2];
                    if (cell == this.myMark) {
                        this.stoneCount = ((byte) (this.stoneCount - 1));
                        this.boardBackup[nb2] = 0;
                    } else if (cell == 6) {
                        this.boardBackup[nb2] = this.otherMark;
                    }
                }
                if ((x + 1 < 14) && (this.board[nb + 1] == this.myStone)) {
                    int dx = 1;
                    int dy = -1;
                    int nb2 = (y + dy << 4) - (y + dy << 1) + x + dx;
                    byte cell = this.boardBackup[nb2];
                    if (cell == this.myMark) {
                        this.stoneCount = ((byte) (this.stoneCount - 1));
                        this.boardBackup[nb2] = 0;
                    } else if (cell == 6) {
                        this.boardBackup[nb2] = this.otherMark;
                    }
                }
            }
            if (y + 2 < 14) {
                int nb = (y + 2 << 4) - (y + 2 << 1) + x;
                if ((x - 1 >= 0) && (this.boardBackup[nb - 1] == this.myStone)) {
                    int dx = -1;
                    int dy = 1;
                    int nb2 = (y + dy << 4) - (y + dy << 1) + x + dx;
                    byte cell = this.boardBackup[nb2];
                    if (cell == this.myMark) {
                        this.stoneCount = ((byte) (this.stoneCount - 1));
                        this.boardBackup[nb2] = 0;
                    } else if (cell == 6) {
                        this.boardBackup[nb2] = this.otherMark;
                    }
                }
                if ((x + 1 < 14) && (this.board[nb + 1] == this.myStone)) {
                    int dx = 1;
                    int dy = 1;
                    int nb2 = (y + dy << 4) - (y + dy << 1) + x + dx;
                    byte cell = this.boardBackup[nb2];
                    if (cell == this.myMark) {
                        this.stoneCount = ((byte) (this.stoneCount - 1));
                        this.boardBackup[nb2] = 0;
                    } else if (cell == 6) {
                        this.boardBackup[nb2] = this.otherMark;
                    }
                }

            }

            if (x - 2 >= 0) {
                int nb = (y << 4) - (y << 1) + x - 2;
                if ((y - 1 >= 0) && (this.boardBackup[nb - 14] == this.myStone)) {
                    int dx = -1;
                    int dy = -1;
                    int nb2 = (y + dy << 4) - (y + dy << 1) + x + dx;
                    byte cell = this.boardBackup[nb2];
                    if (cell == this.myMark) {
                        this.stoneCount = ((byte) (this.stoneCount - 1));
                        this.boardBackup[nb2] = 0;
                    } else if (cell == 6) {
                        this.boardBackup[nb2] = this.otherMark;
                    }
                }
                if ((y + 1 < 14) && (this.board[nb + 14] == this.myStone)) {
                    int dx = -1;
                    int dy = 1;
                    int nb2 = (y + dy << 4) - (y + dy << 1) + x + dx;
                    byte cell = this.boardBackup[nb2];
                    if (cell == this.myMark) {
                        this.stoneCount = ((byte) (this.stoneCount - 1));
                        this.boardBackup[nb2] = 0;
                    } else if (cell == 6) {
                        this.boardBackup[nb2] = this.otherMark;
                    }
                }
            }
            if (x + 2 < 14) {
                int nb = (y << 4) - (y << 1) + x + 2;
                if ((y - 1 >= 0) && (this.boardBackup[nb - 14] == this.myStone)) {
                    int dx = 1;
                    int dy = -1;
                    int nb2 = (y + dy << 4) - (y + dy << 1) + x + dx;
                    byte cell = this.boardBackup[nb2];
                    if (cell == this.myMark) {
                        this.stoneCount = ((byte) (this.stoneCount - 1));
                        this.boardBackup[nb2] = 0;
                    } else if (cell == 6) {
                        this.boardBackup[nb2] = this.otherMark;
                    }
                }
                if ((y + 1 < 14) && (this.boardBackup[nb + 14] == this.myStone)) {
                    int dx = 1;
                    int dy = 1;
                    int nb2 = (y + dy << 4) - (y + dy << 1) + x + dx;
                    byte cell = this.boardBackup[nb2];
                    if (cell == this.myMark) {
                        this.stoneCount = ((byte) (this.stoneCount - 1));
                        this.boardBackup[nb2] = 0;
                    } else if (cell == 6) {
                        this.boardBackup[nb2] = this.otherMark;
                    }
                }
            }
            // The four orthogonal neighbours of a candidate can never be corner cells. Our own
            // mark is cleared to 0, and a shared 6 falls back to the other player's mark
            // (otherMark).
            if (x - 1 >= 0) {
                int dx = -1;
                int dy = 0;
                int nb = (y + dy << 4) - (y + dy << 1) + x + dx;
                byte cell = this.boardBackup[nb];
                if (cell == this.myMark) {
                    this.stoneCount = ((byte) (this.stoneCount - 1));
                    this.boardBackup[nb] = 0;
                } else if (cell == 6) {
                    this.boardBackup[nb] = this.otherMark;
                }
            }
            if (x + 1 < 14) {
                int dx = 1;
                int dy = 0;
                int nb = (y + dy << 4) - (y + dy << 1) + x + dx;
                byte cell = this.boardBackup[nb];
                if (cell == this.myMark) {
                    this.stoneCount = ((byte) (this.stoneCount - 1));
                    this.boardBackup[nb] = 0;
                } else if (cell == 6) {
                    this.boardBackup[nb] = this.otherMark;
                }
            }
            if (y + 1 < 14) {
                int dx = 0;
                int dy = 1;
                int nb = (y + dy << 4) - (y + dy << 1) + x + dx;
                byte cell = this.boardBackup[nb];
                if (cell == this.myMark) {
                    this.stoneCount = ((byte) (this.stoneCount - 1));
                    this.boardBackup[nb] = 0;
                } else if (cell == 6) {
                    this.boardBackup[nb] = this.otherMark;
                }
            }
            if (y - 1 >= 0) {
                int dx = 0;
                int dy = -1;
                int nb = (y + dy << 4) - (y + dy << 1) + x + dx;
                byte cell = this.boardBackup[nb];
                if (cell == this.myMark) {
                    this.stoneCount = ((byte) (this.stoneCount - 1));
                    this.boardBackup[nb] = 0;
                } else if (cell == 6) {
                    this.boardBackup[nb] = this.otherMark;
                }
            }
            if (this.recording == 1) {
                int slot = 0;
                while (slot < found) {
                    int cell =
                            (this.foundY[slot] << 4) - (this.foundY[slot] << 1) + this.foundX[slot];
                    if ((this.boardBackup[cell] == this.myMark) || (this.boardBackup[cell] == 6)) {
                        this.libertyX[this.candidateCount] = this.foundX[slot];
                        this.libertyY[this.candidateCount] = this.foundY[slot];
                        this.candidateCount = ((byte) (this.candidateCount + 1));
                    }
                    slot += 1;
                }
            }
        }
    }


    /**
     * Rebuilds the 5 x 5 grid shapeCells from emptyPattern and then sets the shape's cells to 1. Each
     * table holds 21 shapes of 10 bytes, stored as up to five (col, row) pairs, and mirrored * 4 +
     * quarterTurn selects the table. For example, mirrored 1, quarterTurn 2, shape 3 starts at 210 * 6 + 30 =
     * 1290.
     */
    public void loadShape(int shape) {
        System.arraycopy(this.emptyPattern, 0, this.shapeCells, 0, 25);
        int offset = 210 * ((this.mirrored << 2) + this.quarterTurn) + shape * 10;
        this.cellSize = 0;
        // pieceSizes gives the cell count per shape. The loop uses the cellSize, loopIndex and row
        // fields as counters, so their old values are lost.
        for (; this.cellSize < this.pieceSizes[shape]; this.cellSize += 1) {
            this.loopIndex = this.pieceShapes[(offset + (this.cellSize << 1))];
            this.row = this.pieceShapes[(offset + (this.cellSize << 1) + 1)];
            this.shapeCells[(this.row * 5 + this.loopIndex)] = 1;
        }
    }


    public void switchPlayer() {
        this.dragging = 0;
        if (this.playerIndex == 1) {
            this.playerIndex = 0;
            this.myStone = 1;
            this.myMark = 2;
            this.otherMark = 4;
            this.otherStone = 3;
        } else {
            this.playerIndex = 1;
            this.myStone = 3;
            this.myMark = 4;
            this.otherMark = 2;
            this.otherStone = 1;
        }
        this.libertyCount = 0;
        layoutPieces();
        this.selectedPiece[this.playerIndex] = 0;
        this.pieceRow[this.playerIndex] = 0;
        this.visibleRow = 0;
        this.expandedVisibleRow = 0;
        this.firstRow = 0;
        this.expandedFirstRow = 0;
        this.expandedAtLastRow = 0;
        this.atLastRow = 0;
    }


    public int updateMenu(Graphics graphics, int[] states, int offset, int count, int style) {
        if (this.inputReady == 0) {
            if (this.animTime == 0) {
                for (int k = 0; k < NUM_IMAGE; k++) {
                    this.itemImages[k] = null;
                }
                this.laidOutCount = 0;
                this.enabledMask = 0;
                System.gc();
                if ((this.drawFlags & 0x1) != 0) {
                    this.menuTop = 70;
                } else {
                    this.menuTop = 6;
                }
            }
            int itemY = this.menuTop;
            if (this.laidOutCount != 0) {
                itemY = this.itemTargetPos[(1 + (this.laidOutCount - 1 << 1))] +
                        this.itemSizes[(1 + (this.laidOutCount - 1 << 1))] + 4;
            }
            if (states[(this.laidOutCount + offset)] >= 0) {
                this.enabledMask |= 1 << this.laidOutCount;
            }
            drawMenuItem(graphics, states[(this.laidOutCount + offset)], this.laidOutCount, itemY, style, 166, 176);
            this.laidOutCount += 1;
            if (this.laidOutCount != count) {
                return 128;
            }
            this.inputReady = 1;
            if ((this.drawFlags & 0x10) != 0) {
                this.enabledMask &= -2;
                if (this.savedFocus[this.screen] == 0) {
                    this.savedFocus[this.screen] = 1;
                }
            }
            if (style == 4) {
                this.enabledMask &= -2;
                if (this.savedFocus[this.screen] == 0) {
                    this.savedFocus[this.screen] = 1;
                }
            }
            if ((this.drawFlags & 0x20) != 0) {
                int maxY = 187;
                if (this.itemTargetPos[(1 + (this.laidOutCount - 1 << 1))] +
                        this.itemSizes[(1 + (this.laidOutCount - 1 << 1))] < maxY) {
                    int start = 0;
                    if ((this.drawFlags & 0x10) != 0) {
                        start += 1;
                    }
                    if (style == 4) {
                        start += 1;
                    }
                    maxY -=
                            this.itemTargetPos[(1 + (this.laidOutCount - 1 << 1))] +
                            this.itemSizes[(1 + (this.laidOutCount - 1 << 1))];
                    for (; start < this.laidOutCount; start++) {
                        this.itemTargetPos[(1 + (start << 1))] += (maxY >> 1);
                        if ((this.frameSpeed == 2) || (this.frameSpeed == 3)) {
                            this.itemAltX[(1 + (start << 1))] += (maxY >> 1);
                        }
                    }
                }
                if (style == 3) {
                    this.itemTargetPos[3] += (maxY >> 1);
                    this.itemAltX[3] += (maxY >> 1);
                }
                // These screens use two columns. The first half of the items moves 44 pixels left,
                // and the second half moves 44 right and copies the y of its partner. With
                // gameMode 2 the pairs are 1-5 and 6-10, otherwise 1-2 and 3-4. Screen 20 pairs
                // 1-3 with 4-6.
                if (this.screen == 19) {
                    if (this.gameMode == 2) {
                        for (int k = 1; k < 6; k++) {
                            this.itemTargetPos[(0 + (k << 1))] -= 44;
                            this.itemAltX[(0 + (k << 1))] -= 44;
                        }

                        for (int k = 6; k < 11; k++) {
                            this.itemTargetPos[(0 + (k << 1))] += 44;
                            this.itemAltX[(0 + (k << 1))] += 44;
                            this.itemTargetPos[(1 + (k << 1))] = this.itemTargetPos[(1 + (k - 5 << 1))];
                            this.itemAltX[(1 + (k << 1))] = this.itemAltX[(1 + (k - 5 << 1))];
                        }
                    } else {
                        for (int k = 1; k < 3; k++) {
                            this.itemTargetPos[(0 + (k << 1))] -= 44;
                            this.itemAltX[(0 + (k << 1))] -= 44;
                        }
                        for (int k = 3; k < 5; k++) {
                            this.itemTargetPos[(0 + (k << 1))] += 44;
                            this.itemAltX[(0 + (k << 1))] += 44;
                            this.itemTargetPos[(1 + (k << 1))] = this.itemTargetPos[(1 + (k - 2 << 1))];
                            this.itemAltX[(1 + (k << 1))] = this.itemAltX[(1 + (k - 2 << 1))];
                        }
                    }
                } else if (this.screen == 20) {
                    for (int k = 1; k < 4; k++) {
                        this.itemTargetPos[(0 + (k << 1))] -= 44;
                        this.itemAltX[(0 + (k << 1))] -= 44;
                    }
                    for (int k = 4; k < 7; k++) {
                        this.itemTargetPos[(0 + (k << 1))] += 44;
                        this.itemAltX[(0 + (k << 1))] += 44;
                        this.itemTargetPos[(1 + (k << 1))] = this.itemTargetPos[(1 + (k - 3 << 1))];
                        this.itemAltX[(1 + (k << 1))] = this.itemAltX[(1 + (k - 3 << 1))];
                    }
                }
            }
            this.animTime = 0;
            this.focusedItem = this.savedFocus[this.screen];
            this.slideOffset = 0;
            this.listOffset = 0;
        }
        // Eases slideOffset halfway toward listOffset on each frame. Going from 0 to -30 it
        // passes -15, -22, -26, -28 and -29, then stays at -29 because 1 >> 1 is 0.
        if (this.animMode == 1) {
            if ((this.drawFlags & 0x40) == 0) {
                this.listOffset = 0;
                // listOffset is chosen so the focused item's bottom sits at 187, or it stays 0 when
                // the item already fits.
                if (this.itemTargetPos[(1 + (this.focusedItem << 1))] +
                        this.itemSizes[(1 + (this.focusedItem << 1))] > 187) {
                    this.listOffset =
                            (187 - (this.itemTargetPos[(1 + (this.focusedItem << 1))] + this.itemSizes[(1 + (this.focusedItem << 1))]));
                }
            }
            int delta = this.slideOffset - this.listOffset;
            if (delta != 0) {
                this.slideOffset -= (delta >> 1);
            }
        }
        for (int index = 0; index < this.laidOutCount; index++) {
            drawItem(index);
        }
        if ((this.drawFlags & 0x40) == 0) {
            int step = 0;
            if ((this.keysPressed & 0x80) != 0) {
                return -1;
            }
            if ((this.keysPressed & 0x8) != 0) {
                step++;
            } else if ((this.keysPressed & 0x4) != 0) {
                step--;
            } else if ((this.keysPressed & 0x10) != 0) {
                return this.focusedItem;
            }
            for (int tries = 0; tries < count; tries++) {
                this.focusedItem += step;
                if (this.focusedItem < 0) {
                    this.focusedItem = (count - 1);
                } else if (this.focusedItem == count) {
                    this.focusedItem = 0;
                }
                if ((this.enabledMask & 1 << this.focusedItem) != 0) {
                    break;
                }
            }
            return this.focusedItem | 0x80;
        }
        // Scrolling mode moves by 8 pixels for keys in keysPressed and by 2 for the same bits in
        // keysDown. Any other key cancels.
        if ((this.keysPressed & 0x4) != 0) {
            this.listOffset += 8;
        } else if ((this.keysPressed & 0x8) != 0) {
            this.listOffset -= 8;
        } else if ((this.keysDown & 0x4) != 0) {
            this.listOffset += 2;
        } else if ((this.keysDown & 0x8) != 0) {
            this.listOffset -= 2;
        } else if (this.keysPressed != 0) {
            return -1;
        }
        // Only item 1 is scrolled, and only when it is taller than the space below menuTop.
        // Its bottom may not rise above 187 and its top may not move below its own position;
        // otherwise the offset is 0.
        if (this.itemSizes[1] > 192 - this.menuTop) {
            if (this.listOffset + this.itemTargetPos[1] + this.itemSizes[1] + 5 < 192) {
                this.listOffset = (187 - this.itemTargetPos[1] - this.itemSizes[1]);
            }
            if (this.listOffset > 0) {
                this.listOffset = 0;
            }
        } else {
            this.listOffset = 0;
        }
        return 128;
    }

    // Board canvas: draws menu items and their frames, handles text entry,
    // and loads and releases images and strings.

	static private final int NUM_STRING				= 3;

	static private final int COMMON_STRING			= -2;

    static private final int NUM_IMAGE              = 12;


    // Menu item initialization
    public int drawMenuItem( final Graphics graphics, int textIndex, int slot, int y, int align, int lineWidth, int areaWidth )
	{
		StringBuffer item = getString(textIndex);

		/* Find height of the string */
		final int strH = drawWrappedText(item, null, 88, 0, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 16, lineWidth, 0, -1, 0, 0, 16755200) + 1;
		int itemH = strH + 4;
		final int shadowH = (itemH - strH) >> 1; // vertical text offset inside the frame

		// extra height for some entries of screen 34
		if( (tutorialStep == 3 || tutorialStep == 5 || tutorialStep == 9) && screen == 34)
		{
			if(tutorialStep == 3)
			{
				itemH += 30;
			}
			else if(tutorialStep == 5)
			{
				itemH += 40;
			}
			else if(tutorialStep == 9)
			{
				itemH += 50;
			}

			this.textOffset = (byte)itemH;
		}
        int itemW = itemWidth + 6 + 7 >> 3 << 3;

		// adjustments for different screens
		if( (screen == 19) || (screen == 20) )
		{
			if( slot != 0 )
			{
				itemW = 44;
			}
			else if(itemW < 176 - (2*getFrameWidth(cursorFrame)))
			{
				itemW = 176 - (2*getFrameWidth(cursorFrame));
			}
		}
		else // other
		{
			if(itemW < 176 - (2*getFrameWidth(cursorFrame)))  itemW = 176 - (2*getFrameWidth(cursorFrame));
		}

		if( align == 0 )
		{
			itemTargetPos[slot << 1] = 15; //final x location
		}
		else if( align == 2 )
		{
			itemTargetPos[slot << 1] = 166 - itemW - 5; //final x location
		}
		else
		{
			itemTargetPos[slot << 1] = (areaWidth - itemW) >> 1;
		}
		itemTargetPos[(slot << 1) + 1] = y; // final y location

		// slot indicates button number
		itemW = itemW + (1 << 1); // Width of frame
		itemH = itemH + (1 << 1); // Height of frame
		itemImages[slot] = Image.createImage(itemW, itemH);
		final Graphics g2 = itemImages[slot].getGraphics();

		/* ----- Base color and rect for ITEM ----- */
		// Color depends on screen, slot, colorScheme and gameMode
		g2.setColor(0);
		g2.fillRect(0,0, itemImages[slot].getWidth(), itemImages[slot].getHeight());// clear main item

		if( screen == 19 )
		{
			if( slot != 0 ) // check for back button
			{
				if( gameMode == 2 )
				{
					if( colorScheme == 0 )
					{
						if( slot < 6 )
						{
							g2.setColor(16755200);
						}
						else
						{
							g2.setColor(7816379);
						}
					}
					else
					{
						if( slot < 6 )
						{
							g2.setColor(7816379);
						}
						else
						{
							g2.setColor(16755200);
						}
					}
				}
				else
				{
					if( colorScheme == 0 )
					{
						if( slot < 3 )
						{
							g2.setColor(16755200);
						}
						else
						{
							g2.setColor(7816379);
						}
					}
					else
					{
						if( slot < 3 )
						{
							g2.setColor(7816379);
						}
						else
						{
							g2.setColor(16755200);
						}
					}
				}
			}
		}
		else if( screen == 33 ) // setting color of menu item
		{
			if( gameMode != 3)
			{
				if( colorScheme == 0 ) // default
				{
					if( slot == 0 )
					{
						g2.setColor(7816379);
					}
					else
					{
						g2.setColor(16755200);
					}
				}
				else
				{
					if( slot == 0 )
					{
						g2.setColor(16755200);
					}
					else
					{
						g2.setColor(7816379);
					}
				}
			}
			else
			{
				if( slot == 0 )
				{
					g2.setColor(7816379);
				}
				else
				{
					g2.setColor(16755200);
				}
			}
		}
		else if( screen == 34 )
		{
			if( tutorialStep < 17 )
			{
				g2.setColor(7816379);
			}
			else
			{
				g2.setColor(16755200);
			}
		}
		else
		{
			g2.setColor(16755200);
		}

		g2.fillRect(0,0, itemImages[slot].getWidth() - 2, itemImages[slot].getHeight() - 2);// draw rect for menu item
		// Draw white border around frame
		g2.setColor(0);
		g2.setColor(16777215);

		g2.drawRect(0,0, itemImages[slot].getWidth()-1 - 2, itemImages[slot].getHeight()-1 - 2);

		/* ----- Drawing main string ----- */
		drawWrappedText(item, g2, (itemImages[slot].getWidth() >> 1) - (1 << 1), shadowH + 1, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 16, lineWidth, 0, -1, 0, -1, 16755200);

		// Start position of the item, used while sliding between locations
		itemAltX[slot << 1] = itemTargetPos[slot << 1];
		itemAltX[(slot << 1) + 1] = itemTargetPos[(slot << 1) + 1];

		if( frameSpeed == 3 ) // from off-screen right
		{
			itemAltX[slot << 1] = 10 + areaWidth;
		}
		else if( frameSpeed == 2 ) // from off-screen left
		{
			itemAltX[slot << 1] = - itemW;
		}
        if( frameSpeed == 0 ) // from above
        {
            itemAltX[(slot << 1) + 1] = -itemH;
        }
		else if( frameSpeed == 1 ) // from below
		{
			itemAltX[(slot << 1) + 1] = 192;
		}

		itemSizes[slot << 1] = itemW;
		itemSizes[(slot << 1) + 1] = itemH;
		return itemH;
	}


    public void drawItem(int j) // drawing item (j value is index)
    {
		int itemX = itemTargetPos[j << 1]; // Final x-loc of frame
        int itemY = itemTargetPos[(j << 1) + 1];
		if( screen != 31 )
		{
			if( animMode == 0 ) // move from the start position towards the target
			{
				itemX = itemAltX[j << 1] + (animTime * (itemX - itemAltX[j << 1]) / 10);
				itemY = itemAltX[(j << 1) + 1] + (animTime * (itemY - itemAltX[(j << 1) + 1]) / 10);
			}
			else if( animMode == 2 ) // move from the target back to the start position
			{
				itemX = itemX + (animTime * (itemAltX[j << 1] - itemX) / 5);
				itemY = itemY + (animTime * (itemAltX[(j << 1) + 1] - itemY) / 5);
			}
		}

        graphics.drawImage(itemImages[j], itemX, itemY + slideOffset, 0);
		itemCurPos[j << 1] = itemX; // current X for item
		itemCurPos[(j << 1) + 1] = itemY;

        // frames beside the focused item
        if( j == focusedItem && (drawFlags & (1 << 3)) == 0 )
		{
            if( animMode != 2 || itemCurPos[j << 1] < 176 - 4 )
			{
				if( (drawFlags & (1 << 7)) == 0 || animMode != 0 )
                {
                    // left frame
                    drawFrame( ((getFrameWidth(cursorFrame) / 2) + (itemCurPos[j << 1] - itemTargetPos[j << 1])),
                            itemY + ((itemImages[j].getHeight() >> 1) - getFrameWidth(cursorFrame) / 2)
							+ slideOffset,
							cursorFrame, graphics, bufferGraphics);
                }
            }
			if( animMode != 2 || (itemCurPos[j << 1] + itemSizes[j << 1]) > 0 + 4)
			{
				if( (drawFlags & (1 << 7)) == 0 || animMode != 0 )
                {
                    // right frame
                    drawFrame( (itemImages[j].getWidth() - 1 + (getFrameWidth(selectFrame) / 2) + (itemCurPos[j << 1] - itemTargetPos[j << 1])),
                            itemY + ((itemImages[j].getHeight() >> 1) - getFrameWidth(cursorFrame) / 2)
							+ slideOffset,
							selectFrame, graphics, bufferGraphics);
                }
            }
        }

        if( (drawFlags & (1 << 4)) != 0 )
		{
            if( j == 0 )
			{
				return;
			}

			j--;
        }
    }


    public int handleTextInput(char[] name, final int maxLen)
	{
        if (animTime == 0 && animMode == 0)
        {
            // entering the input box, reset input specific variables
            inputStartTime = 0;
            caretIndex = 0;

			inputBuffer = new StringBuffer().append(name);

            // The previous keyMap is kept in savedKeyMap and restored on both exits.
            if( keyMap != textKeyMap )
			{
				resetKeys();

                savedKeyMap = keyMap;
                keyMap = textKeyMap;
			}

            return 0;
        }

        if(keysPressed != 0)
        {
            inputStartTime = animTime;

            // number keys 0-9 cycle through their characters
            if(lastKey >= KEY_NUM0 && lastKey <= KEY_NUM9)
            {
                StringBuffer in = getString(65593 + (lastKey - KEY_NUM0));

                if (lastDigitKey != lastKey)
                {
                    // Move to new digit
                    if(lastDigitKey != 0 && (caretIndex < (maxLen - 1)))
						caretIndex++;

                    charIndex = 0;
                    lastDigitKey = lastKey;
                }

                inputBuffer.setCharAt(caretIndex, in.charAt(charIndex % in.length()));

                return 0;
            }
            lastDigitKey = 0;

            if((keysPressed & 0x80) != 0)
            {
                resetKeys();
                keyMap = savedKeyMap;
                return -1;
            }
            else if((keysPressed & 0x10) != 0)
            {
                resetKeys();
                keyMap = savedKeyMap;
                return 1;
            }
            else
            {
                // move the caret left and right
                if (caretIndex > 0 && ((keysPressed & 1) != 0))
					caretIndex--;

                if (caretIndex < maxLen - 1 && ((keysPressed & 2) != 0))
					caretIndex++;

                String charSet;
                int index;

                // step through the character set
                if ((keysPressed & 0xc) != 0)
                {
                    charSet = getString(65592).toString();
                    index = charSet.indexOf(inputBuffer.charAt(caretIndex));

                    index++;

                    // Only keysPressed == 4 steps backward. A character missing from the set gives
                    // index -1, so forward lands on 0 and backward wraps to the last entry.
                    if (keysPressed == 4) index -= 2;
                    if (index >= charSet.length()) index = 0;
                    if (index < 0) index = charSet.length() - 1;

                    inputBuffer.setCharAt(caretIndex, charSet.charAt(index));
                    return 0;
                }

            }
        }
        else
        {
            // Go to the next digit after a pause
            if (((animTime - inputStartTime) > 15)
                 && ((caretIndex < (maxLen - 1)) && (lastDigitKey != 0)))
            {
                lastDigitKey = 0;
                charIndex = 0;
                caretIndex++;
            }
        }

        return 128;
    }


    /*************************************************************
     *
     * Image Data Section
     *
     *************************************************************/
    public void releaseImages( )
    {
        for(int i=0; i<NUM_IMAGE; i++)
        {
            itemImages[i] = null;
        }
        System.gc();

    }


    public int getImageSlotCount( )
    {
        return NUM_IMAGE;
    }


    public boolean loadNextImage( )
    {
        if( imageSlotOwner[loadIndex] >= 0 )
        {
            loadImage(loadIndex, imageSlotOwner[loadIndex]);
        }

        loadIndex++;
        return (loadIndex == NUM_IMAGE);
    }


    public void unloadImage(int byImage)
    {
		int nSlot = imageSlotOwner[byImage];
        if(nSlot >= 0)
        {
            images[nSlot] = null;
            frameDataX[nSlot] = null;
            frameDataY[nSlot] = null;
            frameWidths[nSlot] = null;
            frameHeights[nSlot] = null;
            frameOffsetX[nSlot] = null;
            frameOffsetY[nSlot] = null;


            imageSlotOwner[byImage] = -1;

            System.gc();
        }
    }


    public int getImageSlot(int byImage)
    {
        if(imageSlotOwner[byImage] > 0)
        {
            return imageSlotOwner[byImage];
        }

        for(int i=1; i<NUM_IMAGE; i++)
        {
            if(images[i] == null)
            {
                return loadImage(byImage, i);
            }
        }

        return loadImage(byImage, 0);
    }


    public int loadImage(int byImage, int nSlot)
    {
        // If this is already the cached image, go with it.
        if(imageSlotOwner[byImage] == (byte)nSlot && images[nSlot] != null)
        {
            return nSlot;
        }

        boolean bSuccess = false;

        while(bSuccess == false)
        {
            for(int i=0; i<NUM_IMAGE; i++)
            {
                if(imageSlotOwner[i] == nSlot)
					imageSlotOwner[i] = -1;
            }

			images[nSlot] = null;
			frameDataX[nSlot] = null;
			frameDataY[nSlot] = null;
			frameWidths[nSlot] = null;
			frameHeights[nSlot] = null;
			frameOffsetX[nSlot] = null;
			frameOffsetY[nSlot] = null;

            System.gc();

            try
            {
                InputStream is;


                int frameCount = 0;
				int index = 0;
				is = getClass().getResourceAsStream("D0");
				for(int i=0; i<byImage; i++)
				{
					index += (is.read()|is.read()<<8);
				}

				frameCount = (is.read()|is.read()<<8);
				// skip the rest
				for(int i=0; i<(NUM_IMAGE-byImage-1)*2; i++)
				{
					is.read();
				}

				// read frame data
				is.skip(index*12);
				frameDataX[nSlot] = new short[frameCount];
				frameDataY[nSlot] = new short[frameCount];
				frameWidths[nSlot] = new short[frameCount];
				frameHeights[nSlot] = new short[frameCount];
				frameOffsetX[nSlot] = new short[frameCount];
				frameOffsetY[nSlot] = new short[frameCount];

				for(int i=0; i<frameCount; i++)
				{
					frameDataX[nSlot][i] = (short)is.read();
					frameDataX[nSlot][i] |= (is.read()<<8);

					frameDataY[nSlot][i] = (short)is.read();
					frameDataY[nSlot][i] |= (is.read()<<8);

					frameWidths[nSlot][i] = (short)is.read();
					frameWidths[nSlot][i] |= (is.read()<<8);

					frameHeights[nSlot][i] = (short)is.read();
					frameHeights[nSlot][i] |= (is.read()<<8);

					frameOffsetX[nSlot][i] = (short)is.read();
					frameOffsetX[nSlot][i] |= (is.read()<<8);

					frameOffsetY[nSlot][i] = (short)is.read();
					frameOffsetY[nSlot][i] |= (is.read()<<8);
				}
				is.close();

                images[nSlot] = Image.createImage("/Z/BS" + byImage + ".png");

                bSuccess = true;
                imageSlotOwner[byImage] = (byte)nSlot;
            }
            catch(Exception e)
            {
                bSuccess = false;
            }

        }

        return nSlot;
    }


    public int getFrameWidth(int frame)
    {
        final int byImage = frame >> 16;
        final int byIndex = frame&0xffff;
		int nSlot = imageSlotOwner[byImage];
        if(nSlot < 0)
			nSlot = loadImage(byImage, 0);

        return frameWidths[nSlot][byIndex]&0x7fff;
    }


    public void setClip(int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }


    public void drawFrame(int x, int y, int frame, Graphics g, Graphics m)
	{
		final int byImage = frame >> 16;
        final int byIndex = frame&0xffff;
		int nSlot = imageSlotOwner[byImage];
        if(nSlot < 0)
			nSlot = loadImage(byImage, 0);

        int byTrans = Sprite.TRANS_NONE;

        if( ( frameWidths[nSlot][byIndex]&0x8000) != 0 ) // mirrored frame
        {
            byTrans = Sprite.TRANS_MIRROR;
        }

        x -= frameOffsetX[nSlot][byIndex];
        y -= frameOffsetY[nSlot][byIndex];

        int usedX = x;
        int usedY = y;
        int usedW = (frameWidths[nSlot][byIndex] ) & 0x7fff;
        int usedH = (frameHeights[nSlot][byIndex] ) & 0x7fff;

        // Prevent the drawing from exceeding the clipping (right+bottom)
        if( (usedX + usedW) > (clipX+clipWidth) )
			usedW = (clipX + clipWidth) - usedX;

        if( (usedY + usedH) > (clipY+clipHeight) )
			usedH = (clipY + clipHeight) - usedY;
        // Prevent the drawing from exceeding the clipping (left+top)
        if( usedX < clipX )
		{
			usedW -= (clipX - usedX);
			usedX = clipX;
		}

        if( usedY < clipY )
		{
			usedH -= (clipY - usedY);
			usedY = clipY;
		}

        if( usedW <= 0 || usedH <= 0)
        {
            ;
        }
        else if( byTrans != 0 )
        {
            // mirrored: take the source region from the other side of the frame
            g.drawRegion(images[nSlot],
                                frameDataX[nSlot][byIndex] + ((frameWidths[nSlot][byIndex] & 0x7fff) - (usedX - x) - usedW),
                                frameDataY[nSlot][byIndex] + (usedY - y),
                                usedW, usedH, byTrans, usedX, usedY, 0);
        }
        else
        {
		// regular drawing, clipped
		g.drawRegion(images[nSlot],
                            frameDataX[nSlot][byIndex] + (usedX - x),
                            frameDataY[nSlot][byIndex] + (usedY - y),
                            usedW, usedH, byTrans, usedX, usedY, 0);
        }
    }


    /*************************************************************
     *
     * String Data Section
     *
     *************************************************************/

    public void setLanguage(int byLang)
    {
        if(language != byLang)
        {
            releaseStrings();
            language = (byte)byLang;
            reloadStrings();
        }
    }


    public int getStringSlotCount( )
    {
        return NUM_STRING;
    }


    public boolean loadNextString( )
    {
        if(groupSlots[stringLoadIndex] != (byte)(-1))
        {
            loadStrings( stringLoadIndex, groupSlots[stringLoadIndex]);
        }
        if(stringLoadIndex == 0)
        {
            if(groupSlots[0] == COMMON_STRING)
            {
                loadCommonStrings();
            }
        }
        stringLoadIndex++;
        return (stringLoadIndex == NUM_STRING);
    }


    public void releaseStrings()
    {
        if(pageTexts == null) return;

		for(int i=0; i<NUM_STRING; i++)
		{
			if(pageTexts[i] != null)
			{

				for(int j=0; j<pageTexts[i].length; j++)
				{
					pageTexts[i][j] = null;
				}
				pageTexts[i] = null;
			}
		}

        pageTexts = null;

        System.gc();
    }


    public void reloadStrings( )
    {
        for(int i=0; i<NUM_STRING; i++)
        {
            if(groupSlots[i] != (byte)(-1))
            {
                loadStrings( i, groupSlots[i]);
            }
        }
		if(groupSlots[0] == COMMON_STRING)
		{
			loadCommonStrings();
		}
    }


    public void unloadString( int group )
    {
        byte slot = groupSlots[group];
        if( slot != (byte)(-1) )
        {
            for(int i=0; i<pageTexts[slot].length; i++)
            {
                pageTexts[slot][i] = null;
            }
            pageTexts[slot] = null;
            groupSlots[group] = (byte)(-1);
        }

    System.gc();

    }


    public int loadCommonStrings( )
    {
        loadStrings(COMMON_STRING, 0);

        return 5;
    }


    public StringBuffer getString(int s)
	{
        // A string key packs the group in the high 16 bits and the index in the low 16.
        // groupSlots maps group to pageTexts slot, with -1 meaning not loaded. A missing group
        // is loaded into slot 0.
        final int group = s >> 16;
        int slot = groupSlots[group];

        if(slot < 0)
        {
            slot = loadStrings(group, 0);
        }

		return (pageTexts[slot][s&0xffff]);
    }


    public int getStringSlot(int group)
    {
        if(groupSlots[group] > 0)
        {
            return groupSlots[group];
        }

        for(int i=1; i<NUM_STRING; i++)
        {
            if(pageTexts == null || pageTexts[i] == null)
            {
                return loadStrings(group, i);
            }
        }

        return loadStrings(group, 0);
    }


    /**
     * group is the string group to read and slot is the pageTexts slot it goes into.
     */
    public int loadStrings(int group, int slot)
    {
        if(pageTexts == null)
        {
            pageTexts = new StringBuffer[NUM_STRING][];
        }

        for(int i=0; i<NUM_STRING; i++)
        {
            if(groupSlots[i] == slot)
            {
                groupSlots[i] = (byte)(-1);
            }
        }

        if(pageTexts[slot] != null)
        {

            for(int i=0; i<pageTexts[slot].length; i++)
            {
                pageTexts[slot][i] = null;
            }

            pageTexts[slot] = null;

            System.gc();
        }
        try
        {
            InputStream is;
            int fileNumber = 1848, index = 1848;
			int nStringCount = 5;
			is = getClass().getResourceAsStream("D2");
			is.skip(13626);
			// The table here is one skipped byte, then for each group a count byte and five 3-byte
			// entries (file number, 16-bit offset), one per language. language must be 0..4
			// or later groups are read misaligned.
			if(group != COMMON_STRING)
			{
				is.read();
				for(int i=0;i<= group; i++)
				{
					nStringCount = is.read();
					int j;
					for(j=0; j<= language; j++)
					{
						fileNumber = is.read();
						index = is.read()|(is.read()<<8);
					}
					for(; j<5; j++)
					{
						is.read();
						is.read();
						is.read();
					}
				}
			}
			else
			{
				fileNumber = is.read();
			}

			is.close();

            // string data(text)
            is = getClass().getResourceAsStream(("D" + Integer.toString(fileNumber)));
			is.skip(index);

            pageTexts[slot] = new StringBuffer[nStringCount];

			for (int i=0; i<nStringCount; i++)
            {
				// each string ends with a zero byte
				pageTexts[slot][i] = new StringBuffer();
				for (int b=is.read(); b!= 0; b=is.read())
				{
					pageTexts[slot][i].append((char)b);
				}
            }

            is.close(); // close stream
        }
        catch(Exception e)
        {

        }

		if(group >= 0)
			groupSlots[group] = (byte)slot;

		return slot;
    }


    public int[] getMenu(int menu)
	{
        if(menuLists == null)
        {
            menuLists = new int[19][];

            try
            {
                InputStream is;
                is = getClass().getResourceAsStream("D2");
				is.skip(13675);
                int byCount;

                for(int i=0; i<19; i++)
                {
                    byCount = is.read()|(is.read()<<8);
                    menuLists[i] = new int[byCount];

                    for(int j=0; j<byCount; j++)
                    {
                        int v = is.read()|(is.read()<<8);
                        menuLists[i][j] = ((v & 0xFC00) << 6)|(v & 0x03ff);
                    }
                }
				is.close();
            }
            catch(Exception e)
            {

            }
        }

        return menuLists[menu];
    }


    public BoardCanvas(GameHost midp)
    {
    	super(false);
        gameHost = midp;
    }


    public void hideNotify()
    {
        // MicroEmulator also calls this after setCurrent of the screen already shown, while the
        // canvas stays on screen; only a real hide pauses the game.
        if (isShown())
            return;
        paused = true;
        unloadTrack(true);

        flags &= ~1;
        loadProgress = 0;

        exitRequested = true;

        blinkPhase = -1;
        hideCount++;
    }


    public void showNotify()
    {
		flags &= ~1;
		sequenceStep = 0;

        loadProgress = 0;
        blinkPhase = -1;
        paused = false;

    }


    /**
     * Loads SB, D0 and D4, sizes the arrays, starts the solver thread and loads the save record.
     * loadAll runs last because it fills saveBytes, highScoreNames, highScores and slotNames, which
     * must already exist.
     */
    public void initialize() {
        this.currentTrack = -1;

        try {
            InputStream is = this.getClass().getResourceAsStream("SB");
            this.trackLimit = (byte) is.read();
            short len = readShort(is);
            this.trackTable = new byte[len];
            readBytes(is, this.trackTable, 0, len);
            this.soundCount = (byte) is.read();
            this.pixelData = new byte[this.soundCount];
            readBytes(is, this.pixelData, 0, this.soundCount);
            // Two shorts per pixelData entry: soundCount << 1 == soundCount * 2.
            this.soundRanges = new short[this.soundCount << 1];
            readShorts(is, this.soundRanges, 0, this.soundCount << 1);
            int n = is.read();
            this.captions = new StringBuffer[n];

            for (int i = 0; i < n; ++i) {
                this.captions[i] = new StringBuffer();

                // each entry is a zero-terminated string
                for (int c = is.read(); c != 0; c = is.read()) {
                    this.captions[i].append((char) c);
                }
            }

            is.close();
        } catch (Exception e) {}

        this.initPlayers(2, this.soundCount);
        this.pressQueue = new int[16];
        this.releaseQueue = new int[16];
        this.resetKeys();
        setClip(0, 0, 176, 208);
        this.imageSlotOwner = new byte[NUM_IMAGE];
        this.frameDataX = new short[NUM_IMAGE][];
        this.frameDataY = new short[NUM_IMAGE][];
        this.frameWidths = new short[NUM_IMAGE][];
        this.frameHeights = new short[NUM_IMAGE][];
        this.frameOffsetX = new short[NUM_IMAGE][];
        this.frameOffsetY = new short[NUM_IMAGE][];
        this.images = new Image[NUM_IMAGE];

        int i = 0;
        while (i < NUM_IMAGE) {
            this.imageSlotOwner[i++] = -1;
        }

        this.groupSlots = new byte[NUM_STRING];
        this.language = 0;

        int k = 0;
        while (k < NUM_STRING) {
            this.groupSlots[k++] = -1;
        }

        lines = new StringBuffer[20];
        this.random = new Random();
        this.solver = new MoveSolver();
        this.gameThread = new Thread(this.solver);
        this.gameThread.start();
        this.menuKeyMap = new int[35];
        this.gameKeyMap = new int[35];
        this.textKeyMap = new int[35];
        InputStream dat = this.getResourceStream("D0");
        skipBytes(dat, 828);
        readInts(dat, this.menuKeyMap, 0, 35);
        readInts(dat, this.gameKeyMap, 0, 35);
        readInts(dat, this.textKeyMap, 0, 35);
        closeStream(dat);
        // keyMap refers to the same array as menuKeyMap, not a copy.
        this.keyMap = this.menuKeyMap;
        this.pressQueue = new int[16];
        this.releaseQueue = new int[16];
        this.resetKeys();
        this.dataLoader = new SaveData();
        this.savedFocus = new int[36];
        this.itemTargetPos = new int[24];
        this.itemAltX = new int[24];
        this.itemCurPos = new int[24];
        this.itemSizes = new int[24];
        this.itemImages = new Image[NUM_IMAGE];
        this.player1Name = new char[3];
        this.player2Name = new char[3];
        this.currentName = new char[3];
        this.highScoreNames = new char[27];
        this.entryName = new char[3];
        this.highScores = new byte[9];
        this.slotNames = new char[9];
        this.saveBytes = new byte[88];
        this.screenFlags = new int[36];
        this.opponentTitles = new int[5];
        this.opponentNames = new int[5];
        this.tableIndex = 0;
        InputStream dat4 = this.getResourceStream("D4");
        readInts(dat4, this.screenFlags, 0, 36);
        closeStream(dat4);

        for (k = 0; k < 5; ++k) {
            this.opponentTitles[k] = 65557 + k;
        }

        for (k = 0; k < 5; ++k) {
            this.opponentNames[k] = 65567 + k;
        }

        this.dataLoader.loadAll();
    }


    // Computer player; runs on its own thread and plans a move once requested.
    class MoveSolver implements Runnable {
        public volatile int state;
        private final BoardCanvas game;

        {
            game = BoardCanvas.this;
            state = 0;
        }

        public void run() {
            while (true) {
                if (!game.paused && state == 1) {
                    planMove();
                    state = 0;
                    game.animating = 1;
                    game.animTick = 0;
                }
                Thread.yield();
            }
        }

        public void request() {
            state = 1;
        }

        public int getState() {
            return state;
        }

        // Tries every orientation of a piece around (baseX, baseY) on the 14x14 board;
        // with record == 1 each valid placement is scored into placements (8 bytes each).
        public void tryPlace(int baseX, int baseY, int shape, int record, int stone, int player) {
            // pendingCount ends as the number of valid placements found. With record == 1,
            // placement k is written to placements bytes k*8..k*8+7, so placements needs 8 bytes for
            // every placement one shape can have at one anchor.
            byte pieceSize = game.pieceSizes[shape];
            game.quarterTurn = 0;
            game.mirrored = 0;
            game.pendingCount = 0;
            int shapeOffset = (shape << 3) + (shape << 1);
            game.pickCount = 0;
            while (game.pickCount < 8) {
                // mirrored is the mirror bit and quarterTurn the quarter turn, so rotation runs 0..3
                // unmirrored and 4..7 mirrored.
                int rotation = (game.mirrored << 2) + game.quarterTurn;
                // pieceShapes holds 210 bytes per orientation step (128 + 64 + 16 + 2 = 210). That is
                // 21 shapes of 10 bytes, each shape being up to five (dx, dy) byte pairs. Example:
                // rotation 5 with shape 3 gives 5 * 210 + 30 = 1080.
                int offset = (rotation << 7) + (rotation << 6) + (rotation << 4) + (rotation << 1) + shapeOffset;
                game.cellSize = 0;
                while (game.cellSize < pieceSize) {
                    game.shapeDx[game.cellSize] = game.pieceShapes[offset + (game.cellSize << 1)];
                    game.shapeDy[game.cellSize] = game.pieceShapes[offset + (game.cellSize << 1) + 1];
                    game.cellSize++;
                }
                int placed = 0;
                game.lastState = 0;
                while (game.lastState < pieceSize) {
                    int realX = baseX - game.shapeDx[game.lastState];
                    int realY = baseY - game.shapeDy[game.lastState];
                    game.moveState = 0;
                    game.libertyCount = 0;
                    game.loopIndex = 0;
                    while (game.loopIndex < pieceSize) {
                        game.candidateX[placed] = realX + game.shapeDx[game.loopIndex];
                        game.candidateY[placed] = realY + game.shapeDy[game.loopIndex];
                        int curX = game.candidateX[placed];
                        int curY = game.candidateY[placed];
                        // A cell off the 14x14 board rejects this anchor choice outright.
                        // moveState -1 means rejected, 1 accepted and 0 undecided.
                        if (curX >= 14 || curY >= 14 || curX < 0 || curY < 0) {
                            game.moveState = -1;
                            break;
                        }
                        // While firstMove for this player is nonzero, only the bounds are
                        // checked. The first anchor choice whose cells all stay on the board ends
                        // the search, so at most one placement is recorded.
                        if (game.firstMove[game.playerIndex] == 0) {
                            // (y << 4) - (y << 1) + x == y * 14 + x
                            int cellIdx = (curY << 4) - (curY << 1) + curX;
                            byte cell = game.board[cellIdx];
                            if (cell != 1 && cell != 3 && cell != 11 && cell != 13) {
                                if (cell != 2 && cell != 6 || player != 0) {
                                    if (cell != 4 && cell != 6 || player != 1) {
                                        if (cell == 0 || cell == 2 || cell == 4) {
                                            if (cell == 2) {
                                                game.captureCount++;
                                            }
                                            game.moveState = 1;
                                        }
                                    } else {
                                        if (cell == 6) {
                                            game.captureCount++;
                                        }
                                        game.libertyCount++;
                                    }
                                } else {
                                    game.libertyCount++;
                                }
                            } else {
                                game.moveState = -1;
                            }
                            // Sharing an edge with a stone of code stone or stone + 10 rejects the
                            // placement. applyMove stores the latest move as myStone + 10, so both
                            // codes mean the same owner.
                            if (curX + 1 < 14 && (game.board[cellIdx + 1] == stone || game.board[cellIdx + 1] == (byte) (stone + 10))) {
                                game.moveState = -1;
                            }
                            if (curX - 1 >= 0 && (game.board[cellIdx - 1] == stone || game.board[cellIdx - 1] == (byte) (stone + 10))) {
                                game.moveState = -1;
                            }
                            if (curY + 1 < 14 && (game.board[cellIdx + 14] == stone || game.board[cellIdx + 14] == (byte) (stone + 10))) {
                                game.moveState = -1;
                            }
                            if (curY - 1 >= 0 && (game.board[cellIdx - 14] == stone || game.board[cellIdx - 14] == (byte) (stone + 10))) {
                                game.moveState = -1;
                            }
                        } else {
                            game.moveState = 1;
                            game.libertyCount = 1;
                            game.lastState = game.pieceSizes[shape];
                            game.pickCount = 8;
                        }
                        if (game.moveState == -1) {
                            break;
                        }
                        placed++;
                        game.loopIndex++;
                    }
                    // Acceptance needs at least one cell on a contact cell. A placement with free
                    // cells but no contact falls back to undecided. One made only of contact cells
                    // (libertyCount == placed) is accepted, even though no free cell set
                    // moveState.
                    if (game.libertyCount == 0 && game.moveState == 1) {
                        game.moveState = 0;
                    }
                    if (game.libertyCount >= 1 && game.moveState != -1 && game.libertyCount == placed) {
                        game.moveState = 1;
                    }
                    if (game.moveState == 1) {
                        if (record == 1) {
                            game.libertyGain = 0;
                            game.bonus = 0;
                            game.captureCount = 0;
                            game.stoneCount = 0;
                            System.arraycopy(game.board, 0, game.boardBackup, 0, 196);
                            for (int k = 0; k < game.pieceSizes[shape]; k++) {
                                int cx = game.candidateX[k];
                                int cy = game.candidateY[k];
                                game.cellSize = (cy << 4) - (cy << 1) + cx;
                                // bonus adds the tallied count of every covered cell that holds
                                // otherMark and appears in the list tallyGroups built (tallyX
                                // x, tallyY y).
                                if (game.boardBackup[game.cellSize] == game.otherMark) {
                                    for (int n = 0; n < game.tallyCount; n++) {
                                        if (cx == game.tallyX[n] && cy == game.tallyY[n]) {
                                            game.bonus += game.tallySums[n];
                                        }
                                    }
                                }
                                game.boardBackup[game.cellSize] = game.myStone;
                            }
                            game.updateLiberties(pieceSize);
                            for (int k = 0; k < pieceSize; k++) {
                                int cx = game.candidateX[k];
                                int cy = game.candidateY[k];
                                int idx = (cy << 4) - (cy << 1) + cx;
                                // libertyGain counts each neighbouring cell holding otherStone only
                                // once, because it is overwritten with 10 when counted. A side
                                // that lies off the board also adds one.
                                if (cy - 1 >= 0) {
                                    if (game.boardBackup[idx - 14] == game.otherStone) {
                                        game.boardBackup[idx - 14] = 10;
                                        game.libertyGain++;
                                    }
                                } else {
                                    game.libertyGain++;
                                }
                                if (cy + 1 < 14) {
                                    if (game.boardBackup[idx + 14] == game.otherStone) {
                                        game.boardBackup[idx + 14] = 10;
                                        game.libertyGain++;
                                    }
                                } else {
                                    game.libertyGain++;
                                }
                                if (cx + 1 < 14) {
                                    if (game.boardBackup[idx + 1] == game.otherStone) {
                                        game.boardBackup[idx + 1] = 10;
                                        game.libertyGain++;
                                    }
                                } else {
                                    game.libertyGain++;
                                }
                                if (cx - 1 >= 0) {
                                    if (game.boardBackup[idx - 1] == game.otherStone) {
                                        game.boardBackup[idx - 1] = 10;
                                        game.libertyGain++;
                                    }
                                } else {
                                    game.libertyGain++;
                                }
                            }
                            if (game.firstMove[game.playerIndex] == 0 && game.recording == 1) {
                                game.maxBonus = 0;
                                countLiberties(shape, stone, player);
                                game.bonus = game.maxBonus;
                                if (game.retryFlag == 1 && game.maxBonus > 0) {
                                    game.lastState = pieceSize;
                                    game.pickCount = 8;
                                }
                            }
                            // placements entry layout: byte 0 is the origin x and byte 1 the origin
                            // y. Byte 2 holds quarterTurn in its low nibble and mirrored in its high
                            // nibble. Then 3 is captureCount, 4 is stoneCount minus myMarkCount, 5 is
                            // the percentage and 6 is bonus. Byte 7 is left as it was.
                            int base = game.pendingCount << 3;
                            game.placements[base + 0] = (byte) realX;
                            game.placements[base + 1] = (byte) realY;
                            game.placements[base + 2] = (byte) game.quarterTurn;
                            game.placements[base + 2] |= game.mirrored << 4;
                            game.placements[base + 3] = game.captureCount;
                            game.placements[base + 4] = (byte) (game.stoneCount - game.myMarkCount);
                            // This is the percentage of edgeCounts not taken by libertyGain.
                            // Example: edgeCounts 12 and libertyGain 3 give (12 - 3) * 100 / 12 =
                            // 75. edgeCounts entries are divisors here, so each must be nonzero.
                            game.placements[base + 5] = (byte) ((game.edgeCounts[shape] - game.libertyGain) * 100 / game.edgeCounts[shape]);
                            game.placements[base + 6] = game.bonus;
                        } else if (record == 0) {
                            // Without recording, the computerSide player's search stops at the first
                            // placement covering a tallied otherMark cell and sets bonus to 1.
                            // For the other player the first valid placement stops it, so
                            // pendingCount ends at 0 or 1.
                            if (player == game.computerSide) {
                                for (int k = 0; k < game.pieceSizes[shape]; k++) {
                                    int cx = game.candidateX[k];
                                    int cy = game.candidateY[k];
                                    game.cellSize = (cy << 4) - (cy << 1) + cx;
                                    if (game.board[game.cellSize] == game.otherMark) {
                                        for (int n = 0; n < game.tallyCount; n++) {
                                            if (cx == game.tallyX[n] && cy == game.tallyY[n]) {
                                                game.lastState = game.pieceSizes[shape];
                                                game.pickCount = 8;
                                                n = game.tallyCount;
                                                k = game.pieceSizes[shape];
                                                game.bonus = 1;
                                            }
                                        }
                                    }
                                }
                            } else {
                                game.lastState = pieceSize;
                                game.pickCount = 8;
                            }
                        }
                        game.pendingCount++;
                    }
                    placed = 0;
                    game.lastState++;
                }
                // orientationCaps limits how many orientations of the piece are distinct
                if (game.orientationCaps[shape] == 0 || game.orientationCaps[shape] == 1 && game.quarterTurn == 1
                        || game.orientationCaps[shape] == 2 && game.quarterTurn == 3) {
                    return;
                }
                // Steps 0-2 move quarterTurn on to 1-3 unmirrored. From step 3 on, mirrored is 1
                // and quarterTurn = step - 3, so steps 4-7 try the mirrored turns 0-3.
                if (game.mirrored == 0 && game.quarterTurn < 3) {
                    game.quarterTurn++;
                } else {
                    game.mirrored = 1;
                    game.quarterTurn = game.pickCount - 3;
                }
                game.pickCount++;
            }
        }

        /**
         * Picks the anchor stored in bestAnchorX[moveKind] and bestAnchorY[moveKind] by scoring
         * every shape at every collected anchor. Pass target 0 ranks with moveKind 2 and target 1
         * with moveKind 3. passFlag or retryFlag jump straight to target 1. The method returns
         * once a pass leaves bestTurn above 0.
         */
        public void pickBest() {
            game.bestSpare = 5;
            game.bestLeft = 110;
            game.bestTotal = 0;
            game.bestTurn = 0;
            for (int target = 0; target < 2; target++) {
                if (game.passFlag == 1) {
                    target = 1;
                    game.recording = 0;
                    game.moveKind = 3;
                    game.bestLeft = 110;
                    game.bestSpare = 5;
                    game.bestTotal = 0;
                    game.bestTurn = 0;
                } else {
                    if (game.retryFlag == 1) {
                        target = 1;
                        game.recording = 1;
                        game.moveKind = 3;
                        game.bestLeft = 110;
                        game.bestSpare = 5;
                        game.bestTotal = 0;
                        game.bestTurn = 0;
                        game.retryFlag = 0;
                    }
                    if (target == 0) {
                        game.recording = 0;
                        game.moveKind = 2;
                    }
                }
                game.mode = 0;
                while (game.mode < game.anchorCount) {
                    for (int j = 0; j < game.pieceCount[game.playerIndex]; j++) {
                        // Single-cell shapes (pieceSizes 1) are not tried while planCount is below 20 and
                        // aiLevel is 0 or 1. The shape is remembered in heldSingle, and pendingCount
                        // is zeroed so no entries left from an earlier shape get ranked.
                        if (game.pieceSizes[game.sortedShapes[j]] == 1 && game.planCount < 20 && game.aiLevel == 0
                                || game.pieceSizes[game.sortedShapes[j]] == 1 && game.planCount < 20 && game.aiLevel == 1) {
                            game.pendingCount = 0;
                            game.heldSingle = game.sortedShapes[j];
                        } else {
                            tryPlace(game.anchors[(game.mode << 1) + 0], game.anchors[(game.mode << 1) + 1], game.sortedShapes[j], 1, game.myStone,
                                    game.playerIndex);
                        }
                        game.loopIndex = 0;
                        while (game.loopIndex < game.pendingCount) {
                            game.row = game.loopIndex * 8;
                            int bestChanged = 0;
                            if (target == 0) {
                                if (game.aiLevel != 1 && game.aiLevel != 2) {
                                    if (game.placements[game.row + 5] < game.bestLeft) {
                                        bestChanged = 1;
                                    } else if (game.placements[game.loopIndex * 8 + 5] == game.bestLeft && game.placements[game.loopIndex * 8 + 4] > game.bestTotal) {
                                        bestChanged = 1;
                                    }
                                    // bestTurn is set even when nothing changed. So with
                                    // aiLevel other than 1 or 2, the first pass returns
                                    // whenever it ranked at least one entry, and target 1 runs
                                    // only if it ranked none.
                                    game.bestTurn = 1;
                                } else if (game.placements[game.row + 6] > game.bestTurn) {
                                    bestChanged = 1;
                                } else if (game.placements[game.row + 6] == game.bestTurn) {
                                    if (game.placements[game.row + 5] < game.bestLeft) {
                                        bestChanged = 1;
                                    } else if (game.placements[game.loopIndex * 8 + 5] == game.bestLeft && game.placements[game.loopIndex * 8 + 4] > game.bestTotal) {
                                        bestChanged = 1;
                                    }
                                }
                            }
                            if (target == 1) {
                                // bonusFound is only set here, never cleared in this method. Once any
                                // entry has a positive byte 6, ranking puts byte 6 first for the
                                // rest of the pass.
                                if (game.placements[game.row + 6] > 0) {
                                    game.bonusFound = 1;
                                }
                                if (game.bonusFound == 0) {
                                    if (game.placements[game.row + 5] < game.bestLeft) {
                                        bestChanged = 1;
                                    } else if (game.placements[game.row + 5] == game.bestLeft) {
                                        if (game.placements[game.row + 4] > game.bestTotal) {
                                            bestChanged = 1;
                                        } else if (game.placements[game.row + 4] == game.bestTotal && game.placements[game.row + 3] < game.bestSpare) {
                                            bestChanged = 1;
                                        }
                                    }
                                } else if (game.placements[game.row + 6] > game.bestTurn) {
                                    bestChanged = 1;
                                } else if (game.placements[game.row + 6] == game.bestTurn) {
                                    if (game.placements[game.row + 5] < game.bestLeft) {
                                        bestChanged = 1;
                                    } else if (game.placements[game.row + 5] == game.bestLeft && game.placements[game.row + 4] > game.bestTotal) {
                                        bestChanged = 1;
                                    }
                                }
                            }
                            if (bestChanged == 1) {
                                game.bestSpare = game.placements[game.row + 3];
                                game.bestTotal = game.placements[game.row + 4];
                                game.bestLeft = game.placements[game.row + 5];
                                game.bestTurn = game.placements[game.row + 6];
                                game.bestAnchorX[game.moveKind] = game.anchors[(game.mode << 1) + 0];
                                game.bestAnchorY[game.moveKind] = game.anchors[(game.mode << 1) + 1];
                            }
                            game.loopIndex++;
                        }
                    }
                    game.mode++;
                }
                if (game.bestTurn > 0) {
                    return;
                }
            }
        }

        // Collects the cells (x, y pairs in anchors) where the player may start a piece.
        public void collectMoves() {
            // Three tiers run in order, and each stops trying shapes at an anchor once one works
            // there. Tier one keeps cells where some placement covers a tallied cell (bonus 1). If
            // none, a recording scan with retryFlag set keeps anchors whose maxBonus is positive.
            // If still none, passFlag is set and any anchor with a valid placement counts. With
            // opponentCanMove other than 1, only this last tier runs.
            game.anchorCount = 0;
            game.passFlag = 0;
            game.retryFlag = 0;
            if (game.opponentCanMove == 1) {
                for (byte y = 0; y < 14; y++) {
                    for (byte x = 0; x < 14; x++) {
                        if (game.board[y * 14 + x] == game.myMark || game.board[y * 14 + x] == 6) {
                            for (int i = 0; i < game.pieceCount[game.playerIndex]; i++) {
                                tryPlace(x, y, game.sortedShapes[i], 0, game.myStone, game.playerIndex);
                                if (game.bonus == 1) {
                                    // anchors holds them as (x, y) byte pairs, with entry m
                                    // at 2m and 2m + 1. All 196 cells could qualify, which would
                                    // take 392 bytes.
                                    game.anchors[(game.anchorCount << 1) + 0] = x;
                                    game.anchors[(game.anchorCount << 1) + 1] = y;
                                    game.anchorCount++;
                                    i = game.pieceCount[game.playerIndex];
                                }
                            }
                        }
                    }
                }
                if (game.anchorCount == 0) {
                    game.retryFlag = 1;
                    for (byte y = 0; y < 14; y++) {
                        for (byte x = 0; x < 14; x++) {
                            if (game.board[y * 14 + x] == game.myMark || game.board[y * 14 + x] == 6) {
                                for (int i = 0; i < game.pieceCount[game.playerIndex]; i++) {
                                    tryPlace(x, y, game.sortedShapes[i], 1, game.myStone, game.playerIndex);
                                    if (game.maxBonus > 0) {
                                        game.anchors[(game.anchorCount << 1) + 0] = x;
                                        game.anchors[(game.anchorCount << 1) + 1] = y;
                                        game.anchorCount++;
                                        i = game.pieceCount[game.playerIndex];
                                    }
                                }
                            }
                        }
                    }
                }
                if (game.anchorCount == 0) {
                    game.retryFlag = 0;
                    game.passFlag = 1;
                    for (byte y = 0; y < 14; y++) {
                        for (byte x = 0; x < 14; x++) {
                            if (game.board[y * 14 + x] == game.myMark || game.board[y * 14 + x] == 6) {
                                for (int i = 0; i < game.pieceCount[game.playerIndex]; i++) {
                                    tryPlace(x, y, game.sortedShapes[i], 0, game.myStone, game.playerIndex);
                                    if (game.pendingCount > 0) {
                                        game.anchors[(game.anchorCount << 1) + 0] = x;
                                        game.anchors[(game.anchorCount << 1) + 1] = y;
                                        game.anchorCount++;
                                        i = game.pieceCount[game.playerIndex];
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
                return;
            }
            game.retryFlag = 0;
            game.passFlag = 1;
            for (byte y = 0; y < 14; y++) {
                for (byte x = 0; x < 14; x++) {
                    if (game.board[y * 14 + x] == game.myMark || game.board[y * 14 + x] == 6) {
                        for (int i = 0; i < game.pieceCount[game.playerIndex]; i++) {
                            tryPlace(x, y, game.sortedShapes[i], 0, game.myStone, game.playerIndex);
                            if (game.pendingCount > 0) {
                                game.anchors[(game.anchorCount << 1) + 0] = x;
                                game.anchors[(game.anchorCount << 1) + 1] = y;
                                game.anchorCount++;
                                i = game.pieceCount[game.playerIndex];
                            }
                        }
                    }
                }
            }
        }

        // For every cell of the given kind, counts how many placements the other player has there.
        public void tallyGroups(int target) {
            // Each cell holding target or 6 gets an entry: its x in tallyX, its y in tallyY,
            // and in tallySums the pendingCount summed over all of the other player's shapes
            // (pieceIds row other * 21), tried with otherStone as owner code. tallyCount ends as the
            // number of such cells, at most 196.
            int count = 0;
            int other;
            if (game.playerIndex == 0) {
                other = 1;
            } else {
                other = 0;
            }
            game.tallyCount = 0;
            for (int y = 0; y < 14; y++) {
                for (int x = 0; x < 14; x++) {
                    if (game.board[y * 14 + x] == target || game.board[y * 14 + x] == 6) {
                        for (int k = 0; k < game.pieceCount[other]; k++) {
                            tryPlace(x, y, game.pieceIds[other * 21 + k], 0, game.otherStone, other);
                            count += game.pendingCount;
                        }
                        game.tallySums[game.tallyCount] = (byte) count;
                        game.tallyX[game.tallyCount] = (byte) x;
                        game.tallyY[game.tallyCount] = (byte) y;
                        game.tallyCount++;
                        count = 0;
                    }
                }
            }
        }

        /**
         * For each of the candidateCount points in libertyX/libertyY, every other shape index is
         * tried in all orientations on boardBackup. validPlacements grows by one for each (point, shape)
         * pair with a valid placement. maxBonus keeps the highest tallied sum one placement covers
         * and is not reset here; tryPlace zeroes it before calling.
         */
        public void countLiberties(int placedShape, int stone, int player) {
            for (int i = 0; i < game.candidateCount; i++) {
                for (int shape = 0; shape < game.pieceCount[game.playerIndex]; shape++) {
                    if (shape != placedShape) {
                        int rotation = 0;
                        int mirroring = 0;
                        byte pieceSize = game.pieceSizes[shape];
                        game.validFlag = 0;
                        int shapeOffset = (shape << 3) + (shape << 1);
                        for (int lastStep = 0; lastStep < 8; lastStep++) {
                            int trueRotation = (mirroring << 2) + rotation;
                            int offset = (trueRotation << 7) + (trueRotation << 6) + (trueRotation << 4) + (trueRotation << 1) + shapeOffset;
                            for (int k = 0; k < pieceSize; k++) {
                                game.shapeDx[k] = game.pieceShapes[offset + (k << 1)];
                                game.shapeDy[k] = game.pieceShapes[offset + (k << 1) + 1];
                            }
                            int placed = 0;
                            for (int m = 0; m < pieceSize; m++) {
                                int realX = game.libertyX[i] - game.shapeDx[m];
                                int realY = game.libertyY[i] - game.shapeDy[m];
                                game.moveState = 0;
                                game.libertyCount = 0;
                                for (int n = 0; n < pieceSize; n++) {
                                    int curX = realX + game.shapeDx[n];
                                    int curY = realY + game.shapeDy[n];
                                    if (curX >= 14 || curY >= 14 || curX < 0 || curY < 0) {
                                        game.moveState = -1;
                                        break;
                                    }
                                    int cellIdx = (curY << 4) - (curY << 1) + curX;
                                    byte cell = game.boardBackup[cellIdx];
                                    // Same contact rule as tryPlace, but on boardBackup. Player 1
                                    // treats 4 and 6 as contact cells and 0, 2 as free; otherwise
                                    // 2 and 6 are contact and 0, 4 free. Only code stone blocks by
                                    // edge contact here.
                                    if (player == 1) {
                                        if (cell != 1 && cell != 3) {
                                            if (cell != 4 && cell != 6) {
                                                if (cell == 0 || cell == 2) {
                                                    game.moveState = 1;
                                                }
                                            } else {
                                                game.libertyCount++;
                                            }
                                        } else {
                                            game.moveState = -1;
                                        }
                                    } else if (cell != 1 && cell != 3) {
                                        if (cell != 2 && cell != 6) {
                                            if (cell == 0 || cell == 4) {
                                                game.moveState = 1;
                                            }
                                        } else {
                                            game.libertyCount++;
                                        }
                                    } else {
                                        game.moveState = -1;
                                    }
                                    if (curX + 1 < 14 && game.boardBackup[cellIdx + 1] == stone) {
                                        game.moveState = -1;
                                    }
                                    if (curX - 1 >= 0 && game.boardBackup[cellIdx - 1] == stone) {
                                        game.moveState = -1;
                                    }
                                    if (curY + 1 < 14 && game.boardBackup[cellIdx + 14] == stone) {
                                        game.moveState = -1;
                                    }
                                    if (curY - 1 >= 0 && game.boardBackup[cellIdx - 14] == stone) {
                                        game.moveState = -1;
                                    }
                                    if (game.moveState == -1) {
                                        break;
                                    }
                                    placed++;
                                }
                                if (game.libertyCount == 0 && game.moveState == 1) {
                                    game.moveState = 0;
                                }
                                if (game.libertyCount >= 1 && game.moveState != -1 && game.libertyCount == placed) {
                                    game.moveState = 1;
                                }
                                if (game.moveState == 1) {
                                    game.validFlag = 1;
                                    game.bonus = 0;
                                    for (int n = 0; n < pieceSize; n++) {
                                        int boardX = realX + game.shapeDx[n];
                                        int boardY = realY + game.shapeDy[n];
                                        if (game.boardBackup[(boardY << 4) - (boardY << 1) + boardX] == game.otherMark) {
                                            for (int u = 0; u < game.tallyCount; u++) {
                                                if (boardX == game.tallyX[u] && boardY == game.tallyY[u]) {
                                                    game.bonus += game.tallySums[u];
                                                }
                                            }
                                        }
                                    }
                                    if (game.bonus > game.maxBonus) {
                                        game.maxBonus = game.bonus;
                                    }
                                    // lastStep, shape and i are pushed to their limits, so the
                                    // orientation, shape and point loops end once retryFlag is set
                                    // and a positive maxBonus is found.
                                    if (game.retryFlag == 1 && game.maxBonus > 0) {
                                        lastStep = 8;
                                        m = game.pieceSizes[shape];
                                        shape = game.pieceCount[game.playerIndex];
                                        i = game.candidateCount;
                                    }
                                }
                                placed = 0;
                            }
                            // Same orientation cap as in tryPlace, read from orientationCaps[shape].
                            if (game.orientationCaps[shape] == 0 || game.orientationCaps[shape] == 1 && rotation == 1
                                    || game.orientationCaps[shape] == 2 && rotation == 3) {
                                break;
                            }
                            if (mirroring == 0 && rotation < 3) {
                                rotation++;
                            } else {
                                mirroring = 1;
                                rotation = lastStep - 3;
                            }
                        }
                        game.validPlacements += game.validFlag;
                    }
                }
            }
        }

        // Puts the chosen piece (slot chosenSlot) on the board and hands the turn over.
        public void applyMove() {
            // Slot chosenSlot in bestPlacements has the placements byte layout: quarterTurn in the
            // low nibble of byte 2, mirrored in the high nibble.
            this.game.quarterTurn = this.game.bestPlacements[(this.game.chosenSlot << 3) + 2] & 0xf;
            this.game.mirrored = this.game.bestPlacements[(this.game.chosenSlot << 3) + 2] >> 4;
            this.game.loadShape(this.game.bestShapes[this.game.chosenSlot]);
            this.game.loopIndex = 0;
            while (this.game.loopIndex < 5) {
                this.game.candidateX[this.game.loopIndex] = 0;
                this.game.candidateY[this.game.loopIndex] = 0;
                this.game.loopIndex++;
            }
            // Positions use 10 units per cell. animX and animY are the origin of the 5x5 shapeCells
            // grid plus boardX and boardY. (baseX + col * 10) / 10 is just x + col; example: x 3,
            // column 2 gives (30 + 20) / 10 = 5.
            int baseX = this.game.bestPlacements[(this.game.chosenSlot << 3) + 0] * 10;
            int baseY = this.game.bestPlacements[(this.game.chosenSlot << 3) + 1] * 10;
            this.game.animX = (short) (baseX + this.game.boardX);
            this.game.animY = (short) (baseY + this.game.boardY);
            int k = 0;
            this.game.row = 0;
            while (this.game.row < 5) {
                this.game.loopIndex = 0;
                while (this.game.loopIndex < 5) {
                    if (this.game.shapeCells[this.game.row * 5 + this.game.loopIndex] == 1) {
                        this.game.candidateX[k] = (baseX + this.game.loopIndex * 10) / 10;
                        this.game.candidateY[k] = (baseY + this.game.row * 10) / 10;
                        k++;
                    }
                    this.game.loopIndex++;
                }
                this.game.row++;
            }
            // The placed shape id is struck from the player's row of pieceIds (21 entries per
            // player). The row is then compacted through compactIds, so pieceCount drops by one
            // for each matching entry.
            this.game.loopIndex = 0;
            while (this.game.loopIndex < this.game.pieceCount[this.game.playerIndex]) {
                if (this.game.pieceIds[this.game.loopIndex + 21 * this.game.playerIndex] == this.game.bestShapes[this.game.chosenSlot]) {
                    this.game.pieceIds[this.game.loopIndex + 21 * this.game.playerIndex] = -1;
                }
                this.game.loopIndex++;
            }
            this.game.loopIndex = 0;
            while (this.game.loopIndex < k) {
                this.game.board[this.game.candidateY[this.game.loopIndex] * 14 + this.game.candidateX[this.game.loopIndex]] = this.game.myStone;
                this.game.loopIndex++;
            }
            byte count = 0;
            this.game.loopIndex = 0;
            while (this.game.loopIndex < this.game.pieceCount[this.game.playerIndex]) {
                if (this.game.pieceIds[this.game.loopIndex + 21 * this.game.playerIndex] != -1) {
                    this.game.compactIds[count] = this.game.pieceIds[this.game.loopIndex + 21 * this.game.playerIndex];
                    count++;
                }
                this.game.loopIndex++;
            }
            this.game.pieceCount[this.game.playerIndex] = count;
            this.game.loopIndex = 0;
            while (this.game.loopIndex < this.game.pieceCount[this.game.playerIndex]) {
                this.game.pieceIds[this.game.loopIndex + 21 * this.game.playerIndex] = this.game.compactIds[this.game.loopIndex];
                this.game.loopIndex++;
            }
            System.arraycopy(this.game.board, 0, this.game.boardBackup, 0, 196);
            this.game.loopIndex = 0;
            while (this.game.loopIndex < k) {
                this.game.boardBackup[this.game.candidateY[this.game.loopIndex] * 14 + this.game.candidateX[this.game.loopIndex]] = this.game.myStone;
                this.game.loopIndex++;
            }
            this.game.updateLiberties(k);
            this.game.loopIndex = 0;
            while (this.game.loopIndex < k) {
                this.game.boardBackup[this.game.candidateY[this.game.loopIndex] * 14 + this.game.candidateX[this.game.loopIndex]] = (byte) (this.game.myStone + 10);
                this.game.loopIndex++;
            }
            System.arraycopy(this.game.boardBackup, 0, this.game.board, 0, 196);
            // opponentCanMove becomes 1 when tallyGroups finds a positive count for the other
            // player, or the other player's firstMove is 1. Otherwise the turn is not passed over
            // and screen 34 is shown, at most once while passShown stays 1.
            this.game.countStones();
            this.game.opponentCanMove = 0;
            tallyGroups(this.game.otherMark);
            this.game.loopIndex = 0;
            while (this.game.loopIndex < this.game.tallyCount) {
                if (this.game.tallySums[this.game.loopIndex] > 0) {
                    this.game.opponentCanMove = 1;
                    this.game.loopIndex = this.game.tallyCount;
                }
                this.game.loopIndex++;
            }
            int other;
            if (this.game.playerIndex == 0) {
                other = 1;
            } else {
                other = 0;
            }
            if (this.game.firstMove[other] == 1) {
                this.game.opponentCanMove = 1;
            }
            if (this.game.opponentCanMove == 0) {
                if (this.game.passShown == 0) {
                    this.game.tutorialStep = 18;
                    this.game.nextScreen = 34;
                    this.game.screen = 34;
                    this.game.passShown = 1;
                }
            } else {
                this.game.switchPlayer();
            }
            this.game.redraw = 1;
            this.game.layoutPieces();
        }

        // Orders the player's remaining pieces into sortedShapes, highest sizeRanks value first.
        public void sortMoves() {
            game.maxRank = 0;
            game.loopIndex = 0;
            while (game.loopIndex < game.pieceCount[game.playerIndex]) {
                if (game.sizeRanks[game.pieceIds[game.playerIndex * 21 + game.loopIndex]] > game.maxRank) {
                    game.maxRank = game.sizeRanks[game.pieceIds[game.playerIndex * 21 + game.loopIndex]];
                }
                game.loopIndex++;
            }
            int k = 0;
            for (int size = game.maxRank; size > 0; size--) {
                for (int j = 0; j < game.pieceCount[game.playerIndex]; j++) {
                    if (game.sizeRanks[game.pieceIds[game.playerIndex * 21 + j]] == size) {
                        game.sortedShapes[k] = game.pieceIds[game.playerIndex * 21 + j];
                        k++;
                    }
                }
            }
        }

        /**
         * Runs on the solver thread. Last-move codes are cleared and bestPlacements reset before
         * sortMoves, tallyGroups, collectMoves and pickBest, since those read the board codes and
         * the bestPlacements sentinel.
         */
        public void planMove() {
            this.game.spinner = 1;
            int i = 0;
            this.game.otherMarkCount = 0;
            this.game.myMarkCount = 0;
            this.game.planCycle++;
            this.game.planCount++;
            this.game.heldSingle = -1;
            // Codes 11 and 13 go back to 1 and 3. otherMarkCount counts cells holding otherMark or 6,
            // and myMarkCount cells holding myMark or 6, so a cell of code 6 counts in both.
            for (int cell = 0; cell < 196; cell++) {
                if (this.game.board[cell] == 11) {
                    this.game.board[cell] = 1;
                }
                if (this.game.board[cell] == 13) {
                    this.game.board[cell] = 3;
                }
                if (this.game.board[cell] == this.game.otherMark || this.game.board[cell] == 6) {
                    this.game.otherMarkCount++;
                }
                if (this.game.board[cell] == this.game.myMark || this.game.board[cell] == 6) {
                    this.game.myMarkCount++;
                }
            }
            this.game.loopIndex = 0;
            // bestPlacements keeps one best entry per shape slot: 21 slots of 8 bytes. -1 in byte 0
            // marks a slot empty, so the first result for it is always taken.
            while (this.game.loopIndex < 21) {
                this.game.row = this.game.loopIndex << 3;
                this.game.bestPlacements[this.game.row + 0] = -1;
                this.game.bestPlacements[this.game.row + 1] = -1;
                this.game.bestPlacements[this.game.row + 2] = -1;
                this.game.bestPlacements[this.game.row + 3] = 50;
                this.game.bestPlacements[this.game.row + 4] = -1;
                this.game.bestPlacements[this.game.row + 5] = -1;
                this.game.bestPlacements[this.game.row + 6] = 0;
                this.game.loopIndex++;
            }
            sortMoves();
            if (this.game.firstMove[this.game.playerIndex] == 0) {
                tallyGroups(this.game.otherMark);
            }
            collectMoves();
            pickBest();
            if (this.game.firstMove[this.game.playerIndex] == 1) {
                // While firstMove is 1 the anchor is fixed: (4, 4) when colorScheme is 0, else
                // (9, 9), ranked with moveKind 0.
                if (this.game.colorScheme == 0) {
                    this.game.bestAnchorY[0] = 4;
                    this.game.bestAnchorX[0] = 4;
                } else {
                    this.game.bestAnchorY[0] = 9;
                    this.game.bestAnchorX[0] = 9;
                }
                this.game.moveKind = 0;
            }
            // Every shape is tried again at the chosen anchor. Slot i gets that shape's best
            // placement, and bestShapes[i] its id. i advances only for shapes with a placement, so
            // slots 0..i-1 are filled densely.
            for (int j = 0; j < this.game.pieceCount[this.game.playerIndex]; j++) {
                tryPlace(this.game.bestAnchorX[this.game.moveKind], this.game.bestAnchorY[this.game.moveKind], this.game.sortedShapes[j], 1, this.game.myStone,
                        this.game.playerIndex);
                this.game.loopIndex = 0;
                while (this.game.loopIndex < this.game.pendingCount) {
                    int bestChanged = 0;
                    this.game.row = this.game.loopIndex << 3;
                    this.game.cellSize = i << 3;
                    if (this.game.bestPlacements[this.game.cellSize + 0] == -1) {
                        bestChanged = 1;
                    } else if (this.game.moveKind == 0) {
                        if (this.game.placements[this.game.row + 4] > this.game.bestPlacements[this.game.cellSize + 4]) {
                            bestChanged = 1;
                        } else if (this.game.placements[this.game.row + 4] == this.game.bestPlacements[this.game.cellSize + 4]
                                && this.game.placements[this.game.row + 3] < this.game.bestPlacements[this.game.cellSize + 3]) {
                            bestChanged = 1;
                        }
                    } else if (this.game.moveKind == 2) {
                        if (this.game.placements[this.game.row + 6] > this.game.bestPlacements[this.game.cellSize + 6]) {
                            bestChanged = 1;
                        } else if (this.game.placements[this.game.row + 6] == this.game.bestPlacements[this.game.cellSize + 6]) {
                            if (this.game.placements[this.game.row + 5] < this.game.bestPlacements[this.game.cellSize + 5]) {
                                bestChanged = 1;
                            } else if (this.game.placements[this.game.row + 5] == this.game.bestPlacements[this.game.cellSize + 5]
                                    && this.game.placements[this.game.row + 4] < this.game.bestPlacements[this.game.cellSize + 4]) {
                                bestChanged = 1;
                            }
                        }
                    } else if (this.game.moveKind == 3) {
                        if (this.game.bonusFound == 0) {
                            if (this.game.placements[this.game.row + 5] < this.game.bestPlacements[this.game.cellSize + 5]) {
                                bestChanged = 1;
                            } else if (this.game.placements[this.game.row + 5] == this.game.bestPlacements[this.game.cellSize + 5]) {
                                if (this.game.placements[this.game.row + 4] > this.game.bestPlacements[this.game.cellSize + 4]) {
                                    bestChanged = 1;
                                } else if (this.game.placements[this.game.row + 4] == this.game.bestPlacements[this.game.cellSize + 4]
                                        && this.game.placements[this.game.row + 3] < this.game.bestPlacements[this.game.cellSize + 3]) {
                                    bestChanged = 1;
                                }
                            }
                        } else if (this.game.placements[this.game.row + 6] > this.game.bestPlacements[this.game.cellSize + 6]) {
                            bestChanged = 1;
                        } else if (this.game.placements[this.game.row + 6] == this.game.bestPlacements[this.game.cellSize + 6]) {
                            if (this.game.placements[this.game.row + 5] < this.game.bestPlacements[this.game.cellSize + 5]) {
                                bestChanged = 1;
                            } else if (this.game.placements[this.game.row + 5] == this.game.bestPlacements[this.game.cellSize + 5]
                                    && this.game.placements[this.game.row + 4] < this.game.bestPlacements[this.game.cellSize + 4]) {
                                bestChanged = 1;
                            }
                        }
                    }
                    // While planCount is below 20 and aiLevel is 0 or 1, a single-cell shape's
                    // result is dropped and the shape kept in heldSingle. Zeroing pendingCount stops i
                    // from advancing for it.
                    if ((this.game.aiLevel == 0 || this.game.aiLevel == 1) && this.game.pieceSizes[this.game.sortedShapes[j]] == 1 && bestChanged == 1
                            && this.game.planCount < 20) {
                        bestChanged = 0;
                        this.game.pendingCount = 0;
                        this.game.heldSingle = this.game.sortedShapes[j];
                    }
                    if (bestChanged == 1) {
                        this.game.bestPlacements[this.game.cellSize + 0] = this.game.placements[this.game.row + 0];
                        this.game.bestPlacements[this.game.cellSize + 1] = this.game.placements[this.game.row + 1];
                        this.game.bestPlacements[this.game.cellSize + 2] = this.game.placements[this.game.row + 2];
                        this.game.bestPlacements[this.game.cellSize + 3] = this.game.placements[this.game.row + 3];
                        this.game.bestPlacements[this.game.cellSize + 4] = this.game.placements[this.game.row + 4];
                        this.game.bestPlacements[this.game.cellSize + 5] = this.game.placements[this.game.row + 5];
                        this.game.bestPlacements[this.game.cellSize + 6] = this.game.placements[this.game.row + 6];
                        this.game.bestShapes[i] = this.game.sortedShapes[j];
                    }
                    this.game.loopIndex++;
                }
                if (this.game.pendingCount > 0) {
                    i++;
                }
            }
            // bestLeft 110 is above any percentage, and chosenSlot -1 means nothing chosen yet.
            this.game.bestSpare = 25;
            this.game.bestTotal = -50;
            this.game.bestLeft = 110;
            this.game.bestTurn = 0;
            this.game.chosenSize = -1;
            this.game.chosenSlot = -1;
            if (this.game.firstMove[this.game.playerIndex] == 1) {
                this.game.loopIndex = 0;
                while (this.game.loopIndex < i) {
                    this.game.row = this.game.loopIndex << 3;
                    // With firstMove set, aiLevel 2 takes the slot with the highest byte 4.
                    // Any other aiLevel takes slot 8 or 12 (blinkPhase & 4 is 0 or 4) and ends
                    // the loop.
                    if (this.game.aiLevel == 2) {
                        if (this.game.bestPlacements[(this.game.loopIndex << 3) + 4] > this.game.bestTotal) {
                            this.game.bestSpare = this.game.bestPlacements[this.game.row + 3];
                            this.game.bestTotal = this.game.bestPlacements[this.game.row + 4];
                            this.game.bestLeft = this.game.bestPlacements[this.game.row + 5];
                            this.game.bestTurn = this.game.bestPlacements[this.game.row + 6];
                            this.game.chosenSlot = (byte) this.game.loopIndex;
                            this.game.chosenSize = this.game.pieceSizes[this.game.bestShapes[this.game.loopIndex]];
                        }
                    } else {
                        this.game.chosenSlot = 8;
                        this.game.chosenSlot += this.game.blinkPhase & 4;
                        this.game.loopIndex = i;
                    }
                    this.game.loopIndex++;
                }
                this.game.firstMove[this.game.playerIndex] = 0;
            } else {
                // planCycle rises by one each plan. Below 2, a moveKind of 2 becomes 0; at 2, planCycle is
                // reset to 0. So moveKind stays as chosen only on every second plan, and with
                // aiLevel 0 that plan forces moveKind 3.
                if (this.game.aiLevel == 1) {
                    if (this.game.planCycle < 2) {
                        if (this.game.moveKind == 2) {
                            this.game.moveKind = 0;
                        }
                    } else {
                        this.game.planCycle = 0;
                    }
                }
                if (this.game.aiLevel == 0) {
                    if (this.game.planCycle < 2) {
                        if (this.game.moveKind == 2) {
                            this.game.moveKind = 0;
                        }
                    } else {
                        this.game.moveKind = 3;
                        this.game.planCycle = 0;
                    }
                }
                this.game.loopIndex = 0;
                while (this.game.loopIndex < i) {
                    int bestChanged = 0;
                    this.game.row = this.game.loopIndex << 3;
                    if (this.game.moveKind == 0) {
                        if (this.game.bestPlacements[this.game.row + 4] > this.game.bestTotal) {
                            bestChanged = 1;
                        } else if (this.game.bestPlacements[this.game.row + 4] == this.game.bestTotal
                                && this.game.bestPlacements[this.game.row + 3] < this.game.bestSpare) {
                            bestChanged = 1;
                        }
                    } else if (this.game.moveKind == 2) {
                        if (this.game.bestPlacements[this.game.row + 6] > this.game.bestTurn) {
                            bestChanged = 1;
                        } else if (this.game.bestPlacements[this.game.row + 6] == this.game.bestTurn) {
                            if (this.game.bestPlacements[this.game.row + 5] < this.game.bestLeft) {
                                bestChanged = 1;
                            } else if (this.game.bestPlacements[this.game.row + 5] == this.game.bestLeft
                                    && this.game.bestPlacements[this.game.row + 4] > this.game.bestTotal) {
                                bestChanged = 1;
                            }
                        }
                    } else if (this.game.moveKind == 3) {
                        if (this.game.bonusFound == 0) {
                            if (this.game.bestPlacements[this.game.row + 5] < this.game.bestLeft) {
                                bestChanged = 1;
                            } else if (this.game.bestPlacements[this.game.row + 5] == this.game.bestLeft) {
                                if (this.game.bestPlacements[this.game.row + 4] > this.game.bestTotal) {
                                    bestChanged = 1;
                                } else if (this.game.bestPlacements[this.game.row + 4] == this.game.bestTotal
                                        && this.game.bestPlacements[this.game.row + 3] < this.game.bestSpare) {
                                    bestChanged = 1;
                                }
                            }
                        } else if (this.game.bestPlacements[this.game.row + 6] > this.game.bestTurn) {
                            bestChanged = 1;
                        } else if (this.game.bestPlacements[this.game.row + 6] == this.game.bestTurn) {
                            if (this.game.bestPlacements[this.game.row + 5] < this.game.bestLeft) {
                                bestChanged = 1;
                            } else if (this.game.bestPlacements[this.game.row + 5] == this.game.bestLeft
                                    && this.game.bestPlacements[this.game.row + 4] > this.game.bestTotal) {
                                bestChanged = 1;
                            }
                        }
                    }
                    if (bestChanged == 1) {
                        this.game.bestSpare = this.game.bestPlacements[this.game.row + 3];
                        this.game.bestTotal = this.game.bestPlacements[this.game.row + 4];
                        this.game.bestLeft = this.game.bestPlacements[this.game.row + 5];
                        this.game.bestTurn = this.game.bestPlacements[this.game.row + 6];
                        this.game.chosenSlot = (byte) this.game.loopIndex;
                        this.game.chosenSize = this.game.pieceSizes[this.game.bestShapes[this.game.loopIndex]];
                    }
                    this.game.loopIndex++;
                }
            }
            // Fallback to the held-back single-cell shape: its id doubles as the slot index. Its
            // origin is 2 left and 2 up from the first collected anchor, which puts the centre of
            // the 5x5 shapeCells grid on that anchor. lastWasSingle is set when it was the player's last
            // shape.
            if (this.game.heldSingle != -1 && this.game.chosenSlot == -1 && this.game.pieceSizes[this.game.heldSingle] == 1) {
                this.game.chosenSlot = this.game.heldSingle;
                this.game.bestShapes[this.game.chosenSlot] = this.game.heldSingle;
                this.game.fallbackX = this.game.anchors[0];
                this.game.fallbackY = this.game.anchors[1];
                this.game.bestPlacements[(this.game.chosenSlot << 3) + 0] = (byte) (this.game.fallbackX - 2);
                this.game.bestPlacements[(this.game.chosenSlot << 3) + 1] = (byte) (this.game.fallbackY - 2);
                this.game.bestPlacements[(this.game.chosenSlot << 3) + 2] = 0;
                if (this.game.pieceCount[this.game.playerIndex] == 1) {
                    this.game.lastWasSingle = 1;
                }
            }
            // myCount and otherCount count the stones of myStone and otherStone. 15 is added when the
            // player has no shapes left, and 5 more when lastWasSingle is set. Example: 80 stones, no
            // shapes left, lastWasSingle set: 80 + 15 + 5 = 100.
            if (this.game.chosenSlot == -1) {
                // no move left: count the stones on the board
                this.game.myCount = 0;
                this.game.otherCount = 0;
                for (int y = 0; y < 14; y++) {
                    for (int x = 0; x < 14; x++) {
                        if (this.game.board[y * 14 + x] == this.game.myStone) {
                            this.game.myCount++;
                        }
                        if (this.game.board[y * 14 + x] == this.game.otherStone) {
                            this.game.otherCount++;
                        }
                    }
                }
                if (this.game.pieceCount[this.game.playerIndex] == 0) {
                    this.game.myCount += 15;
                }
                if (this.game.lastWasSingle == 1) {
                    this.game.myCount += 5;
                }
                // If the other player still has a tallied placement, play goes on. Screen 34 is
                // shown at most once (passShown), then the turn passes.
                this.game.turnsAlternate = 0;
                tallyGroups(this.game.otherMark);
                this.game.loopIndex = 0;
                while (this.game.loopIndex < this.game.tallyCount) {
                    if (this.game.tallySums[this.game.loopIndex] > 0) {
                        this.game.turnsAlternate = 1;
                        this.game.loopIndex = this.game.tallyCount;
                    }
                    this.game.loopIndex++;
                }
                if (this.game.turnsAlternate == 0) {
                    // Game end. gameMode 2 stores the pair at roundScores[roundIndex * 2] and
                    // [roundIndex * 2 + 1] and goes to screen 18; roundScores has 8 bytes, so
                    // roundIndex must be 0-3. Any other gameMode writes pair 0 and goes to screen
                    // 19.
                    if (this.game.gameMode == 2) {
                        if (this.game.myCount > this.game.otherCount) {
                            this.game.resultFlag = 1;
                        } else {
                            this.game.resultFlag = 0;
                        }
                        this.game.roundScores[this.game.roundIndex << 1] = this.game.otherCount;
                        this.game.roundScores[(this.game.roundIndex << 1) + 1] = this.game.myCount;
                        this.game.screen = 18;
                        this.game.nextScreen = 18;
                        return;
                    }
                    this.game.roundScores[0] = this.game.otherCount;
                    this.game.roundScores[1] = this.game.myCount;
                    this.game.screen = 19;
                    this.game.nextScreen = 19;
                    return;
                }
                if (this.game.passShown == 0) {
                    this.game.tutorialStep = 17;
                    this.game.nextScreen = 34;
                    this.game.screen = 34;
                    this.game.passShown = 1;
                }
                this.game.switchPlayer();
                this.game.redraw = 1;
                this.game.layoutPieces();
                return;
            }
            applyMove();
        }
    }


    // Saved settings and the three save slots, kept in the "S0" record (88 bytes).
    class SaveData {
        private final BoardCanvas game;

        {
            game = BoardCanvas.this;
        }

        public void clearSave() {
            game.difficulty = 0;
            game.roundIndex = 0;
            for (int i = 0; i < 8; i++) {
                game.roundScores[i] = 0;
            }
            game.colorScheme = 0;
            game.slotEmpty = 0;
        }

        /**
         * Record layout (88 bytes): 0-3 length 88 little-endian, 5 soundVolume, 6 lastChoice, 7-33
         * 27 pattern chars, 34-42 nine high scores. Then come three 15-byte slots at 43 + 15 *
         * slot: 3 initials, difficulty, roundIndex, 8 roundScores, colorScheme, and a flag that is 0
         * for a used slot. Slot 2 ends at 43 + 30 + 14 = 87. index picks the part refreshed (0
         * header, 1 table, 2 slot saveSlot), but the whole record is always written.
         */
        public void writeSlot(int index) {
            if (index == 0) {
                game.saveBytes[5] = (byte) game.soundVolume;
                game.saveBytes[6] = game.lastChoice;
            } else if (index == 1) {
                for (int i = 0; i < 27; i++) {
                    game.saveBytes[7 + i] = (byte) game.highScoreNames[i];
                }
                for (int i = 0; i < 9; i++) {
                    game.saveBytes[34 + i] = game.highScores[i];
                }
            } else if (index == 2) {
                for (int i = 0; i < 3; i++) {
                    game.saveBytes[game.saveSlot * 15 + 43 + i] = (byte) game.currentName[i];
                }
                game.saveBytes[game.saveSlot * 15 + 46] = game.difficulty;
                game.saveBytes[game.saveSlot * 15 + 47] = game.roundIndex;
                for (int i = 0; i < 8; i++) {
                    game.saveBytes[game.saveSlot * 15 + 48 + i] = game.roundScores[i];
                }
                game.saveBytes[game.saveSlot * 15 + 56] = game.colorScheme;
                game.saveBytes[game.saveSlot * 15 + 57] = 0;
            }
            BoardCanvas.writeIntLE(88, game.saveBytes, 0);
            StringBuffer recordStore = new StringBuffer().append("S0");
            if (BoardCanvas.saveRecord(recordStore.toString(), 0, 88, game.saveBytes) != 88) {
                BoardCanvas.writeIntLE(0, game.saveBytes, 0);
                BoardCanvas.saveRecord(recordStore.toString(), 0, 4, game.saveBytes);
            }
        }

        /**
         * A slot whose flag byte is nonzero is treated as empty: settings are cleared and slotEmpty
         * set to 1. For a used slot slotEmpty takes the flag value 0. Initials come from
         * slotNames, which loadAll fills, not from saveBytes.
         */
        public void readSlot(int index) {
            if (game.saveBytes[index * 15 + 57] == 0) {
                game.difficulty = game.saveBytes[index * 15 + 46];
                game.roundIndex = game.saveBytes[index * 15 + 47];
                for (int i = 0; i < 8; i++) {
                    game.roundScores[i] = game.saveBytes[index * 15 + 48 + i];
                }
                game.colorScheme = game.saveBytes[index * 15 + 56];
                for (int i = 0; i < 3; i++) {
                    game.currentName[i] = game.slotNames[index * 3 + i];
                }
                game.slotEmpty = game.saveBytes[index * 15 + 57];
                return;
            }
            clearSave();
            game.slotEmpty = 1;
        }

        public void loadAll() {
            byte[] record = BoardCanvas.loadRecord("S0", 0);
            if (record != null && BoardCanvas.readIntLE(record, 0) == 88) {
                game.soundVolume = record[5];
                game.lastChoice = record[6];
                for (int n = 0; n < 27; n++) {
                    game.highScoreNames[n] = (char) record[7 + n];
                }
                for (int n = 0; n < 9; n++) {
                    game.highScores[n] = record[34 + n];
                }
                for (int n = 0; n < 88; n++) {
                    game.saveBytes[n] = record[n];
                }
                for (int n = 0; n < 3; n++) {
                    // Each slot's three initials are copied to slotNames[slot * 3 .. slot * 3 +
                    // 2].
                    game.slotNames[n * 3] = (char) game.saveBytes[n * 15 + 43];
                    game.slotNames[n * 3 + 1] = (char) game.saveBytes[n * 15 + 43 + 1];
                    game.slotNames[n * 3 + 2] = (char) game.saveBytes[n * 15 + 43 + 2];
                }
                return;
            }
            game.soundVolume = 1;
            game.saveSlot = 0;
            // default high-score initials, three letters per entry
            byte[] initials = {65, 65, 65, 66, 66, 66, 67, 67, 67, 68, 68, 68, 69, 69, 69, 70, 70, 70, 71, 71, 71,
                    72, 72, 72, 73, 73, 73};
            for (int i = 0; i < 27; i++) {
                game.saveBytes[7 + i] = initials[i];
            }
            // Default scores go into both highScores and saveBytes bytes 34-42, so a later
            // writeSlot(0) stores the same values.
            byte[] scores = {62, 56, 50, 69, 61, 57, 80, 65, 61};
            for (int i = 0; i < 9; i++) {
                game.saveBytes[34 + i] = scores[i];
                game.highScores[i] = scores[i];
            }
            for (int i = 0; i < 3; i++) {
                game.saveBytes[i * 15 + 43] = 65;
                game.saveBytes[i * 15 + 43 + 1] = 65;
                game.saveBytes[i * 15 + 43 + 2] = 65;
                game.saveBytes[i * 15 + 46] = 0;
                game.saveBytes[i * 15 + 47] = 0;
                for (int k = 0; k < 8; k++) {
                    game.saveBytes[i * 15 + 48 + k] = 0;
                }
                game.saveBytes[i * 15 + 56] = 0;
                game.saveBytes[i * 15 + 57] = 1;
            }
            for (int i = 0; i < 27; i++) {
                game.highScoreNames[i] = (char) game.saveBytes[7 + i];
            }
            for (int i = 0; i < 3; i++) {
                game.currentName[i] = 'A';
                game.slotNames[i * 3] = 'A';
                game.slotNames[i * 3 + 1] = 'A';
                game.slotNames[i * 3 + 2] = 'A';
            }
        }
    }


	public void render(Graphics g){
		blinkPhase++;
		this.graphics = g;
		bufferGraphics = g;
		this.graphics.setClip(0, 0, 176, 208);
		if (flags != 7) {
			// loading phase: sounds, then images, then strings
			if(blinkPhase==0){
				this.graphics.setColor(-1);
				this.graphics.fillRect(0, 0, 176, 208);
			}
			long savedDelay = frameDelay;
			frameDelay = 0L;
			int totalSteps = getImageSlotCount() + getStringSlotCount() + getTrackSoundCount();
			if ((flags & 1) == 0) {
				if (loadNextSound()) {
					// Set to count-1 for the same reason: the loadProgress++ below lands it on
					// the sound count.
					loadProgress = getTrackSoundCount() - 1;
					flags |= 1;
				}
			} else if ((flags & 2) == 0) {
				if (loadProgress < getTrackSoundCount()) 
					loadProgress = getTrackSoundCount();
				if (loadNextImage()) {
					loadProgress = getImageSlotCount() - 1;
					loadProgress += getTrackSoundCount();
					flags |= 2;
				}
			} else if ((flags & 4) == 0) {
				if (loadProgress < getTrackSoundCount() + getImageSlotCount())
					loadProgress = getTrackSoundCount() + getImageSlotCount();
				if (loadNextString()) 
					flags |= 4;
			}
			if (flags == 7) {
				// Set one short of the total because the loadProgress++ below still adds one, so
				// the bar ends exactly full. blinkPhase -1 becomes 0 on the next frame's
				// increment, which repaints the screen and the soft keys.
				loadProgress = totalSteps - 1;
				blinkPhase = -1;
				frameDelay = savedDelay;
			}
			loadProgress++;
			drawProgressBar(0, 188, 176, 20, loadProgress, totalSteps, 0, 0, this.graphics);
		} else {
			int k = hideCount;
			if(exitRequested) 
			{ 
				this.graphics.setColor(-1);
				this.graphics.fillRect(0, 0, 176, 208); 
				resetKeys();
				blinkPhase=0;
			}
			if (prevScreen != screen) {
				resetKeys();
				prevScreen = screen;
				blinkPhase = 0;
			}
			frameDelay = 100L;
			if(screen!=0){
				advanceQueue();
				frameDelay = 40L;
				if(blinkPhase==0){
					setLanguage(lastChoice);
					animTime=0;
					inputReady=0;
					animMode=0;
				}
				if(animMode==0){
					drawFlags = screenFlags[screen];
					if(inputReady==1&&(animTime>10||keysPressed!=0||(drawFlags&0x80)!=0)){
						resetKeys();
						animMode=1;
						keysPressed=0;
					}
				}
				else if(animMode==2&&(animTime==5||keysPressed!=0||(drawFlags&0x100)!=0)){
					animTime=5;
					keysPressed=0;
				}

				int clipHeight = 208;
				if((drawFlags&0xa00)==0)
					clipHeight = 192;
				setClip(0, 0, 176, clipHeight);
				this.graphics.setClip(0, 0, 176, clipHeight);
				if((drawFlags&2)!=0){
					setClip(0, 0, 176, 192);
					this.graphics.setClip(0, 0, 176, 192);
					if(bgScroll<64)
						bgScroll++;
					else
						bgScroll=0;
					for(int tileX=-64;tileX<176;tileX+=64){
						for(int tileY=0;tileY<272;tileY+=64){
							drawFrame(tileX+bgScroll, tileY-bgScroll, 262144,this.graphics,bufferGraphics);
						}
					}
					setClip(0, 0, 176, clipHeight);
					this.graphics.setClip(0, 0, 176, clipHeight);
				}
				if((drawFlags&1)!=0)
					drawFrame(0, 0, 720896,this.graphics,bufferGraphics);

				if((drawFlags&0x800)!=0){
					int iMaxSize = 208;
					if((drawFlags&0x200)==0){
						iMaxSize-=16;
					}
					this.graphics.setClip(0, 0, 176, iMaxSize);
					setClip(0, 0, 176, iMaxSize);
				}
				else
				{
					// The clip top follows menuTop and the height shrinks by the same amount,
					// so the bottom edge stays at 208, or 192 with the soft key bar.
					int iMaxSize = 208-menuTop;
					if((drawFlags&0x200)==0){
						iMaxSize-=16;
					}
					this.graphics.setClip(0, menuTop, 176, iMaxSize);
					setClip(0, menuTop, 176, iMaxSize);
				}
				if(exitRequested){
					redraw=1;
				}

				if(screen==22){
					if(fromScreen==7){
						nextScreen = 7;
						screen = 7;
					}
					else{
						nextScreen = 6;
						screen = 6;
					}
				}
				if(screen==35){
					nextScreen = 20;
					screen = 20;
				}

				int iSelected = 0;
				if(screen==1)
				{
					if(animTime==0){
						getImageSlot(2);
						getImageSlot(4);
						cursorFrame = 262145;
						selectFrame = 262145;
						roundScores = new byte[8];
					}
					if(introCount==1){
						introCount=0;
						nextScreen = 25;
						screen = 25;
					}else if(animTime==1&&animMode==0){
						setKeyLabels(null,null);
						this.graphics.setColor(3383021);
						this.graphics.fillRect(0,0,176,208);
						drawFrame(88,104, 131072+introCount,this.graphics,bufferGraphics);
						introStart = System.currentTimeMillis();
					}else if(animTime>0&&System.currentTimeMillis()-introStart>=2000L){
						introCount++;
						animTime=0;
					}
				}
				else if(screen==2){
					if(animTime==0&&animMode==0){
						playTitleMusic = exitRequested?0:1;
						getImageSlot(3);
						setKeyLabels(getString(1),null);
						if(playTitleMusic==1){
							stopSound(0);
							playSound(0,0,soundVolume,1);
						}
						inputReady=1;
					}
					if(animTime==1&&animMode==1){
						this.graphics.setColor(16777215);
						this.graphics.fillRect(0,0,176,208);
						drawFrame(88,96, 196608,this.graphics,bufferGraphics);
					}
					if((keysPressed&0x10)!=0){
						unloadTrack(false);
						if(fromScreen==3){
							nextScreen = 3;
						}
						else{
							unloadImage(3);
							nextScreen = 3;
							screen = 3;
						}
					}
				}
				else if(screen==24||screen==25){
					// language selection
					if(animTime==0&&animMode==0){
						savedFocus[screen] = lastChoice;
						loadCommonStrings();
						for(int ix=0; ix<5; ix++)
							lines[ix] = new StringBuffer().append(pageTexts[0][ix]);

						if(fromScreen==8)
							setKeyLabels(getString(3),getString(4));
						else
							setKeyLabels(getString(3),null);
					}

					int selected = updateMenu(this.graphics,getMenu(18),0,5,1);

					if((keysPressed&0x80)!=0&&fromScreen==8){
						nextScreen = 8;
					}
					else if((keysPressed&0x10)!=0){
						// Strips bit 0x80, which results carry when nothing was confirmed (see
						// updateMenu).
						lastChoice = (byte)(selected&0x7f);
						unloadString(1);
						setLanguage(lastChoice);
						if(fromScreen==8)
							nextScreen = 8;
						else
							nextScreen = 11;
						dataLoader.writeSlot(0);
					}
				}
				else if(screen==11||screen==12){
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),null);
						// The list on screen 11 is one place ahead of soundVolume: focus is soundVolume+1,
						// and soundVolume is read back as focusedItem-1.
						if(screen==11)
							savedFocus[11] = soundVolume+1;
						else
							savedFocus[12] = soundVolume;
					}
					int selected;
					if(screen==12)
						selected = updateMenu(this.graphics,getMenu(8),0,getMenu(8).length,1);
					else
						selected = updateMenu(this.graphics,getMenu(7),0,getMenu(7).length,1);
					if((selected&0x80)==0){
						if(screen==12)
							soundVolume = focusedItem;
						else
							soundVolume = focusedItem-1;
						if(fromScreen==8)
							nextScreen = 8;
						else
							nextScreen = 2;
						dataLoader.writeSlot(0);
					}
				}
				else if(screen==13)
				{
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),getString(4));
					}
					int selected = updateMenu(this.graphics,getMenu(9),0,getMenu(9).length,1);
					if((keysPressed&0x80)!=0)
						nextScreen = 30;
					else if(selected>0&&selected<4){
						aiLevel = (byte)(selected-1);
						nextScreen = 14;
					}
				}
				else if(screen==23){
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),null);
						if(gameMode!=3){
							if(gameMode==2){
								if(computerSide==0)
									lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(getString(65548));
								else
									lines[0] = new StringBuffer().append(getString(65549));
							}
							else if(computerSide==0)
								lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(getString(65548));
							else
								lines[0] = new StringBuffer().append(getString(65549));
						}
						else if(colorScheme==0){
							if(playerIndex==0)
								lines[0] = new StringBuffer().append(player1Name).append(" ").append(getString(65548));
							else
								lines[0] = new StringBuffer().append(player2Name).append(" ").append(getString(65548));
						}
						else if(playerIndex==1)
							lines[0] = new StringBuffer().append(player1Name).append(" ").append(getString(65548));
						else
							lines[0] = new StringBuffer().append(player2Name).append(" ").append(getString(65548));
						keyMap = menuKeyMap;
					}
					updateMenu(this.graphics,getMenu(18),0,1,1);
					if((keysPressed&0x10)!=0){
						resetKeys();
						keyMap = gameKeyMap;
						startPending = 1;
						nextScreen = 0;
						screen = 0;
					}
				}
				else if(screen==14)
				{
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),getString(4));
						tickCount=0;
					}
					// tickCount counts frames spent on this screen. Screen 15 uses its low bit to
					// pick between the two opponents of a level.
					tickCount++;

					updateMenu(this.graphics,getMenu(10),0,getMenu(10).length,1);
					int markerOffset = 48*colorScheme;
					drawFrame(49, 72+(itemImages[0].getHeight()>>1)+markerOffset, 262147,this.graphics,bufferGraphics);
					drawFrame(116, 72+(itemImages[0].getHeight()>>1)+markerOffset, 262146,this.graphics,bufferGraphics);
					drawFrame(63, 64+(itemImages[0].getHeight()>>1), 262150,this.graphics,bufferGraphics);
					drawFrame(63, 112+(itemImages[0].getHeight()>>1), 262151,this.graphics,bufferGraphics);
					if((keysPressed&4)!=0){
						if(colorScheme==0)
							colorScheme=1;
						else
							colorScheme=0;
					}
					if((keysPressed&8)!=0){
						if(colorScheme==1)
							colorScheme=0;
						else
							colorScheme=1;
					}
					if((keysPressed&0x80)!=0){
						if(gameMode!=1&&gameMode!=2){
							if(gameMode==3&&fromScreen==28){
								namingPlayer = 1;
								nextScreen = 28;
							}
						}
						else if(fromScreen!=13&&(fromScreen!=15||gameMode!=1)){
							if(fromScreen==30)
								nextScreen = 30;
							else
								nextScreen = 26;
						}
						else
							nextScreen = 13;
					}
					if((keysPressed&0x10)!=0){
						if(gameMode==3)
							nextScreen = 28;
						else
							nextScreen = 15;
					}
				}
				else if(screen==15)
				{
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),getString(4));

						if(gameMode!=2){
							// aiLevel 0 maps to difficulty 0, 1 to difficulty 1 or 2, and 2 to
							// difficulty 3 or 4. difficulty indexes opponentNames, opponentTitles
							// and the portrait slot.
							if(aiLevel==0)
							{
								difficulty = 0;
							}else if(aiLevel==1)
							{
								if((tickCount&1)!=0)
									difficulty=1;
								else
									difficulty=2;
							}else if(aiLevel==2)
							{
								if((tickCount&1)!=0)
									difficulty=3;
								else
									difficulty=4;
							}
							lines[0] = new StringBuffer().append(getString(65586)).append(" ").append(getString(opponentNames[difficulty]));
						}
						if(gameMode==2)
						{
							dataLoader.writeSlot(2);
							lines[0] = new StringBuffer().append(getString(65586)).append(" ").append(getString(opponentNames[difficulty]));
						}
						getImageSlot(6+difficulty);
						portraitFrame = 393216+difficulty*65536;
						portraitWidth = 66;
						portraitHeight = 81;
					}

					if(gameMode==2){
						updateMenu(this.graphics,getMenu(18),0,1,1);
					}
					else
					{
						updateMenu(this.graphics,getMenu(18),0,1,1);
					}
					drawFrame(88-(portraitWidth>>1),
								96-(portraitHeight>>1)+(itemImages[0].getHeight()>>1),
								portraitFrame,this.graphics,bufferGraphics);
					if((keysPressed&0x80)!=0){
						if(fromScreen==30)
							nextScreen = 30;
						else if(gameMode==2){
							if(fromScreen!=21||fromScreen!=19||fromScreen!=16)
								nextScreen = 26;
						}
						else
							nextScreen = 14;
					}
					if((keysPressed&0x10)!=0)
					{
						if(gameMode==2){
							nextScreen = 16;
						}
						else{
							if(loaded==1)
								reset();
							redraw = 1;
							nextScreen = 0;
							screen = 0;
							unloadImage(4);
							unloadImage(6+difficulty);
						}
					}
				}
				else if(screen==16){
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),null);
						lines[0] = new StringBuffer().append(getString(65556)).append(" ").append(roundIndex+1).append("/3");
					}

					updateMenu(this.graphics,getMenu(18),0,1,1);
					if((keysPressed&0x10)!=0){
						if(loaded==1)
							reset();
						redraw = 1;
						nextScreen = 0;
						screen = 0;
						unloadImage(4);
						unloadImage(6+difficulty);
					}
				}
				else if(screen==18){
					if(animTime==0&&animMode==0){
						resultValue=0;
						keyMap=menuKeyMap;
						setKeyLabels(getString(3),null);
						getImageSlot(6+difficulty);
						if(gameMode==2){
							roundIndex++;
							if(roundIndex==3)
							{
								int playerTotal = roundScores[0]+roundScores[2]+roundScores[4];
								int opponentTotal = roundScores[1]+roundScores[3]+roundScores[5];
								int outcome;
								if(playerTotal>opponentTotal)
								{
									outcome=0;
									resultValue = 1;
									resultDelta = 1;
								}
								else if(playerTotal<opponentTotal)
								{
									outcome=1;
									resultValue = 3;
									resultDelta = -1;
								}
								else
								{
									outcome=2;
									resultValue = 0;
									resultDelta = -1;
								}
								if(outcome==0)
									lines[0] = new StringBuffer().append(getString(opponentTitles[difficulty])).append(" ").append(getString(65573));
								else if(outcome==1)
									lines[0] = new StringBuffer().append(getString(opponentTitles[difficulty])).append(" ").append(getString(65574));
								else if(outcome==2)
									lines[0] = new StringBuffer().append(getString(65572));
							}
						}
					}

					if(gameMode==2){
						if(roundIndex==3){
							updateMenu(this.graphics,getMenu(18),0,1,1);
						}
						else if(resultFlag==1) {
							updateMenu(this.graphics,getMenu(12),0,getMenu(12).length,1);
							resultValue = 3;
						}
						else
						{
							updateMenu(this.graphics,getMenu(11),0,getMenu(11).length,1);
							resultValue = 1;
						}
					}
					else if(resultFlag==1) {
						updateMenu(this.graphics,getMenu(12),0,getMenu(12).length,1);
						resultValue = 3;
					}
					else
					{
						updateMenu(this.graphics,getMenu(11),0,getMenu(11).length,1);
						resultValue = 1;
					}

					drawFrame(88-(portraitWidth>>1),
								96-(portraitHeight>>1)+(itemImages[0].getHeight()>>1),
								portraitFrame,this.graphics,bufferGraphics);
					if(resultValue!=0){
						int portraitY = 96-(portraitHeight>>1)+(itemImages[0].getHeight()>>1);
						drawFrame(88-(portraitWidth>>1), portraitY, portraitFrame+resultValue,this.graphics,bufferGraphics);
						if(resultFlag==0){
							if((animTime&3)!=0)
								drawFrame(88-(portraitWidth>>1), portraitY+1, portraitFrame+resultValue+1,this.graphics,bufferGraphics);
							else
								drawFrame(88-(portraitWidth>>1), portraitY, portraitFrame+resultValue+1,this.graphics,bufferGraphics);
						}
						else
							drawFrame(88-(portraitWidth>>1), portraitY, portraitFrame+resultValue+1,this.graphics,bufferGraphics);
					}
					if((keysPressed&0x10)!=0)
						nextScreen = 19;
				}
				else if(screen==3)
				{
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),getString(4));
						getImageSlot(4);
					}

					int selected = updateMenu(this.graphics,getMenu(0),0,getMenu(0).length,1);
					if((keysPressed&0x80)!=0)
						nextScreen = 2;
					else if(selected==0)
					{
						nextScreen = 30;
					}
					else if(selected==1)
					{
						player2Name[0] = 'A';
						player1Name[0] = 'A';
						player2Name[1] = 'A';
						player1Name[1] = 'A';
						player2Name[2] = 'A';
						player1Name[2] = 'A';
						gameMode = 3;
						namingPlayer = 1;
						nextScreen = 28;
					}
					else if(selected==2)
					{
						nextScreen = 8;
					}
					else if(selected==3)
					{
						nextScreen = 5;
					}
					else if(selected==4)
					{
						confirmMenu = 4;
						nextScreen = 27;
					}
				}
				else if(screen==30){
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),getString(4));
						getImageSlot(4);
						if(tutorialStep==17)
						{
							tutorialStep = 0;
							savedFocus[screen] = 0;
						}
					}

					int selected = updateMenu(this.graphics,getMenu(1),0,getMenu(1).length,1);
					if((keysPressed&0x80)!=0){
						nextScreen = 3;
					}
					else if(selected==0){
						gameMode=0;
						tutorialStep=0;
						colorScheme=0;
						if(loaded==1){
							reset();
						}
						getStringSlot(2);
						resetKeys();
						keyMap = gameKeyMap;
						difficulty=0;
						nextScreen = 0;
						screen = 0;
						unloadImage(4);
					}
					else if(selected==1){
						gameMode=1;
						nextScreen = 13;
					}else if(selected==2){
						gameMode=2;
						nextScreen = 26;
					}
				}
				else if(screen==4)
				{
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),null);
					}
					updateMenu(this.graphics,getMenu(6),0,1,1);
					if((keysPressed&0x10)!=0)
						nextScreen = 5;
				}
				else if(screen==6){
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),getString(4));
						if(helpPage==0)
							lines[0] = getString(65579);
						else if(helpPage==1)
							lines[0] = getString(65580);
						else if(helpPage==2)
							lines[0] = getString(65581);
					}
					updateMenu(this.graphics,getMenu(18),0,1,1);
					if((keysPressed&0x10)!=0){
						helpPage++;
						if(helpPage==3){
							nextScreen = 5;
						}
						else{
							nextScreen = 22;
						}
					}
					if((keysPressed&0x80)!=0){
						nextScreen = 5;
					}
				}
				else if(screen==7){
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),getString(4));
						if(rulesPage==0)
							lines[0] = getString(65583);
						else if(rulesPage==1)
							lines[0] = getString(65584);
						else if(rulesPage==2)
							lines[0] = getString(65585);
					}
					updateMenu(this.graphics,getMenu(18),0,1,1);
					if((keysPressed&0x10)!=0)
					{
						rulesPage++;
						if(rulesPage==3){
							nextScreen = 5;
						}else{
							nextScreen = 22;
						}
					}
					if((keysPressed&0x80)!=0){
						nextScreen = 5;
					}
				}
				else if(screen==26){
					// save slot selection
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),getString(4));
						for(int n=0; n<3; n++)
						{
							lines[n] = new StringBuffer();
							if(saveBytes[n*15+57]!=1)
							{
								for(int m=0; m<3; m++)
									lines[n].append(slotNames[n*3+m]);
							}
							else
								lines[n].append(getString(65588));
						}
					}

					int selected = updateMenu(this.graphics,getMenu(18),0,3,1);
					if(selected==-1){
						nextScreen = 3;
					} else if(0<=selected&&selected<3)
					{
						if(saveSlot!=selected)
							saveSlot=selected;
						dataLoader.readSlot(saveSlot);
						for(int m=0; m<3; m++)
							currentName[m] = slotNames[saveSlot*3+m];
						if(slotEmpty==0)
						{
							confirmMenu = 5;
							nextScreen = 27;
						}else
							nextScreen = 28;
					}
				}
				else if(screen==27){
					if(animTime==0){
						setKeyLabels(getString(3),getString(4));
						savedFocus[screen] = 0;
					}
					int selected = updateMenu(this.graphics,getMenu(confirmMenu),0,getMenu(confirmMenu).length,1);
					if(fromScreen==3){
						if(selected==1)
							gameHost.runState = 0;
						else if(selected==0||selected==-1)
							nextScreen = 3;
					}
					else if(fromScreen==8){
						nextScreen = 8;
					}
					else if(fromScreen==26){
						if((keysPressed&0x80)!=0)
							nextScreen = 26;
						if(selected==0)
							nextScreen = 15;
						else if(selected==1){
							slotEmpty = 1;
							nextScreen = 28;
						}
					}
				}
				else if(screen==17) {
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),null);
						lines[0] = new StringBuffer().append(getString(65577));
						getImageSlot(4);
					}

					updateMenu(this.graphics,getMenu(18),0,1,1);
					drawFrame(88,96+(itemImages[0].getHeight()>>1), 327680,this.graphics,bufferGraphics);
					if((keysPressed&0x10)!=0)
						nextScreen = 3;
				}
				else if(screen==19){
					// results of a game or tournament round
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),null);
						// Shift binds looser than minus, so this is (roundIndex-1)*2: the player's
						// score of the round just finished, since screen 18 already advanced
						// roundIndex. For example, after round 2 it compares index 2 with index 3.
						if(gameMode==2&&roundScores[roundIndex-1<<1]>roundScores[(roundIndex-1<<1)+1])
							playSound(2,0,soundVolume,1);
						if(gameMode==3)
							playSound(2,0,soundVolume,1);
						if(gameMode==1&&roundScores[0]>roundScores[1])
							playSound(2,0,soundVolume,1);
						keyMap = menuKeyMap;
						slideOffset = 0;
						focusedItem = 0;
						resultsState = 1;
						if(resultsState==1){
							if(gameMode==2){
								dataLoader.writeSlot(2);
								lines[0] = new StringBuffer().append(getString(65575)).append(getString(opponentTitles[difficulty]));
								lines[6] = new StringBuffer().append(getString(opponentNames[difficulty]));
								// Scores of rounds not yet played show as "---". roundIndex counts
								// finished rounds here.
								if(roundIndex<2)
									lines[3] = new StringBuffer().append("---");
								else
									lines[3] = new StringBuffer().append(roundScores[2]);
								if(roundIndex<3)
									lines[4] = new StringBuffer().append("---");
								else
									lines[4] = new StringBuffer().append(roundScores[4]);
								lines[5] = new StringBuffer().append(roundScores[0]+roundScores[2]+roundScores[4]);
								lines[7] = new StringBuffer().append(roundScores[1]);
								if(roundIndex<2)
									lines[8] = new StringBuffer().append("---");
								else
									lines[8] = new StringBuffer().append(roundScores[3]);
								if(roundIndex<3)
									lines[9] = new StringBuffer().append("---");
								else
									lines[9] = new StringBuffer().append(roundScores[5]);
								lines[10] = new StringBuffer().append(roundScores[1]+roundScores[3]+roundScores[5]);
							}
							else{
								lines[0] = new StringBuffer().append(getString(65575));
								lines[2] = new StringBuffer().append(roundScores[0]);
								lines[3] = new StringBuffer().append(getString(opponentNames[difficulty]));
								lines[4] = new StringBuffer().append(roundScores[1]);
							}
							if(gameMode!=0&&gameMode!=1){
								if(gameMode==3){
									if(namingPlayer==1)
										lines[1] = new StringBuffer().append(player2Name);
									else
										lines[1] = new StringBuffer().append(player1Name);
								}
								else
									lines[1] = new StringBuffer().append(slotNames[saveSlot*3]).append(slotNames[saveSlot*3+1]).append(slotNames[saveSlot*3+2]);
							}
							else
								lines[1] = new StringBuffer().append(getString(65547));
							lines[2] = new StringBuffer().append(roundScores[0]);
							if(gameMode==3){
								if(namingPlayer==1)
									lines[3] = new StringBuffer().append(player1Name);
								else
									lines[3] = new StringBuffer().append(player2Name);
							}
						}
					}

					if(gameMode==2)
						updateMenu(this.graphics,getMenu(18),0,11,1);
					else
						updateMenu(this.graphics,getMenu(18),0,5,1);
					if(resultsState==1)
						resultsState = 2;
					if(gameMode==2){
						if(focusedItem>5)
							focusedItem = 5;
					}
					else if(focusedItem>3)
						focusedItem = 3;
					if((keysPressed&0x10)!=0){
						if(gameMode!=3){
							rankIndex = 0;
							for(int n=0; n<3; n++){
								if(otherCount>highScores[aiLevel*3+n]){
									rankIndex = n;
									n = 3;
								}
							}
							if(otherCount>highScores[aiLevel*3+rankIndex]){
								if(gameMode==2){
									for(int n=0; n<3; n++)
										entryName[n] = slotNames[saveSlot*3+n];
								}
								else{
									StringBuffer buffer = new StringBuffer().append("AAA");
									for(int n=0; n<3; n++)
										entryName[n] = buffer.charAt(n);
								}
								// shift lower entries down to make room for the new score
								if(rankIndex==0){
									highScores[aiLevel*3+2] = highScores[aiLevel*3+1];
									highScores[aiLevel*3+1] = highScores[aiLevel*3+0];
								}
								else if(rankIndex==1)
									highScores[aiLevel*3+2] = highScores[aiLevel*3+1];
								highScores[aiLevel*3+rankIndex] = otherCount;
								if(resultDelta==1){
									difficulty++;
									roundIndex = 0;
									resultDelta = 0;
									for(int n=0; n<6; n++)
										roundScores[n] = 0;
								}
								else if(resultDelta==-1){
									roundIndex = 0;
									resultDelta = 0;
									for(int n=0; n<8; n++)
										roundScores[n] = 0;
									dataLoader.writeSlot(2);
									nextScreen = 15;
								}
								nextScreen = 21;
							}
							else if(gameMode==2){
								if(resultDelta==1){
									difficulty++;
									roundIndex = 0;
									resultDelta = 0;
									for(int n=0; n<6; n++)
										roundScores[n] = 0;
									if(difficulty>4){
										difficulty = 4;
										dataLoader.writeSlot(2);
										nextScreen = 17;
									}
									else{
										dataLoader.writeSlot(2);
										nextScreen = 15;
									}
								}
								else if(resultDelta==-1){
									roundIndex = 0;
									resultDelta = 0;
									for(int n=0; n<8; n++)
										roundScores[n] = 0;
									dataLoader.writeSlot(2);
									nextScreen = 15;
								}
								else
									nextScreen = 16;
							}
							else
								nextScreen = 30;
						}
						else
							nextScreen = 3;
					}
					if(iSelected==-1){
						reset();
						keyMap = gameKeyMap;
						redraw = 1;
						nextScreen = 0;
						screen = 0;
						unloadImage(4);
					}
				}
				else if(screen==20){
					// high score table
					if(animTime==0&&animMode==0){
						if(fromScreen==21)
							setKeyLabels(getString(3),null);
						else
							setKeyLabels(getString(3),getString(4));
						if(fromScreen==21){
							lines[0] = new StringBuffer().append(getString(65564+aiLevel));
							tableIndex = aiLevel;
						}
						else
							lines[0] = new StringBuffer().append(getString(65564+tableIndex));
						int nameBase = 9*tableIndex;
						int scoreBase = 3*tableIndex;
						lines[1] = new StringBuffer().append(highScoreNames[0+nameBase]).append(highScoreNames[1+nameBase]).append(highScoreNames[2+nameBase]);
						lines[2] = new StringBuffer().append(highScoreNames[3+nameBase]).append(highScoreNames[4+nameBase]).append(highScoreNames[5+nameBase]);
						lines[3] = new StringBuffer().append(highScoreNames[6+nameBase]).append(highScoreNames[7+nameBase]).append(highScoreNames[8+nameBase]);
						lines[4] = new StringBuffer().append(highScores[0+scoreBase]);
						lines[5] = new StringBuffer().append(highScores[1+scoreBase]);
						lines[6] = new StringBuffer().append(highScores[2+scoreBase]);
					}
					updateMenu(this.graphics,getMenu(18),0,7,1);
					if(animMode==1){
						int iconX = 81;
						int iconOffset = (itemImages[0].getHeight()>>1)-7;
						drawFrame(iconX, itemTargetPos[3]+iconOffset+listOffset, 262152+tableIndex,this.graphics,bufferGraphics);
						drawFrame(iconX, itemTargetPos[5]+iconOffset+listOffset, 262152+tableIndex,this.graphics,bufferGraphics);
						drawFrame(iconX, itemTargetPos[7]+iconOffset+listOffset, 262152+tableIndex,this.graphics,bufferGraphics);
					}
					if(fromScreen==21){
						if((keysPressed&0x10)!=0){
							if(difficulty>4){
								difficulty = 4;
								roundIndex = 0;
								dataLoader.writeSlot(2);
								nextScreen = 17;
							}
							else if(gameMode!=1&&gameMode!=0)
								nextScreen = 15;
							else
								nextScreen = 30;
						}
					}
					else{
						if((keysPressed&0x10)!=0){
							tableIndex++;
							if(tableIndex==3)
								nextScreen = 8;
							else
								nextScreen = 35;
						}
						if((keysPressed&0x80)!=0)
							nextScreen = 8;
					}
				}
				else if(screen==21){
					// name entry for a new high score
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),null);
						lines[0] = new StringBuffer().append(getString(65545));
					}
					updateMenu(this.graphics,getMenu(14),0,getMenu(14).length,1);
					int result = handleTextInput(entryName,3);
					if(result==1){
						// Nine name characters per level, three per rank. For example, aiLevel
						// 1 with rankIndex 0 writes chars 9..11 after moving 9..14 to 12..17.
						int nameBase = aiLevel*3*3;
						if(rankIndex==0){
							for(int n=0; n<3; n++)
								highScoreNames[n+nameBase+6] = highScoreNames[n+nameBase+3];
							for(int n=0; n<3; n++)
								highScoreNames[n+nameBase+3] = highScoreNames[n+nameBase+0];
						}
						else if(rankIndex==1){
							for(int n=0; n<3; n++)
								highScoreNames[n+nameBase+6] = highScoreNames[n+nameBase+3];
						}
						for(int n=0; n<3; n++)
							highScoreNames[n+nameBase+rankIndex*3] = inputBuffer.charAt(n);
						dataLoader.writeSlot(1);
						nextScreen = 20;
					}
					else if((result&0x80)==0){
						frameSpeed = 1;
						lines[0] = inputBuffer;
						drawMenuItem(this.graphics,65611,1,96+(itemImages[0].getHeight()>>1),1,166,176);
						inputReady = 1;
					}
					drawItem(1);
					if(animMode==1&&(animTime&2)==2){
						font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
						// Text is centred in item 0, so the cursor's x is the width of the text
						// before caretIndex plus the centring margin. For example, item width 150,
						// text width 30 and prefix width 10 give 10+60+itemTargetPos[0]-1.
						int stringWidth = font.stringWidth(inputBuffer.toString());
						int cursorX = font.stringWidth(inputBuffer.toString().substring(0, caretIndex))
								+ ((itemSizes[0]-stringWidth>>1)+itemTargetPos[0]-1);
						this.graphics.setColor(-1);
						// substring needs caretIndex to be below the input length.
						this.graphics.drawRect(cursorX-2, 96+(itemImages[0].getHeight()>>1),
								font.stringWidth(inputBuffer.toString().substring(caretIndex, caretIndex+1))+2, itemSizes[1]-2);
					}
				}
				else if(screen==28){
					// player or save slot name entry
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),getString(4));
						if(gameMode==2)
							lines[0] = new StringBuffer().append(getString(65544));
						if(gameMode==3){
							if(namingPlayer==1)
								lines[0] = new StringBuffer().append(getString(65545));
							else
								lines[0] = new StringBuffer().append(getString(65546));
						}
					}
					updateMenu(this.graphics,getMenu(18),0,1,1);
					int result;
					if(gameMode==3){
						if(namingPlayer==1)
							result = handleTextInput(player1Name,3);
						else
							result = handleTextInput(player2Name,3);
					}
					else
						result = handleTextInput(currentName,3);
					if(result==1){
						for(int n=0; n<3; n++){
							currentName[n] = inputBuffer.charAt(n);
							if(gameMode==2)
								slotNames[n+saveSlot*3] = inputBuffer.charAt(n);
							if(gameMode==3){
								if(namingPlayer==1)
									player1Name[n] = inputBuffer.charAt(n);
								else
									player2Name[n] = inputBuffer.charAt(n);
							}
						}
						if(gameMode==3){
							if(namingPlayer==1){
								namingPlayer = 2;
								nextScreen = 14;
							}
							else{
								if(loaded==1)
									reset();
								redraw = 1;
								nextScreen = 0;
								screen = 0;
								unloadImage(4);
							}
						}
						else{
							if(slotEmpty==1)
								dataLoader.clearSave();
							nextScreen = 14;
							dataLoader.writeSlot(2);
						}
					}
					else if(result==-1){
						if(gameMode==3)
							nextScreen = 3;
						else
							nextScreen = 26;
					}
					else if((result&0x80)==0){
						frameSpeed = 1;
						lines[0] = inputBuffer;
						drawMenuItem(this.graphics,65611,1,96+(itemImages[0].getHeight()>>1),1,166,176);
						inputReady = 1;
					}
					drawItem(1);
					if(animMode==1&&(animTime&2)==2){
						font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
						int stringWidth = font.stringWidth(inputBuffer.toString());
						int cursorX = font.stringWidth(inputBuffer.toString().substring(0, caretIndex))
								+ ((itemSizes[0]-stringWidth>>1)+itemTargetPos[0]-1);
						this.graphics.setColor(-1);
						this.graphics.drawRect(cursorX-2, 96+(itemImages[0].getHeight()>>1),
								font.stringWidth(inputBuffer.toString().substring(caretIndex, caretIndex+1))+2, itemSizes[1]-2);
					}
				}
				else if(screen==31){
					// in-game pause menu
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),null);
						slideOffset = 0;
						focusedItem = 0;
						keyMap = menuKeyMap;
						shownFocus = (byte)focusedItem;
						confirmAction = 0;
						redraw = 1;
						savedFocus[screen] = 0;
					}
					if(loaded==1)
						updateFrame();
					int selected = updateMenu(this.graphics,getMenu(15),0,getMenu(15).length,1);
					if(shownFocus!=focusedItem){
						redraw = 1;
						shownFocus = (byte)focusedItem;
					}
					if(selected==0){
						redraw = 1;
						redraw = 2;
						resetKeys();
						keyMap = gameKeyMap;
						nextScreen = 0;
						screen = 0;
					}
					else if(selected==1){
						confirmAction = 1;
						nextScreen = 32;
					}
					else if(selected==2){
						confirmAction = 2;
						nextScreen = 32;
					}
				}
				else if(screen==34){
					// tutorial step
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),null);
						keyMap = menuKeyMap;
						savedFocus[screen] = 0;
						lines[0] = getString(tutorialTexts[tutorialStep]);
					}
					if(loaded==1)
						updateFrame();
					updateMenu(this.graphics,getMenu(18),0,1,1);
					if(tutorialStep==3)
						drawPieceShape(78, itemTargetPos[1]+textOffset-60, 3, 4, 0, 10);
					if(tutorialStep==5)
						drawPieceShape(78, itemTargetPos[1]+textOffset-60, 5, 4, 0, 10);
					if(tutorialStep==9)
						drawPieceShape(68, itemTargetPos[1]+textOffset-60, 11, 4, 0, 10);
					if((keysPressed&0x10)!=0){
						setKeyLabels(getString(0),null);
						// The next tutorial step begins with moveState at 0 back on the board.
						tutorialStep++;
						moveState = 0;
						redraw = 1;
						resetKeys();
						keyMap = gameKeyMap;
						nextScreen = 0;
						screen = 0;
					}
				}
				else if(screen==32){
					// confirmation for leaving the game
					if(animTime==0&&animMode==0){
						redraw = 1;
						if(loaded==1)
							updateFrame();
						shownFocus = (byte)focusedItem;
					}
					if(loaded==1)
						updateFrame();
					int selected = updateMenu(this.graphics,getMenu(4),0,getMenu(4).length,1);
					if(shownFocus!=focusedItem){
						redraw = 1;
						shownFocus = (byte)focusedItem;
					}
					if(confirmAction==1){
						if(selected==1){
							nextScreen = 3;
							screen = 3;
						}
						else if(selected==0){
							nextScreen = 31;
							screen = 31;
						}
					}
					else if(confirmAction==2){
						if(selected==0){
							nextScreen = 31;
							screen = 31;
						}
						else if(selected==1){
							// loaded is cleared before shutdown and before gameHost.runState is set to 0.
							loaded = 0;
							releaseResources();
							gameHost.runState = 0;
						}
					}
				}
				else if(screen==33){
					// final score of both sides
					if(animTime==0&&animMode==0){
						if(loaded==1)
							updateFrame();
						slideOffset = 0;
						focusedItem = 0;
						if(gameMode!=3){
							if(gameMode==2){
								if(colorScheme==0){
									if(playerIndex==1){
										lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(myCount);
										lines[1] = new StringBuffer().append(slotNames[saveSlot*3]).append(slotNames[saveSlot*3+1]).append(slotNames[saveSlot*3+2]).append(" ").append(otherCount);
									}
									else{
										lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(otherCount);
										lines[1] = new StringBuffer().append(slotNames[saveSlot*3]).append(slotNames[saveSlot*3+1]).append(slotNames[saveSlot*3+2]).append(" ").append(myCount);
									}
								}
								else if(playerIndex==1){
									lines[1] = new StringBuffer().append(slotNames[saveSlot*3]).append(slotNames[saveSlot*3+1]).append(slotNames[saveSlot*3+2]).append(" ").append(myCount);
									lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(otherCount);
								}
								else{
									lines[1] = new StringBuffer().append(slotNames[saveSlot*3]).append(slotNames[saveSlot*3+1]).append(slotNames[saveSlot*3+2]).append(" ").append(otherCount);
									lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(myCount);
								}
							}
							else if(colorScheme==0){
								if(playerIndex==1){
									lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(myCount);
									lines[1] = new StringBuffer().append(getString(65547)).append(" ").append(otherCount);
								}
								else{
									lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(otherCount);
									lines[1] = new StringBuffer().append(getString(65547)).append(" ").append(myCount);
								}
							}
							else if(playerIndex==1){
								lines[1] = new StringBuffer().append(getString(65547)).append(" ").append(myCount);
								lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(otherCount);
							}
							else{
								lines[1] = new StringBuffer().append(getString(65547)).append(" ").append(otherCount);
								lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(myCount);
							}
						}
						else if(colorScheme==0){
							if(playerIndex==1){
								lines[0] = new StringBuffer().append(player2Name).append(" ").append(myCount);
								lines[1] = new StringBuffer().append(player1Name).append(" ").append(otherCount);
							}
							else{
								lines[0] = new StringBuffer().append(player2Name).append(" ").append(otherCount);
								lines[1] = new StringBuffer().append(player1Name).append(" ").append(myCount);
							}
						}
						else if(playerIndex==1){
							lines[0] = new StringBuffer().append(player1Name).append(" ").append(myCount);
							lines[1] = new StringBuffer().append(player2Name).append(" ").append(otherCount);
						}
						else{
							lines[0] = new StringBuffer().append(player1Name).append(" ").append(otherCount);
							lines[1] = new StringBuffer().append(player2Name).append(" ").append(myCount);
						}
					}
					updateMenu(this.graphics,getMenu(18),0,2,1);
					if((keysPressed&0x2000)!=0){
						redraw = 1;
						nextScreen = 0;
						screen = 0;
					}
				}
				else if(screen==8){
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),getString(4));
					}
					int selected = updateMenu(this.graphics,getMenu(3),0,getMenu(3).length,1);
					if((keysPressed&0x80)!=0){
						nextScreen = 3;
					}
					else if(selected==0)
					{
						nextScreen = 24;
					}
					else if(selected==1)
					{
						nextScreen = 12;
					}
					else if(selected==2)
					{
						tableIndex = 0;
						nextScreen = 20;
					}
				}
				else if(screen==29){
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),null);
					}
					drawFrame(58,79, 262148,this.graphics,bufferGraphics);
					drawFrame(37,183, 262149,this.graphics,bufferGraphics);
					if((keysPressed&0x10)!=0){
						nextScreen = 4;
					}
				}
				else if(screen==5){
					if(animTime==0&&animMode==0){
						setKeyLabels(getString(3),getString(4));
					}
					int selected = updateMenu(this.graphics,getMenu(2),0,getMenu(2).length,1);
					if(selected==-1){
						nextScreen = 3;
					}
					else if(selected==0){
						rulesPage = 0;
						lines[0] = getString(65587);
						nextScreen = 7;
					}
					else if(selected==1){
						helpPage = 0;
						lines[0] = getString(65589);
						nextScreen = 6;
					}
					else if(selected==2){
						nextScreen = 29;
					}
				}

				if(animMode==2)
				{
					slideOffset>>=1;
					if(animTime==5)
					{
						// screen transition finished
						slideOffset=0;
						inputReady=0;
						fromScreen = screen;
						screen = nextScreen;
						animTime=0;
						animMode=0;
						laidOutCount=0;
						frameSpeed = random.nextInt()%4;
						if(frameSpeed<0)
							frameSpeed=-frameSpeed;
					}
				}
				if((drawFlags&0x200)==0){
				}
				animTime++;
				if(screen==0)
				{
					drawFlags = 1024;
					this.graphics.setClip(0, 0, 176, 208);
					setClip(0, 0, 176, 208);
					if(fromScreen!=31)
						setKeyLabels(null,null);
					loadTrack(0);
					releaseImages();
					unloadImage(2);
					stopSound(1);
					if(fromScreen!=31)
					{
						prevScreen = 0;
						// -1 becomes 0 on the next frame's increment, which runs the start block
						// of the game screen.
						blinkPhase = -1;
					}
				}
				else if(nextScreen!=screen)
				{
					savedFocus[screen] = focusedItem;
					if(animMode!=2)
					{
						animMode=2;
						animTime=0;
					}
				}
				else if(focusedItem!=menuItemCount)
					menuItemCount=focusedItem;
			}
			else{
				// in-game
				updateKeys();
				if(loaded==0){
					keyMap = gameKeyMap;
					getImageSlot(0);
					getImageSlot(1);
					setClip(0, 0, 176, 208);
					loadResources();
					initGame();
					loaded=1;
					blinkPhase = -1;
					halted=0;
					drawProgressBar(0,188,176,20,100,100,0,-16776961,this.graphics);
				}else{
					if(blinkPhase==0){
						this.graphics.setColor(16777215);
						this.graphics.fillRect(0,0,176,208);
						if(done==0){
							updateFrame();
							if(gameMode!=3){
								if(colorScheme==0){
									computerSide =1;
									if(gameMode==0){
										tutorialStep = 0;
										nextScreen = 34;
										screen = 34;
									}
									else if(gameMode!=0){
										nextScreen = 23;
										screen = 23;
									}
								}
								else{
									// With colorScheme 1 the sides are swapped and
									// computerSide is cleared. The AI is started in the game
									// screen only when it is 0, and never in modes 0 or 3.
									switchPlayer();
									computerSide=0;
									startPending = 1;
								}
							}
							if(gameMode==3){
								if(colorScheme==1)
									switchPlayer();
								if(gameMode!=0){
									nextScreen = 23;
									screen = 23;
								}
							}
							done=1;
						}
					}

					if(exitRequested)
						redraw=1;
					if(halted==0){
						if((keysPressed&0x80)!=0)
						{
							screen=31;
							nextScreen=31;
						}
						aiState = (byte)solver.getState();
						if(aiState!=1&&spinner==0)
						{
							handleInput();
							updateFrame();
						}
						else{
							// busy indicator while the opponent is thinking
							spinner++;
							if(spinner>3) {
								spinner=0;
							}
							this.graphics.setColor(10672638);
							// Shift binds looser than minus, so this is half the space below
							// menuY, less 18, which centres the 38 px box. For example,
							// menuY 40 gives 83-18=65, so the box starts at y 105.
							int spinnerTop = (206-menuY>>1)-18;
							this.graphics.fillRect(69,menuY+spinnerTop,39,38);
							drawFrame(69,menuY+spinnerTop,13+spinner,this.graphics,bufferGraphics);
							if(aiState==0&&spinner>0&&redraw==0)
								drawBoard();
							if(redraw==1&&passShown==1)
								updateFrame();
						}
						// When the opponent cannot move, the AI is started again once, the first
						// time it reports state 0; setting opponentCanMove keeps it to one start.
						if(opponentCanMove==0&&aiState==0){
							solver.request();
							opponentCanMove=1;
							animating=0;
						}
						if(startPending==1){
							startPending=0;
							redraw=1;
							updateFrame();
							if(gameMode!=3&&gameMode!=0&&computerSide==0)
								solver.request();
						}
					}
					else if((keysPressed&0x80)!=0)
					{
						screen=31;
						nextScreen=31;
					}
				}
				frameDelay = 100L;
			}
			if(k==hideCount)
				exitRequested=false;
		}
		// Soft key labels are painted only on a screen's first frame: rightKeyLabel right-aligned,
		// leftKeyLabel left-aligned, on the 16 px bar at y 192.
		if(blinkPhase==0){
			// soft key labels
			if(rightKeyLabel!=null||leftKeyLabel!=null){
				this.graphics.setColor(-1);
				this.graphics.setClip(0, 192, 176, 16);
				this.graphics.fillRect(0, 192, 176, 16);
				this.graphics.setColor(0);
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				this.graphics.setFont(font);
			}
			if(rightKeyLabel!=null)
				this.graphics.drawString(rightKeyLabel.toString(),174,194,Graphics.TOP|Graphics.RIGHT);
			if(leftKeyLabel!=null)
				this.graphics.drawString(leftKeyLabel.toString(),2,194,Graphics.TOP|Graphics.LEFT);
		}
		this.graphics = null;
		bufferGraphics = null;
	}
}
