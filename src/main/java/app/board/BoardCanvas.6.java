package app.board;

import com.hellomoto.fullscreen.game.GAMECANVAS;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BoardCanvas extends GAMECANVAS implements Runnable {
    public long startTime;
    public long frameDelay;
    public boolean paused = false;
    public StringBuffer text = null;
    public int blinkPhase = 0;
    public Graphics bufferGraphics;
    public int gameState = 0;
    public int saveVersion = 1;
    public byte currentTrack;
    public byte sbHeader;
    public byte[] codeBytes;
    public byte dataFlag;
    public byte[] pixelData;
    public StringBuffer[] menuItems;
    public short[] shortData;
    public static StringBuffer[] lines;
    public int[] pathX;
    public int[] itemX;
    public int index;
    public int[] activeItems;
    public Random random;
    public int pendingCount;
    public int cursor;
    public byte validFlag;
    public byte captureCount;
    public byte stoneCount;
    public byte moveKind;
    public byte retryFlag;
    public byte passFlag;
    public byte flag;
    public int boardX;
    public int boardY;
    public int loopIndex;
    public int row;
    public int cellSize;
    public int lastState;
    public int mode;
    public int step;
    public int level;
    public int group;
    public int animFrame;
    public int libertyCount;
    public byte pick;
    public byte cellX;
    public byte cellY;
    public byte sideFlag;
    public byte playerIndex;
    public byte emptyMark;
    public byte myStone;
    public byte redraw;
    public byte mark2;
    public byte myCount;
    public byte oppCount;
    public byte bestIndex;
    public byte phase;
    public byte markRestore;
    public byte moveCount;
    public byte libertyGain;
    public byte mark;
    public byte direction;
    public byte otherCount;
    public byte groupCount;
    public byte bonus;
    public byte candidateCount;
    public byte maxBonus;
    public byte recording;
    public byte tieFlag;
    public byte gameMode;
    public byte spinner;
    public byte animating;
    public byte nodeA;
    public byte nodeB;
    public byte chainFlag;
    public byte hasLink;
    public byte animTick;
    public short animX;
    public short animY;
    public int bestSpare;
    public int bestTotal;
    public int bestLeft;
    public int bestTurn;
    public int lastScreen;
    public int[] libertyX;
    public int[] libertyY;
    public int[] colStarts;
    public int[] colCounts;
    public int[] levelStarts;
    public int[] levelLimits;
    public int[] cursorLimit;
    public int[] candidateX;
    public int[] candidateY;
    public byte[] stringData;
    public byte[] glyphA;
    public byte[] glyphB;
    /**
     * 21 shape ids per player; player p's row starts at p * 21.
     */
    public byte[] labelIds;
    public byte[] compactIds;
    public byte[] colorIndex2;
    public byte[] dataBlob;
    public byte[] shapeMask;
    /**
     * 14x14 board, row-major: cell (x, y) is at y * 14 + x, 196 cells.
     */
    public byte[] board;
    public byte[] tileData;
    /**
     * One best placement per shape slot, 8 bytes each in tileData's layout, 21 slots.
     */
    public byte[] tileFlags;
    public byte[] spriteData;
    public byte[] boardBackup;
    public byte[] groupSizes;
    public byte[] textData;
    public byte[] textFlags;
    public byte[] textOffsets;
    public byte[] labelData;
    public byte[] labelExtra;
    public MoveSolver audio;
    public SoundEventListener eventHandler;
    public Thread gameThread;
    public int[] levelCosts;
    public int[] defaultMenu;
    public int[] levelTimes;
    public byte difficulty = 0;
    public byte saveSlot = 0;
    public byte levelChoice = 0;
    public byte resultFlag = 0;
    public char[] guessChars;
    public char[] saveInitials;
    public char[] patternChars;
    public char[] tempGuess;
    public char[] playerName;
    public char[] cpuName;
    public int selectedRow2;
    public byte colorIndex;
    public byte hasHint;
    public byte actionCode;
    public int[] highScoreIds;
    public int[] highScoreValues;
    public byte colorScheme = 0;
    public byte matchType = 0;
    public byte[] roundScores;
    public byte[] highScores;
    public byte[] flags2;
    public int nextScreen = 1;
    public int screen = 1;
    public byte lastChoice = 0;
    public int[] itemTargetPos;
    public int[] itemCurPos;
    public int[] itemHeight;
    public int[] scoreTable;
    public Image[] images2;
    public int[] itemAltX;
    public int[] levelData;
    public byte[] imageSlotOwner;
    public short[][] frameDataX;
    public short[][] frameDataY;
    public short[][] frameWidths;
    public short[][] frameHeights;
    public short[][] frameOffsetX;
    public short[][] frameOffsetY;
    public Image[] images;
    public byte continueState;
    public byte[] continueFlags;
    public int[][] boardSize;

    /**
     * Loads SB, D0 and D4, sizes the arrays, starts the solver thread and loads the save record.
     * loadAll runs last because it fills flags2, patternChars, highScores and saveInitials, which
     * must already exist.
     */
    public void initialize() {
        this.currentTrack = -1;

        try {
            // SB layout: a header byte, then a short length and that many code bytes. Next a count
            // byte n, n pixel bytes and 2n shorts. Last a count byte and that many zero-terminated
            // strings.
            InputStream is = this.getClass().getResourceAsStream("SB");
            this.sbHeader = (byte) is.read();
            short len = readShort(is);
            this.codeBytes = new byte[len];
            a(is, this.codeBytes, 0, len);
            this.dataFlag = (byte) is.read();
            this.pixelData = new byte[this.dataFlag];
            a(is, this.pixelData, 0, this.dataFlag);
            // Two shorts per pixelData entry: dataFlag << 1 == dataFlag * 2.
            this.shortData = new short[this.dataFlag << 1];
            a(is, this.shortData, 0, this.dataFlag << 1);
            int n = is.read();
            this.menuItems = new StringBuffer[n];

            for (int i = 0; i < n; ++i) {
                this.menuItems[i] = new StringBuffer();

                // each entry is a zero-terminated string
                for (int c = is.read(); c != 0; c = is.read()) {
                    this.menuItems[i].append((char) c);
                }
            }

            is.close();
        } catch (Exception e) {}

        this.initPlayers(2, this.dataFlag);
        this.pathX = new int[16];
        this.itemX = new int[16];
        this.resetKeys();
        a(0, 0, 176, 208);
        this.imageSlotOwner = new byte[12];
        this.frameDataX = new short[12][];
        this.frameDataY = new short[12][];
        this.frameWidths = new short[12][];
        this.frameHeights = new short[12][];
        this.frameOffsetX = new short[12][];
        this.frameOffsetY = new short[12][];
        this.images = new Image[12];

        int i = 0;
        while (i < 12) {
            this.imageSlotOwner[i++] = -1;
        }

        this.continueFlags = new byte[3];
        this.continueState = 0;

        int k = 0;
        while (k < 3) {
            this.continueFlags[k++] = -1;
        }

        lines = new StringBuffer[20];
        this.random = new Random();
        // The solver thread starts here and loops for the life of the program; it plans only after
        // request().
        this.audio = new MoveSolver();
        this.gameThread = new Thread(this.audio);
        this.gameThread.start();
        this.levelCosts = new int[35];
        this.defaultMenu = new int[35];
        this.levelTimes = new int[35];
        InputStream dat = this.getResourceStream("D0");
        a(dat, 828);
        // The three 35-int tables follow each other in D0.
        a(dat, this.levelCosts, 0, 35);
        a(dat, this.defaultMenu, 0, 35);
        a(dat, this.levelTimes, 0, 35);
        closeStream(dat);
        // activeItems refers to the same array as levelCosts, not a copy.
        this.activeItems = this.levelCosts;
        this.pathX = new int[16];
        this.itemX = new int[16];
        this.resetKeys();
        this.eventHandler = new SoundEventListener();
        this.scoreTable = new int[36];
        this.itemTargetPos = new int[24];
        this.itemAltX = new int[24];
        this.itemCurPos = new int[24];
        this.itemHeight = new int[24];
        this.images2 = new Image[12];
        this.playerName = new char[3];
        this.cpuName = new char[3];
        this.guessChars = new char[3];
        this.patternChars = new char[27];
        this.tempGuess = new char[3];
        this.highScores = new byte[9];
        this.saveInitials = new char[9];
        this.flags2 = new byte[88];
        this.levelData = new int[36];
        this.highScoreIds = new int[5];
        this.highScoreValues = new int[5];
        this.colorIndex = 0;
        InputStream dat4 = this.getResourceStream("D4");
        a(dat4, this.levelData, 0, 36);
        closeStream(dat4);

        for (k = 0; k < 5; ++k) {
            this.highScoreIds[k] = 65557 + k;
        }

        for (k = 0; k < 5; ++k) {
            this.highScoreValues[k] = 65567 + k;
        }

        this.eventHandler.loadAll();
    }

    // Computer player; runs on its own thread and plans a move once requested.
    class MoveSolver implements Runnable {
        public int state;
        private final BoardCanvas game;

        {
            game = BoardCanvas.this;
            state = 0;
        }

        /**
         * Polling loop: planMove runs once per request() while not paused. Then state returns to 0
         * and animating is raised with animTick restarted. The loop never exits and yields between
         * checks.
         */
        public void run() {
            while (true) {
                if (!game.paused && state == 1) {
                    planMove();
                    state = 0;
                    game.animating = 1;
                    game.animTick = 0;
                }
                Thread.currentThread();
                Thread.yield();
            }
        }

        /**
         * Only sets state; the plan runs on the solver thread, and getState reads 0 again once it
         * is done.
         */
        public void request() {
            state = 1;
        }

        public int getState() {
            return state;
        }

        // Tries every orientation of a piece around (baseX, baseY) on the 14x14 board;
        // with record == 1 each valid placement is scored into tileData (8 bytes each).
        public void tryPlace(int baseX, int baseY, int orientation, int record, int piece, int player) {
            // pendingCount ends as the number of valid placements found. With record == 1,
            // placement k is written to tileData bytes k*8..k*8+7, so tileData needs 8 bytes for
            // every placement one shape can have at one anchor.
            int result = 0;
            int halt = -1;
            int goodPlace = -1;
            byte pieceSize = game.glyphA[orientation];
            game.level = 0;
            game.group = 0;
            game.pendingCount = 0;
            // Each shape takes ten bytes inside one orientation block: (o << 3) + (o << 1) == o *
            // 10.
            int orientSlot = (orientation << 3) + (orientation << 1);
            game.step = 0;
            while (game.step < 8) {
                // group is the mirror bit and level the quarter turn, so rotation runs 0..3
                // unmirrored and 4..7 mirrored.
                int rotation = (game.group << 2) + game.level;
                // dataBlob holds 210 bytes per orientation step (128 + 64 + 16 + 2 = 210). That is
                // 21 shapes of 10 bytes, each shape being up to five (dx, dy) byte pairs. Example:
                // rotation 5 with orientation 3 gives 5 * 210 + 30 = 1080.
                int offset = (rotation << 7) + (rotation << 6) + (rotation << 4) + (rotation << 1) + orientSlot;
                game.cellSize = 0;
                while (game.cellSize < pieceSize) {
                    game.colStarts[game.cellSize] = game.dataBlob[offset + (game.cellSize << 1)];
                    game.colCounts[game.cellSize] = game.dataBlob[offset + (game.cellSize << 1) + 1];
                    game.cellSize++;
                }
                int placed = 0;
                game.lastState = 0;
                // Each cell of the shape is tried in turn as the one lying on (baseX, baseY), so
                // the shape origin is the anchor minus that cell's offset. Example: offsets
                // (0,0),(1,0),(1,1), anchor (5,5), cell 2 chosen: origin (4,4), cells
                // (4,4),(5,4),(5,5).
                while (game.lastState < pieceSize) {
                    int realX = baseX - game.colStarts[game.lastState];
                    int realY = baseY - game.colCounts[game.lastState];
                    game.animFrame = 0;
                    game.libertyCount = 0;
                    game.loopIndex = 0;
                    while (game.loopIndex < pieceSize) {
                        game.candidateX[placed] = realX + game.colStarts[game.loopIndex];
                        game.candidateY[placed] = realY + game.colCounts[game.loopIndex];
                        int curX = game.candidateX[placed];
                        int curY = game.candidateY[placed];
                        // A cell off the 14x14 board rejects this anchor choice outright.
                        // animFrame -1 means rejected, 1 accepted and 0 undecided.
                        if (curX >= 14 || curY >= 14 || curX < 0 || curY < 0) {
                            game.animFrame = -1;
                            break;
                        }
                        // While colorIndex2 for this player is nonzero, only the bounds are
                        // checked. The first anchor choice whose cells all stay on the board ends
                        // the search, so at most one placement is recorded.
                        if (game.colorIndex2[game.playerIndex] == 0) {
                            // (y << 4) - (y << 1) + x == y * 14 + x
                            int cellIdx = (curY << 4) - (curY << 1) + curX;
                            byte cell = game.board[cellIdx];
                            // Codes 1, 3, 11 and 13 block a cell for both players. For player 0,
                            // codes 2 and 6 count as contact cells; for player 1, codes 4 and 6
                            // do. Otherwise codes 0, 2 and 4 are plain free cells.
                            if (cell != 1 && cell != 3 && cell != 11 && cell != 13) {
                                if (cell != 2 && cell != 6 || player != 0) {
                                    if (cell != 4 && cell != 6 || player != 1) {
                                        if (cell == 0 || cell == 2 || cell == 4) {
                                            if (cell == 2) {
                                                game.captureCount++;
                                            }
                                            game.animFrame = 1;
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
                                game.animFrame = -1;
                            }
                            // Sharing an edge with a stone of code piece or piece + 10 rejects the
                            // placement. applyMove stores the latest move as myStone + 10, so both
                            // codes mean the same owner.
                            if (curX + 1 < 14 && (game.board[cellIdx + 1] == piece || game.board[cellIdx + 1] == (byte) (piece + 10))) {
                                game.animFrame = -1;
                            }
                            if (curX - 1 >= 0 && (game.board[cellIdx - 1] == piece || game.board[cellIdx - 1] == (byte) (piece + 10))) {
                                game.animFrame = -1;
                            }
                            if (curY + 1 < 14 && (game.board[cellIdx + 14] == piece || game.board[cellIdx + 14] == (byte) (piece + 10))) {
                                game.animFrame = -1;
                            }
                            if (curY - 1 >= 0 && (game.board[cellIdx - 14] == piece || game.board[cellIdx - 14] == (byte) (piece + 10))) {
                                game.animFrame = -1;
                            }
                        } else {
                            game.animFrame = 1;
                            game.libertyCount = 1;
                            game.lastState = game.glyphA[orientation];
                            game.step = 8;
                        }
                        if (game.animFrame == -1) {
                            break;
                        }
                        placed++;
                        game.loopIndex++;
                    }
                    // Acceptance needs at least one cell on a contact cell. A placement with free
                    // cells but no contact falls back to undecided. One made only of contact cells
                    // (libertyCount == placed) is accepted, even though no free cell set
                    // animFrame.
                    if (game.libertyCount == 0 && game.animFrame == 1) {
                        game.animFrame = 0;
                    }
                    if (game.libertyCount >= 1 && game.animFrame != -1 && game.libertyCount == placed) {
                        game.animFrame = 1;
                    }
                    if (game.animFrame == 1) {
                        if (record == 1) {
                            game.libertyGain = 0;
                            game.bonus = 0;
                            game.captureCount = 0;
                            game.stoneCount = 0;
                            // Scoring works on boardBackup, a 196-cell scratch copy, so board
                            // itself stays untouched while candidates are tried.
                            System.arraycopy(game.board, 0, game.boardBackup, 0, 196);
                            for (int k = 0; k < game.glyphA[orientation]; k++) {
                                int cx = game.candidateX[k];
                                int cy = game.candidateY[k];
                                game.cellSize = (cy << 4) - (cy << 1) + cx;
                                // bonus adds the tallied count of every covered cell that holds
                                // markRestore and appears in the list tallyGroups built (textData
                                // x, textFlags y).
                                if (game.boardBackup[game.cellSize] == game.markRestore) {
                                    for (int n = 0; n < game.groupCount; n++) {
                                        if (cx == game.textData[n] && cy == game.textFlags[n]) {
                                            game.bonus += game.textOffsets[n];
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
                                // libertyGain counts each neighbouring cell holding mark only
                                // once, because it is overwritten with 10 when counted. A side
                                // that lies off the board also adds one.
                                if (cy - 1 >= 0) {
                                    if (game.boardBackup[idx - 14] == game.mark) {
                                        game.boardBackup[idx - 14] = 10;
                                        game.libertyGain++;
                                    }
                                } else {
                                    game.libertyGain++;
                                }
                                if (cy + 1 < 14) {
                                    if (game.boardBackup[idx + 14] == game.mark) {
                                        game.boardBackup[idx + 14] = 10;
                                        game.libertyGain++;
                                    }
                                } else {
                                    game.libertyGain++;
                                }
                                if (cx + 1 < 14) {
                                    if (game.boardBackup[idx + 1] == game.mark) {
                                        game.boardBackup[idx + 1] = 10;
                                        game.libertyGain++;
                                    }
                                } else {
                                    game.libertyGain++;
                                }
                                if (cx - 1 >= 0) {
                                    if (game.boardBackup[idx - 1] == game.mark) {
                                        game.boardBackup[idx - 1] = 10;
                                        game.libertyGain++;
                                    }
                                } else {
                                    game.libertyGain++;
                                }
                            }
                            // In recording mode, maxBonus is the best tally sum any other shape
                            // could reach after this placement. With retryFlag set, the first
                            // placement giving a positive value ends the whole search.
                            if (game.colorIndex2[game.playerIndex] == 0 && game.recording == 1) {
                                game.maxBonus = 0;
                                countLiberties(orientation, piece, player);
                                game.bonus = game.maxBonus;
                                if (game.retryFlag == 1 && game.maxBonus > 0) {
                                    game.lastState = pieceSize;
                                    game.step = 8;
                                }
                            }
                            // tileData entry layout: byte 0 is the origin x and byte 1 the origin
                            // y. Byte 2 holds level in its low nibble and group in its high
                            // nibble. Then 3 is captureCount, 4 is stoneCount minus oppCount, 5 is
                            // the percentage and 6 is bonus. Byte 7 is left as it was.
                            int base = game.pendingCount << 3;
                            game.tileData[base + 0] = (byte) realX;
                            game.tileData[base + 1] = (byte) realY;
                            game.tileData[base + 2] = (byte) game.level;
                            game.tileData[base + 2] |= game.group << 4;
                            game.tileData[base + 3] = game.captureCount;
                            game.tileData[base + 4] = (byte) (game.stoneCount - game.oppCount);
                            // This is the percentage of groupSizes not taken by libertyGain.
                            // Example: groupSizes 12 and libertyGain 3 give (12 - 3) * 100 / 12 =
                            // 75. groupSizes entries are divisors here, so each must be nonzero.
                            game.tileData[base + 5] = (byte) ((game.groupSizes[orientation] - game.libertyGain) * 100 / game.groupSizes[orientation]);
                            game.tileData[base + 6] = game.bonus;
                        } else if (record == 0) {
                            // Without recording, the gameMode player's search stops at the first
                            // placement covering a tallied markRestore cell and sets bonus to 1.
                            // For the other player the first valid placement stops it, so
                            // pendingCount ends at 0 or 1.
                            if (player == game.gameMode) {
                                for (int k = 0; k < game.glyphA[orientation]; k++) {
                                    int cx = game.candidateX[k];
                                    int cy = game.candidateY[k];
                                    game.cellSize = (cy << 4) - (cy << 1) + cx;
                                    if (game.board[game.cellSize] == game.markRestore) {
                                        for (int n = 0; n < game.groupCount; n++) {
                                            if (cx == game.textData[n] && cy == game.textFlags[n]) {
                                                game.lastState = game.glyphA[orientation];
                                                game.step = 8;
                                                // Setting n and k to their limits leaves both loops
                                                // at once.
                                                n = game.groupCount;
                                                k = game.glyphA[orientation];
                                                game.bonus = 1;
                                            }
                                        }
                                    }
                                }
                            } else {
                                game.lastState = pieceSize;
                                game.step = 8;
                            }
                        }
                        game.pendingCount++;
                    }
                    placed = 0;
                    game.lastState++;
                }
                // labelData limits how many orientations of the piece are distinct
                if (game.labelData[orientation] == 0 || game.labelData[orientation] == 1 && game.level == 1
                        || game.labelData[orientation] == 2 && game.level == 3) {
                    return;
                }
                // Steps 0-2 move level on to 1-3 unmirrored. From step 3 on, group is 1 and level
                // = step - 3, so steps 4-7 try the mirrored levels 0-3.
                if (game.group == 0 && game.level < 3) {
                    game.level++;
                } else {
                    game.group = 1;
                    game.level = game.step - 3;
                }
                game.step++;
            }
        }

        /**
         * Picks the anchor stored in levelStarts[moveKind] and levelLimits[moveKind] by scoring
         * every shape at every collected anchor. Pass target 0 ranks with moveKind 2 and target 1
         * with moveKind 3. passFlag or retryFlag jump straight to target 1. The method returns
         * once a pass leaves bestTurn above 0.
         */
        public void pickBest() {
            int i = 0;
            int n = 0;
            int pass = 0;
            // bestLeft starts at 110, above the 100 the percentage in byte 5 can reach, so the
            // first entry compared on byte 5 replaces it.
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
                    // retryFlag is consumed here: the recording pass runs once and the flag is
                    // cleared.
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
                while (game.mode < game.moveCount) {
                    for (int j = 0; j < game.cursorLimit[game.playerIndex]; j++) {
                        // Single-cell shapes (glyphA 1) are not tried while nodeB is below 20 and
                        // levelChoice is 0 or 1. The shape is remembered in pick, and pendingCount
                        // is zeroed so no entries left from an earlier shape get ranked.
                        if (game.glyphA[game.labelExtra[j]] == 1 && game.nodeB < 20 && game.levelChoice == 0
                                || game.glyphA[game.labelExtra[j]] == 1 && game.nodeB < 20 && game.levelChoice == 1) {
                            game.pendingCount = 0;
                            int bestChanged = 0;
                            game.pick = game.labelExtra[j];
                        } else {
                            tryPlace(game.stringData[(game.mode << 1) + 0], game.stringData[(game.mode << 1) + 1], game.labelExtra[j], 1, game.myStone,
                                    game.playerIndex);
                        }
                        game.loopIndex = 0;
                        while (game.loopIndex < game.pendingCount) {
                            game.row = game.loopIndex * 8;
                            int bestChanged = 0;
                            if (target == 0) {
                                if (game.levelChoice != 1 && game.levelChoice != 2) {
                                    // Lowest byte 5 wins; ties go to the highest byte 4.
                                    if (game.tileData[game.row + 5] < game.bestLeft) {
                                        bestChanged = 1;
                                    } else if (game.tileData[game.loopIndex * 8 + 5] == game.bestLeft && game.tileData[game.loopIndex * 8 + 4] > game.bestTotal) {
                                        bestChanged = 1;
                                    }
                                    // bestTurn is set even when nothing changed. So with
                                    // levelChoice other than 1 or 2, the first pass returns
                                    // whenever it ranked at least one entry, and target 1 runs
                                    // only if it ranked none.
                                    game.bestTurn = 1;
                                } else if (game.tileData[game.row + 6] > game.bestTurn) {
                                    bestChanged = 1;
                                } else if (game.tileData[game.row + 6] == game.bestTurn) {
                                    if (game.tileData[game.row + 5] < game.bestLeft) {
                                        bestChanged = 1;
                                    } else if (game.tileData[game.loopIndex * 8 + 5] == game.bestLeft && game.tileData[game.loopIndex * 8 + 4] > game.bestTotal) {
                                        bestChanged = 1;
                                    }
                                }
                            }
                            if (target == 1) {
                                // tieFlag is only set here, never cleared in this method. Once any
                                // entry has a positive byte 6, ranking puts byte 6 first for the
                                // rest of the pass.
                                if (game.tileData[game.row + 6] > 0) {
                                    game.tieFlag = 1;
                                }
                                if (game.tieFlag == 0) {
                                    // Before any positive byte 6: lowest byte 5 first, then
                                    // highest byte 4, then lowest byte 3.
                                    if (game.tileData[game.row + 5] < game.bestLeft) {
                                        bestChanged = 1;
                                    } else if (game.tileData[game.row + 5] == game.bestLeft) {
                                        if (game.tileData[game.row + 4] > game.bestTotal) {
                                            bestChanged = 1;
                                        } else if (game.tileData[game.row + 4] == game.bestTotal && game.tileData[game.row + 3] < game.bestSpare) {
                                            bestChanged = 1;
                                        }
                                    }
                                } else if (game.tileData[game.row + 6] > game.bestTurn) {
                                    bestChanged = 1;
                                } else if (game.tileData[game.row + 6] == game.bestTurn) {
                                    if (game.tileData[game.row + 5] < game.bestLeft) {
                                        bestChanged = 1;
                                    } else if (game.tileData[game.row + 5] == game.bestLeft && game.tileData[game.row + 4] > game.bestTotal) {
                                        bestChanged = 1;
                                    }
                                }
                            }
                            if (bestChanged == 1) {
                                game.bestSpare = game.tileData[game.row + 3];
                                game.bestTotal = game.tileData[game.row + 4];
                                game.bestLeft = game.tileData[game.row + 5];
                                game.bestTurn = game.tileData[game.row + 6];
                                // Only the anchor is kept. planMove chooses shape and orientation
                                // again by re-running tryPlace there.
                                game.levelStarts[game.moveKind] = game.stringData[(game.mode << 1) + 0];
                                game.levelLimits[game.moveKind] = game.stringData[(game.mode << 1) + 1];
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

        // Collects the cells (x, y pairs in stringData) where the player may start a piece.
        public void collectMoves() {
            // Three tiers run in order, and each stops trying shapes at an anchor once one works
            // there. Tier one keeps cells where some placement covers a tallied cell (bonus 1). If
            // none, a recording scan with retryFlag set keeps anchors whose maxBonus is positive.
            // If still none, passFlag is set and any anchor with a valid placement counts. With
            // flag other than 1, only this last tier runs.
            game.moveCount = 0;
            game.passFlag = 0;
            game.retryFlag = 0;
            if (game.flag == 1) {
                for (byte y = 0; y < 14; y++) {
                    for (byte x = 0; x < 14; x++) {
                        if (game.board[y * 14 + x] == game.emptyMark || game.board[y * 14 + x] == 6) {
                            for (int i = 0; i < game.cursorLimit[game.playerIndex]; i++) {
                                tryPlace(x, y, game.labelExtra[i], 0, game.myStone, game.playerIndex);
                                if (game.bonus == 1) {
                                    // stringData holds anchors as (x, y) byte pairs, with entry m
                                    // at 2m and 2m + 1. All 196 cells could qualify, which would
                                    // take 392 bytes.
                                    game.stringData[(game.moveCount << 1) + 0] = x;
                                    game.stringData[(game.moveCount << 1) + 1] = y;
                                    game.moveCount++;
                                    // Setting i to the limit stops trying further shapes at this
                                    // anchor.
                                    i = game.cursorLimit[game.playerIndex];
                                }
                            }
                        }
                    }
                }
                if (game.moveCount == 0) {
                    game.retryFlag = 1;
                    for (byte y = 0; y < 14; y++) {
                        for (byte x = 0; x < 14; x++) {
                            if (game.board[y * 14 + x] == game.emptyMark || game.board[y * 14 + x] == 6) {
                                for (int i = 0; i < game.cursorLimit[game.playerIndex]; i++) {
                                    tryPlace(x, y, game.labelExtra[i], 1, game.myStone, game.playerIndex);
                                    if (game.maxBonus > 0) {
                                        game.stringData[(game.moveCount << 1) + 0] = x;
                                        game.stringData[(game.moveCount << 1) + 1] = y;
                                        game.moveCount++;
                                        i = game.cursorLimit[game.playerIndex];
                                    }
                                }
                            }
                        }
                    }
                }
                if (game.moveCount == 0) {
                    game.retryFlag = 0;
                    game.passFlag = 1;
                    for (byte y = 0; y < 14; y++) {
                        for (byte x = 0; x < 14; x++) {
                            if (game.board[y * 14 + x] == game.emptyMark || game.board[y * 14 + x] == 6) {
                                for (int i = 0; i < game.cursorLimit[game.playerIndex]; i++) {
                                    tryPlace(x, y, game.labelExtra[i], 0, game.myStone, game.playerIndex);
                                    if (game.pendingCount > 0) {
                                        game.stringData[(game.moveCount << 1) + 0] = x;
                                        game.stringData[(game.moveCount << 1) + 1] = y;
                                        game.moveCount++;
                                        i = game.cursorLimit[game.playerIndex];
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
                    if (game.board[y * 14 + x] == game.emptyMark || game.board[y * 14 + x] == 6) {
                        for (int i = 0; i < game.cursorLimit[game.playerIndex]; i++) {
                            tryPlace(x, y, game.labelExtra[i], 0, game.myStone, game.playerIndex);
                            if (game.pendingCount > 0) {
                                game.stringData[(game.moveCount << 1) + 0] = x;
                                game.stringData[(game.moveCount << 1) + 1] = y;
                                game.moveCount++;
                                i = game.cursorLimit[game.playerIndex];
                            }
                        }
                    }
                }
            }
        }

        // For every cell of the given kind, counts how many placements the other player has there.
        public void tallyGroups(int target) {
            // Each cell holding target or 6 gets an entry: its x in textData, its y in textFlags,
            // and in textOffsets the pendingCount summed over all of the other player's shapes
            // (labelIds row other * 21), tried with mark as owner code. groupCount ends as the
            // number of such cells, at most 196.
            int start = 0;
            int count = 0;
            int end = 0;
            int other;
            if (game.playerIndex == 0) {
                other = 1;
            } else {
                other = 0;
            }
            game.groupCount = 0;
            for (int y = 0; y < 14; y++) {
                for (int x = 0; x < 14; x++) {
                    if (game.board[y * 14 + x] == target || game.board[y * 14 + x] == 6) {
                        for (int k = 0; k < game.cursorLimit[other]; k++) {
                            tryPlace(x, y, game.labelIds[other * 21 + k], 0, game.mark, other);
                            count += game.pendingCount;
                        }
                        // The sum is stored as a byte, so sums above 127 wrap.
                        game.textOffsets[game.groupCount] = (byte) count;
                        game.textData[game.groupCount] = (byte) x;
                        game.textFlags[game.groupCount] = (byte) y;
                        game.groupCount++;
                        count = 0;
                    }
                }
            }
        }

        /**
         * For each of the candidateCount points in libertyX/libertyY, every other shape index is
         * tried in all orientations on boardBackup. cursor grows by one for each (point, shape)
         * pair with a valid placement. maxBonus keeps the highest tallied sum one placement covers
         * and is not reset here; tryPlace zeroes it before calling.
         */
        public void countLiberties(int orientation, int piece, int player) {
            int count = 0;
            int halt = -1;
            int goodPlace = -1;
            int placementFound = 0;
            int total = 0;
            for (int i = 0; i < game.candidateCount; i++) {
                for (int shape = 0; shape < game.cursorLimit[game.playerIndex]; shape++) {
                    if (shape != orientation) {
                        int rotation = 0;
                        int mirroring = 0;
                        byte pieceSize = game.glyphA[shape];
                        game.validFlag = 0;
                        int orientSlot = (shape << 3) + (shape << 1);
                        for (int lastStep = 0; lastStep < 8; lastStep++) {
                            int trueRotation = (mirroring << 2) + rotation;
                            int offset = (trueRotation << 7) + (trueRotation << 6) + (trueRotation << 4) + (trueRotation << 1) + orientSlot;
                            for (int k = 0; k < pieceSize; k++) {
                                game.colStarts[k] = game.dataBlob[offset + (k << 1)];
                                game.colCounts[k] = game.dataBlob[offset + (k << 1) + 1];
                            }
                            int placed = 0;
                            for (int m = 0; m < pieceSize; m++) {
                                int realX = game.libertyX[i] - game.colStarts[m];
                                int realY = game.libertyY[i] - game.colCounts[m];
                                game.animFrame = 0;
                                game.libertyCount = 0;
                                for (int n = 0; n < pieceSize; n++) {
                                    int curX = realX + game.colStarts[n];
                                    int curY = realY + game.colCounts[n];
                                    if (curX >= 14 || curY >= 14 || curX < 0 || curY < 0) {
                                        game.animFrame = -1;
                                        break;
                                    }
                                    int cellIdx = (curY << 4) - (curY << 1) + curX;
                                    byte cell = game.boardBackup[cellIdx];
                                    // Same contact rule as tryPlace, but on boardBackup. Player 1
                                    // treats 4 and 6 as contact cells and 0, 2 as free; otherwise
                                    // 2 and 6 are contact and 0, 4 free. Only code piece blocks by
                                    // edge contact here.
                                    if (player == 1) {
                                        if (cell != 1 && cell != 3) {
                                            if (cell != 4 && cell != 6) {
                                                if (cell == 0 || cell == 2) {
                                                    game.animFrame = 1;
                                                }
                                            } else {
                                                game.libertyCount++;
                                            }
                                        } else {
                                            game.animFrame = -1;
                                        }
                                    } else if (cell != 1 && cell != 3) {
                                        if (cell != 2 && cell != 6) {
                                            if (cell == 0 || cell == 4) {
                                                game.animFrame = 1;
                                            }
                                        } else {
                                            game.libertyCount++;
                                        }
                                    } else {
                                        game.animFrame = -1;
                                    }
                                    if (curX + 1 < 14 && game.boardBackup[cellIdx + 1] == piece) {
                                        game.animFrame = -1;
                                    }
                                    if (curX - 1 >= 0 && game.boardBackup[cellIdx - 1] == piece) {
                                        game.animFrame = -1;
                                    }
                                    if (curY + 1 < 14 && game.boardBackup[cellIdx + 14] == piece) {
                                        game.animFrame = -1;
                                    }
                                    if (curY - 1 >= 0 && game.boardBackup[cellIdx - 14] == piece) {
                                        game.animFrame = -1;
                                    }
                                    if (game.animFrame == -1) {
                                        break;
                                    }
                                    placed++;
                                }
                                if (game.libertyCount == 0 && game.animFrame == 1) {
                                    game.animFrame = 0;
                                }
                                if (game.libertyCount >= 1 && game.animFrame != -1 && game.libertyCount == placed) {
                                    game.animFrame = 1;
                                }
                                if (game.animFrame == 1) {
                                    game.validFlag = 1;
                                    game.bonus = 0;
                                    for (int n = 0; n < pieceSize; n++) {
                                        int boardX = realX + game.colStarts[n];
                                        int boardY = realY + game.colCounts[n];
                                        if (game.boardBackup[(boardY << 4) - (boardY << 1) + boardX] == game.markRestore) {
                                            for (int u = 0; u < game.groupCount; u++) {
                                                if (boardX == game.textData[u] && boardY == game.textFlags[u]) {
                                                    game.bonus += game.textOffsets[u];
                                                }
                                            }
                                        }
                                    }
                                    if (game.bonus > game.maxBonus) {
                                        game.maxBonus = game.bonus;
                                    }
                                    // lastStep, shape and i are pushed to their limits, so the
                                    // orientation, shape and point loops end once retryFlag is set
                                    // and a positive bonus is found.
                                    if (game.retryFlag == 1 && game.maxBonus > 0) {
                                        lastStep = 8;
                                        m = game.glyphA[orientation];
                                        shape = game.cursorLimit[game.playerIndex];
                                        i = game.candidateCount;
                                    }
                                }
                                placed = 0;
                            }
                            // Same orientation cap as in tryPlace, read from
                            // labelData[orientation].
                            if (game.labelData[orientation] == 0 || game.labelData[orientation] == 1 && rotation == 1
                                    || game.labelData[orientation] == 2 && rotation == 3) {
                                break;
                            }
                            if (mirroring == 0 && rotation < 3) {
                                rotation++;
                            } else {
                                mirroring = 1;
                                rotation = lastStep - 3;
                            }
                        }
                        game.cursor += game.validFlag;
                    }
                }
            }
        }

        // Puts the chosen piece (slot bestIndex) on the board and hands the turn over.
        public void applyMove() {
            // Slot bestIndex in tileFlags has the tileData byte layout: level in the low nibble of
            // byte 2, group in the high nibble.
            this.game.level = this.game.tileFlags[(this.game.bestIndex << 3) + 2] & 0xf;
            this.game.group = this.game.tileFlags[(this.game.bestIndex << 3) + 2] >> 4;
            this.game.loadShape(this.game.spriteData[this.game.bestIndex]);
            this.game.loopIndex = 0;
            while (this.game.loopIndex < 5) {
                this.game.candidateX[this.game.loopIndex] = 0;
                this.game.candidateY[this.game.loopIndex] = 0;
                this.game.loopIndex++;
            }
            // Positions use 10 units per cell. animX and animY are the origin of the 5x5 shapeMask
            // grid plus boardX and boardY. (baseX + col * 10) / 10 is just x + col; example: x 3,
            // column 2 gives (30 + 20) / 10 = 5.
            int baseX = this.game.tileFlags[(this.game.bestIndex << 3) + 0] * 10;
            int baseY = this.game.tileFlags[(this.game.bestIndex << 3) + 1] * 10;
            this.game.animX = (short) (baseX + this.game.boardX);
            this.game.animY = (short) (baseY + this.game.boardY);
            int k = 0;
            this.game.row = 0;
            while (this.game.row < 5) {
                this.game.loopIndex = 0;
                while (this.game.loopIndex < 5) {
                    if (this.game.shapeMask[this.game.row * 5 + this.game.loopIndex] == 1) {
                        this.game.candidateX[k] = (baseX + this.game.loopIndex * 10) / 10;
                        this.game.candidateY[k] = (baseY + this.game.row * 10) / 10;
                        k++;
                    }
                    this.game.loopIndex++;
                }
                this.game.row++;
            }
            // The placed shape id is struck from the player's row of labelIds (21 entries per
            // player). The row is then compacted through compactIds, so cursorLimit drops by one
            // for each matching entry.
            this.game.loopIndex = 0;
            while (this.game.loopIndex < this.game.cursorLimit[this.game.playerIndex]) {
                if (this.game.labelIds[this.game.loopIndex + 21 * this.game.playerIndex] == this.game.spriteData[this.game.bestIndex]) {
                    this.game.labelIds[this.game.loopIndex + 21 * this.game.playerIndex] = -1;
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
            while (this.game.loopIndex < this.game.cursorLimit[this.game.playerIndex]) {
                if (this.game.labelIds[this.game.loopIndex + 21 * this.game.playerIndex] != -1) {
                    this.game.compactIds[count] = this.game.labelIds[this.game.loopIndex + 21 * this.game.playerIndex];
                    count++;
                }
                this.game.loopIndex++;
            }
            this.game.cursorLimit[this.game.playerIndex] = count;
            this.game.loopIndex = 0;
            while (this.game.loopIndex < this.game.cursorLimit[this.game.playerIndex]) {
                this.game.labelIds[this.game.loopIndex + 21 * this.game.playerIndex] = this.game.compactIds[this.game.loopIndex];
                this.game.loopIndex++;
            }
            // The new stones go into boardBackup first so updateLiberties sees them. They are
            // rewritten as myStone + 10 before the copy back. planMove turns 11 and 13 back into 1
            // and 3 when it next starts.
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
            // flag becomes 1 when tallyGroups finds a positive count for the other player, or the
            // other player's colorIndex2 is 1. Otherwise the turn is not passed over and screen 34
            // is shown, at most once while hasLink stays 1.
            this.game.countMarks();
            this.game.flag = 0;
            tallyGroups(this.game.markRestore);
            this.game.loopIndex = 0;
            while (this.game.loopIndex < this.game.groupCount) {
                if (this.game.textOffsets[this.game.loopIndex] > 0) {
                    this.game.flag = 1;
                    this.game.loopIndex = this.game.groupCount;
                }
                this.game.loopIndex++;
            }
            int other;
            if (this.game.playerIndex == 0) {
                other = 1;
            } else {
                other = 0;
            }
            if (this.game.colorIndex2[other] == 1) {
                this.game.flag = 1;
            }
            if (this.game.flag == 0) {
                if (this.game.hasLink == 0) {
                    this.game.actionCode = 18;
                    BoardCanvas game = this.game;
                    this.game.screen = 34;
                    game.nextScreen = 34;
                    this.game.hasLink = 1;
                }
            } else {
                this.game.switchPlayer();
            }
            this.game.redraw = 1;
            this.game.layoutPieces();
        }

        // Orders the player's remaining pieces into labelExtra, highest glyphB value first.
        public void sortMoves() {
            game.mark2 = 0;
            game.loopIndex = 0;
            while (game.loopIndex < game.cursorLimit[game.playerIndex]) {
                if (game.glyphB[game.labelIds[game.playerIndex * 21 + game.loopIndex]] > game.mark2) {
                    game.mark2 = game.glyphB[game.labelIds[game.playerIndex * 21 + game.loopIndex]];
                }
                game.loopIndex++;
            }
            int k = 0;
            for (int size = game.mark2; size > 0; size--) {
                for (int j = 0; j < game.cursorLimit[game.playerIndex]; j++) {
                    if (game.glyphB[game.labelIds[game.playerIndex * 21 + j]] == size) {
                        game.labelExtra[k] = game.labelIds[game.playerIndex * 21 + j];
                        k++;
                    }
                }
            }
        }

        /**
         * Runs on the solver thread. Last-move codes are cleared and tileFlags reset before
         * sortMoves, tallyGroups, collectMoves and pickBest, since those read the board codes and
         * the tileFlags sentinel.
         */
        public void planMove() {
            this.game.spinner = 1;
            int score = 0;
            int i = 0;
            this.game.myCount = 0;
            this.game.oppCount = 0;
            this.game.nodeA++;
            this.game.nodeB++;
            this.game.pick = -1;
            // Codes 11 and 13 go back to 1 and 3. myCount counts cells holding markRestore or 6,
            // and oppCount cells holding emptyMark or 6, so a cell of code 6 counts in both.
            for (int cell = 0; cell < 196; cell++) {
                if (this.game.board[cell] == 11) {
                    this.game.board[cell] = 1;
                }
                if (this.game.board[cell] == 13) {
                    this.game.board[cell] = 3;
                }
                if (this.game.board[cell] == this.game.markRestore || this.game.board[cell] == 6) {
                    this.game.myCount++;
                }
                if (this.game.board[cell] == this.game.emptyMark || this.game.board[cell] == 6) {
                    this.game.oppCount++;
                }
            }
            this.game.loopIndex = 0;
            // tileFlags keeps one best entry per shape slot: 21 slots of 8 bytes. -1 in byte 0
            // marks a slot empty, so the first result for it is always taken.
            while (this.game.loopIndex < 21) {
                this.game.row = this.game.loopIndex << 3;
                this.game.tileFlags[this.game.row + 0] = -1;
                this.game.tileFlags[this.game.row + 1] = -1;
                this.game.tileFlags[this.game.row + 2] = -1;
                this.game.tileFlags[this.game.row + 3] = 50;
                this.game.tileFlags[this.game.row + 4] = -1;
                this.game.tileFlags[this.game.row + 5] = -1;
                this.game.tileFlags[this.game.row + 6] = 0;
                this.game.loopIndex++;
            }
            sortMoves();
            if (this.game.colorIndex2[this.game.playerIndex] == 0) {
                tallyGroups(this.game.markRestore);
            }
            collectMoves();
            pickBest();
            if (this.game.colorIndex2[this.game.playerIndex] == 1) {
                // While colorIndex2 is 1 the anchor is fixed: (4, 4) when colorScheme is 0, else
                // (9, 9), ranked with moveKind 0.
                if (this.game.colorScheme == 0) {
                    int[] levelStarts = this.game.levelStarts;
                    this.game.levelLimits[0] = 4;
                    levelStarts[0] = 4;
                } else {
                    int[] levelStarts = this.game.levelStarts;
                    this.game.levelLimits[0] = 9;
                    levelStarts[0] = 9;
                }
                this.game.moveKind = 0;
            }
            int spare = 0;
            // Every shape is tried again at the chosen anchor. Slot i gets that shape's best
            // placement, and spriteData[i] its id. i advances only for shapes with a placement, so
            // slots 0..i-1 are filled densely.
            for (int j = 0; j < this.game.cursorLimit[this.game.playerIndex]; j++) {
                tryPlace(this.game.levelStarts[this.game.moveKind], this.game.levelLimits[this.game.moveKind], this.game.labelExtra[j], 1, this.game.myStone,
                        this.game.playerIndex);
                this.game.loopIndex = 0;
                while (this.game.loopIndex < this.game.pendingCount) {
                    int bestChanged = 0;
                    this.game.row = this.game.loopIndex << 3;
                    this.game.cellSize = i << 3;
                    if (this.game.tileFlags[this.game.cellSize + 0] == -1) {
                        bestChanged = 1;
                    } else if (this.game.moveKind == 0) {
                        if (this.game.tileData[this.game.row + 4] > this.game.tileFlags[this.game.cellSize + 4]) {
                            bestChanged = 1;
                        } else if (this.game.tileData[this.game.row + 4] == this.game.tileFlags[this.game.cellSize + 4]
                                && this.game.tileData[this.game.row + 3] < this.game.tileFlags[this.game.cellSize + 3]) {
                            bestChanged = 1;
                        }
                    } else if (this.game.moveKind == 2) {
                        if (this.game.tileData[this.game.row + 6] > this.game.tileFlags[this.game.cellSize + 6]) {
                            bestChanged = 1;
                        } else if (this.game.tileData[this.game.row + 6] == this.game.tileFlags[this.game.cellSize + 6]) {
                            if (this.game.tileData[this.game.row + 5] < this.game.tileFlags[this.game.cellSize + 5]) {
                                bestChanged = 1;
                            } else if (this.game.tileData[this.game.row + 5] == this.game.tileFlags[this.game.cellSize + 5]
                                    && this.game.tileData[this.game.row + 4] < this.game.tileFlags[this.game.cellSize + 4]) {
                                bestChanged = 1;
                            }
                        }
                    } else if (this.game.moveKind == 3) {
                        if (this.game.tieFlag == 0) {
                            if (this.game.tileData[this.game.row + 5] < this.game.tileFlags[this.game.cellSize + 5]) {
                                bestChanged = 1;
                            } else if (this.game.tileData[this.game.row + 5] == this.game.tileFlags[this.game.cellSize + 5]) {
                                if (this.game.tileData[this.game.row + 4] > this.game.tileFlags[this.game.cellSize + 4]) {
                                    bestChanged = 1;
                                } else if (this.game.tileData[this.game.row + 4] == this.game.tileFlags[this.game.cellSize + 4]
                                        && this.game.tileData[this.game.row + 3] < this.game.tileFlags[this.game.cellSize + 3]) {
                                    bestChanged = 1;
                                }
                            }
                        } else if (this.game.tileData[this.game.row + 6] > this.game.tileFlags[this.game.cellSize + 6]) {
                            bestChanged = 1;
                        } else if (this.game.tileData[this.game.row + 6] == this.game.tileFlags[this.game.cellSize + 6]) {
                            if (this.game.tileData[this.game.row + 5] < this.game.tileFlags[this.game.cellSize + 5]) {
                                bestChanged = 1;
                            } else if (this.game.tileData[this.game.row + 5] == this.game.tileFlags[this.game.cellSize + 5]
                                    && this.game.tileData[this.game.row + 4] < this.game.tileFlags[this.game.cellSize + 4]) {
                                bestChanged = 1;
                            }
                        }
                    }
                    // While nodeB is below 20 and levelChoice is 0 or 1, a single-cell shape's
                    // result is dropped and the shape kept in pick. Zeroing pendingCount stops i
                    // from advancing for it.
                    if ((this.game.levelChoice == 0 || this.game.levelChoice == 1) && this.game.glyphA[this.game.labelExtra[j]] == 1 && bestChanged == 1
                            && this.game.nodeB < 20) {
                        bestChanged = 0;
                        this.game.pendingCount = 0;
                        this.game.pick = this.game.labelExtra[j];
                    }
                    if (bestChanged == 1) {
                        this.game.tileFlags[this.game.cellSize + 0] = this.game.tileData[this.game.row + 0];
                        this.game.tileFlags[this.game.cellSize + 1] = this.game.tileData[this.game.row + 1];
                        this.game.tileFlags[this.game.cellSize + 2] = this.game.tileData[this.game.row + 2];
                        this.game.tileFlags[this.game.cellSize + 3] = this.game.tileData[this.game.row + 3];
                        this.game.tileFlags[this.game.cellSize + 4] = this.game.tileData[this.game.row + 4];
                        this.game.tileFlags[this.game.cellSize + 5] = this.game.tileData[this.game.row + 5];
                        this.game.tileFlags[this.game.cellSize + 6] = this.game.tileData[this.game.row + 6];
                        this.game.spriteData[i] = this.game.labelExtra[j];
                    }
                    this.game.loopIndex++;
                }
                if (this.game.pendingCount > 0) {
                    i++;
                }
            }
            // bestLeft 110 is above any percentage, and bestIndex -1 means nothing chosen yet.
            this.game.bestSpare = 25;
            this.game.bestTotal = -50;
            this.game.bestLeft = 110;
            this.game.bestTurn = 0;
            this.game.lastScreen = -1;
            this.game.bestIndex = -1;
            if (this.game.colorIndex2[this.game.playerIndex] == 1) {
                this.game.loopIndex = 0;
                while (this.game.loopIndex < i) {
                    this.game.row = this.game.loopIndex << 3;
                    // With colorIndex2 set, levelChoice 2 takes the slot with the highest byte 4.
                    // Any other levelChoice takes slot 8 or 12 (blinkPhase & 4 is 0 or 4) and ends
                    // the loop.
                    if (this.game.levelChoice == 2) {
                        if (this.game.tileFlags[(this.game.loopIndex << 3) + 4] > this.game.bestTotal) {
                            this.game.bestSpare = this.game.tileFlags[this.game.row + 3];
                            this.game.bestTotal = this.game.tileFlags[this.game.row + 4];
                            this.game.bestLeft = this.game.tileFlags[this.game.row + 5];
                            this.game.bestTurn = this.game.tileFlags[this.game.row + 6];
                            this.game.bestIndex = (byte) this.game.loopIndex;
                            this.game.lastScreen = this.game.glyphA[this.game.spriteData[this.game.loopIndex]];
                        }
                    } else {
                        this.game.bestIndex = 8;
                        this.game.bestIndex += this.game.blinkPhase & 4;
                        this.game.loopIndex = i;
                    }
                    this.game.loopIndex++;
                }
                // Cleared so these rules apply to a single plan for this player.
                this.game.colorIndex2[this.game.playerIndex] = 0;
            } else {
                // nodeA rises by one each plan. Below 2, a moveKind of 2 becomes 0; at 2, nodeA is
                // reset to 0. So moveKind stays as chosen only on every second plan, and with
                // levelChoice 0 that plan forces moveKind 3.
                if (this.game.levelChoice == 1) {
                    if (this.game.nodeA < 2) {
                        if (this.game.moveKind == 2) {
                            this.game.moveKind = 0;
                        }
                    } else {
                        this.game.nodeA = 0;
                    }
                }
                if (this.game.levelChoice == 0) {
                    if (this.game.nodeA < 2) {
                        if (this.game.moveKind == 2) {
                            this.game.moveKind = 0;
                        }
                    } else {
                        this.game.moveKind = 3;
                        this.game.nodeA = 0;
                    }
                }
                this.game.loopIndex = 0;
                while (this.game.loopIndex < i) {
                    int bestChanged = 0;
                    this.game.row = this.game.loopIndex << 3;
                    if (this.game.moveKind == 0) {
                        if (this.game.tileFlags[this.game.row + 4] > this.game.bestTotal) {
                            bestChanged = 1;
                        } else if (this.game.tileFlags[this.game.row + 4] == this.game.bestTotal
                                && this.game.tileFlags[this.game.row + 3] < this.game.bestSpare) {
                            bestChanged = 1;
                        }
                    } else if (this.game.moveKind == 2) {
                        if (this.game.tileFlags[this.game.row + 6] > this.game.bestTurn) {
                            bestChanged = 1;
                        } else if (this.game.tileFlags[this.game.row + 6] == this.game.bestTurn) {
                            if (this.game.tileFlags[this.game.row + 5] < this.game.bestLeft) {
                                bestChanged = 1;
                            } else if (this.game.tileFlags[this.game.row + 5] == this.game.bestLeft
                                    && this.game.tileFlags[this.game.row + 4] > this.game.bestTotal) {
                                bestChanged = 1;
                            }
                        }
                    } else if (this.game.moveKind == 3) {
                        if (this.game.tieFlag == 0) {
                            if (this.game.tileFlags[this.game.row + 5] < this.game.bestLeft) {
                                bestChanged = 1;
                            } else if (this.game.tileFlags[this.game.row + 5] == this.game.bestLeft) {
                                if (this.game.tileFlags[this.game.row + 4] > this.game.bestTotal) {
                                    bestChanged = 1;
                                } else if (this.game.tileFlags[this.game.row + 4] == this.game.bestTotal
                                        && this.game.tileFlags[this.game.row + 3] < this.game.bestSpare) {
                                    bestChanged = 1;
                                }
                            }
                        } else if (this.game.tileFlags[this.game.row + 6] > this.game.bestTurn) {
                            bestChanged = 1;
                        } else if (this.game.tileFlags[this.game.row + 6] == this.game.bestTurn) {
                            if (this.game.tileFlags[this.game.row + 5] < this.game.bestLeft) {
                                bestChanged = 1;
                            } else if (this.game.tileFlags[this.game.row + 5] == this.game.bestLeft
                                    && this.game.tileFlags[this.game.row + 4] > this.game.bestTotal) {
                                bestChanged = 1;
                            }
                        }
                    }
                    if (bestChanged == 1) {
                        this.game.bestSpare = this.game.tileFlags[this.game.row + 3];
                        this.game.bestTotal = this.game.tileFlags[this.game.row + 4];
                        this.game.bestLeft = this.game.tileFlags[this.game.row + 5];
                        this.game.bestTurn = this.game.tileFlags[this.game.row + 6];
                        this.game.bestIndex = (byte) this.game.loopIndex;
                        this.game.lastScreen = this.game.glyphA[this.game.spriteData[this.game.loopIndex]];
                    }
                    this.game.loopIndex++;
                }
            }
            // Fallback to the held-back single-cell shape: its id doubles as the slot index. Its
            // origin is 2 left and 2 up from the first collected anchor, which puts the centre of
            // the 5x5 shapeMask grid on that anchor. sideFlag is set when it was the player's last
            // shape.
            if (this.game.pick != -1 && this.game.bestIndex == -1 && this.game.glyphA[this.game.pick] == 1) {
                this.game.bestIndex = this.game.pick;
                this.game.spriteData[this.game.bestIndex] = this.game.pick;
                this.game.cellX = this.game.stringData[0];
                this.game.cellY = this.game.stringData[1];
                this.game.tileFlags[(this.game.bestIndex << 3) + 0] = (byte) (this.game.cellX - 2);
                this.game.tileFlags[(this.game.bestIndex << 3) + 1] = (byte) (this.game.cellY - 2);
                this.game.tileFlags[(this.game.bestIndex << 3) + 2] = 0;
                this.game.tileFlags[(this.game.bestIndex << 3) + 2] |= 0;
                if (this.game.cursorLimit[this.game.playerIndex] == 1) {
                    this.game.sideFlag = 1;
                }
            }
            if (this.game.pick == -1) {}
            // direction and otherCount count the stones of myStone and mark. 15 is added when the
            // player has no shapes left, and 5 more when sideFlag is set. Example: 80 stones, no
            // shapes left, sideFlag set: 80 + 15 + 5 = 100.
            if (this.game.bestIndex == -1) {
                // no move left: count the stones on the board
                this.game.direction = 0;
                this.game.otherCount = 0;
                for (int y = 0; y < 14; y++) {
                    for (int x = 0; x < 14; x++) {
                        if (this.game.board[y * 14 + x] == this.game.myStone) {
                            this.game.direction++;
                        }
                        if (this.game.board[y * 14 + x] == this.game.mark) {
                            this.game.otherCount++;
                        }
                    }
                }
                if (this.game.cursorLimit[this.game.playerIndex] == 0) {
                    this.game.direction += 15;
                }
                if (this.game.sideFlag == 1) {
                    this.game.direction += 5;
                }
                // If the other player still has a tallied placement, play goes on. Screen 34 is
                // shown at most once (hasLink), then the turn passes.
                this.game.chainFlag = 0;
                tallyGroups(this.game.markRestore);
                this.game.loopIndex = 0;
                while (this.game.loopIndex < this.game.groupCount) {
                    if (this.game.textOffsets[this.game.loopIndex] > 0) {
                        this.game.chainFlag = 1;
                        this.game.loopIndex = this.game.groupCount;
                    }
                    this.game.loopIndex++;
                }
                if (this.game.chainFlag == 0) {
                    // Game end. matchType 2 stores the pair at roundScores[saveSlot * 2] and
                    // [saveSlot * 2 + 1] and goes to screen 18; roundScores has 8 bytes, so
                    // saveSlot must be 0-3. Any other matchType writes pair 0 and goes to screen
                    // 19.
                    if (this.game.matchType == 2) {
                        if (this.game.direction > this.game.otherCount) {
                            this.game.resultFlag = 1;
                        } else {
                            this.game.resultFlag = 0;
                        }
                        this.game.roundScores[this.game.saveSlot << 1] = this.game.otherCount;
                        this.game.roundScores[(this.game.saveSlot << 1) + 1] = this.game.direction;
                        BoardCanvas game = this.game;
                        this.game.nextScreen = 18;
                        game.screen = 18;
                        return;
                    }
                    this.game.roundScores[0] = this.game.otherCount;
                    this.game.roundScores[1] = this.game.direction;
                    BoardCanvas game = this.game;
                    this.game.nextScreen = 19;
                    game.screen = 19;
                    return;
                }
                if (this.game.hasLink == 0) {
                    this.game.actionCode = 17;
                    BoardCanvas game = this.game;
                    this.game.screen = 34;
                    game.nextScreen = 34;
                    this.game.hasLink = 1;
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
    class SoundEventListener {
        private final BoardCanvas game;

        {
            game = BoardCanvas.this;
        }

        /**
         * Resets in-memory settings only; nothing is written to the store.
         */
        public void clearSave() {
            game.difficulty = 0;
            game.saveSlot = 0;
            for (int i = 0; i < 8; i++) {
                game.roundScores[i] = 0;
            }
            game.colorScheme = 0;
            game.hasHint = 0;
        }

        /**
         * Record layout (88 bytes): 0-3 length 88 little-endian, 5 saveVersion, 6 lastChoice, 7-33
         * 27 pattern chars, 34-42 nine high scores. Then come three 15-byte slots at 43 + 15 *
         * slot: 3 initials, difficulty, saveSlot, 8 roundScores, colorScheme, and a flag that is 0
         * for a used slot. Slot 2 ends at 43 + 30 + 14 = 87. index picks the part refreshed (0
         * header, 1 table, 2 slot selectedRow2), but the whole record is always written.
         */
        public void writeSlot(int index) {
            if (index == 0) {
                game.flags2[5] = (byte) game.saveVersion;
                game.flags2[6] = game.lastChoice;
            } else if (index == 1) {
                for (int i = 0; i < 27; i++) {
                    game.flags2[game.selectedRow2 * 15 + 7 + i] = (byte) game.patternChars[i];
                }
                for (int i = 0; i < 9; i++) {
                    game.flags2[game.selectedRow2 * 15 + 34 + i] = game.highScores[i];
                }
            } else if (index == 2) {
                for (int i = 0; i < 3; i++) {
                    game.flags2[game.selectedRow2 * 15 + 43 + i] = (byte) game.guessChars[i];
                }
                game.flags2[game.selectedRow2 * 15 + 46] = game.difficulty;
                game.flags2[game.selectedRow2 * 15 + 47] = game.saveSlot;
                for (int i = 0; i < 8; i++) {
                    game.flags2[game.selectedRow2 * 15 + 48 + i] = game.roundScores[i];
                }
                game.flags2[game.selectedRow2 * 15 + 56] = game.colorScheme;
                // Zero marks this slot as used; readSlot loads only slots with 0 here.
                game.flags2[game.selectedRow2 * 15 + 57] = 0;
            }
            // loadAll checks this length header. If the write call does not return 88, a 4-byte
            // record with length 0 is stored instead, so the next load falls back to defaults.
            BoardCanvas.writeIntLE(88, game.flags2, 0);
            StringBuffer recordStore = new StringBuffer().append("S0");
            if (BoardCanvas.a(recordStore.toString(), 0, 88, game.flags2) != 88) {
                BoardCanvas.writeIntLE(0, game.flags2, 0);
                BoardCanvas.a(recordStore.toString(), 0, 4, game.flags2);
            }
        }

        /**
         * A slot whose flag byte is nonzero is treated as empty: settings are cleared and hasHint
         * set to 1. For a used slot hasHint takes the flag value 0. Initials come from
         * saveInitials, which loadAll fills, not from flags2.
         */
        public void readSlot(int index) {
            if (game.flags2[index * 15 + 57] == 0) {
                game.difficulty = game.flags2[index * 15 + 46];
                game.saveSlot = game.flags2[index * 15 + 47];
                for (int i = 0; i < 8; i++) {
                    game.roundScores[i] = game.flags2[index * 15 + 48 + i];
                }
                game.colorScheme = game.flags2[index * 15 + 56];
                for (int i = 0; i < 3; i++) {
                    game.guessChars[i] = game.saveInitials[index * 3 + i];
                }
                game.hasHint = game.flags2[index * 15 + 57];
                return;
            }
            clearSave();
            game.hasHint = 1;
        }

        /**
         * The stored record is accepted only when its first int is 88. Anything else, including no
         * record, leaves the defaults below in memory with every slot flagged empty. loadAll
         * itself writes nothing back to the store.
         */
        public void loadAll() {
            byte[] decodedRecord = BoardCanvas.a(new StringBuffer().append("S0").toString(), 0);
            if (decodedRecord != null && BoardCanvas.readIntLE(decodedRecord, 0) == 88) {
                game.saveVersion = decodedRecord[5];
                game.lastChoice = decodedRecord[6];
                for (int n = 0; n < 27; n++) {
                    game.patternChars[n] = (char) decodedRecord[7 + n];
                }
                for (int n = 0; n < 9; n++) {
                    game.highScores[n] = decodedRecord[34 + n];
                }
                for (int n = 0; n < 88; n++) {
                    game.flags2[n] = decodedRecord[n];
                }
                for (int n = 0; n < 3; n++) {
                    // Each slot's three initials are copied to saveInitials[slot * 3 .. slot * 3 +
                    // 2].
                    game.saveInitials[n * 3] = (char) game.flags2[n * 15 + 43];
                    game.saveInitials[n * 3 + 1] = (char) game.flags2[n * 15 + 43 + 1];
                    game.saveInitials[n * 3 + 2] = (char) game.flags2[n * 15 + 43 + 2];
                }
                return;
            }
            game.saveVersion = 1;
            game.selectedRow2 = 0;
            // default high-score initials, three letters per entry
            byte[] temp = {65, 65, 65, 66, 66, 66, 67, 67, 67, 68, 68, 68, 69, 69, 69, 70, 70, 70, 71, 71, 71,
                    72, 72, 72, 73, 73, 73};
            for (int i = 0; i < 27; i++) {
                game.flags2[7 + i] = temp[i];
            }
            // Default scores go into both highScores and flags2 bytes 34-42, so a later
            // writeSlot(0) stores the same values.
            byte[] scores = {62, 56, 50, 69, 61, 57, 80, 65, 61};
            for (int i = 0; i < 9; i++) {
                byte[] highScores = game.highScores;
                byte[] flags2 = game.flags2;
                byte value = scores[i];
                flags2[34 + i] = value;
                highScores[i] = value;
            }
            for (int i = 0; i < 3; i++) {
                game.flags2[i * 15 + 43] = 65;
                game.flags2[i * 15 + 43 + 1] = 65;
                game.flags2[i * 15 + 43 + 2] = 65;
                game.flags2[i * 15 + 46] = 0;
                game.flags2[i * 15 + 47] = 0;
                for (int k = 0; k < 8; k++) {
                    game.flags2[i * 15 + 48 + k] = 0;
                }
                game.flags2[i * 15 + 56] = 0;
                // Flag 1 marks each default slot empty for readSlot.
                game.flags2[i * 15 + 57] = 1;
            }
            for (int i = 0; i < 27; i++) {
                game.patternChars[i] = (char) game.flags2[7 + i];
            }
            for (int i = 0; i < 3; i++) {
                game.guessChars[i] = 'A';
                game.saveInitials[i * 3] = 'A';
                game.saveInitials[i * 3 + 1] = 'A';
                game.saveInitials[i * 3 + 2] = 'A';
            }
        }
    }
}
