package app.board;

import com.hellomoto.fullscreen.game.GAMECANVAS;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class BoardCanvas
extends GAMECANVAS
implements Runnable {
    public long startTime;
    public long frameDelay;
    public StringBuffer textBuffer = null;
    public int counter = 0;
    public Graphics g;
    public Graphics altG;
    public short[] shortData;
    public int queueHead;
    public int queueTail;
    public int keyState;
    public int queuedKeys;
    public int[] pressQueue;
    public int[] releaseQueue;
    public int keysDown;
    public int keysPrev;
    public int keysPressed;
    public int lastKey;
    public int lastKeyTick;
    public int charIndex;
    public int[] activeItems;
    public int menuIndex;
    public int option;
    public byte turnFlag;
    public int boardX;
    public int boardY;
    public int menuX;
    public int menuY;
    public int loopIndex;
    public int delay;
    public int timer;
    public int moveIndex;
    public int stepCount;
    public int passCount;
    public int turnCounter;
    public int rotation;
    public int flipped;
    public int placing;
    public int cursorX;
    public int cursorY;
    public int maxCount;
    public int scroll;
    public int points;
    public byte statusFlag;
    public byte playerIndex;
    public byte needsRedraw;
    public byte resultCode;
    public byte hintFlag;
    public byte gameOver;
    public byte layoutMode;
    public byte visibleRow;
    public byte expandedVisibleRow;
    public byte buttonFlags;
    public byte boardState;
    public byte done;
    public byte refreshPending;
    public byte turnState;
    public byte lastAction;
    public byte firstTurn;
    public byte passFlag;
    public byte expandedAtLastRow;
    public byte atLastRow;
    public int firstRow;
    public int expandedFirstRow;
    public int scrollLimit;
    public int[] rowSlots;
    public int[] rowCounts;
    public int[] libertyX;
    public int[] libertyY;
    public int[] pageCounts;
    public int[] pageStarts;
    public int[] cursorPos;
    public int[] colStarts;
    public int[] colCounts;
    public int[] levelCounts;
    public int[] levelStarts;
    public int[] levelLimits;
    public int[] cursorLimit;
    public int[] cursorIndex;
    public int[] candidateX;
    public int[] candidateY;
    public int[] layoutData;
    public short[] pieceScreenX;
    public short[] pieceScreenY;
    public byte[] stringData;
    public byte[] glyphA;
    public byte[] glyphB;
    public byte[] pieceOrder;
    public byte[] labelFlags;
    public byte[] pieceWidths;
    public byte[] pieceHeights;
    public byte[] columnOffsets;
    public byte[] glyphCols;
    public byte[] rowStarts;
    public byte[] playerActive;
    public byte[] pieceShapes;
    public byte[] cellA;
    public byte[] cellB;
    public byte[] cellMarks;
    public byte[] board;
    public byte[] tileData;
    public byte[] tileFlags;
    public byte[] spriteData;
    public byte[] boardBackup;
    public byte[] boardScratch;
    public byte[] shapeData;
    public byte[] textData;
    public byte[] textFlags;
    public byte[] textOffsets;
    public byte[] labelData;
    public byte[] labelExtra;
    public int[] altKeyMap;
    public int[] defaultKeyMap;
    public byte difficulty = 0;
    public byte aiLevel = 0;
    public byte tutorialStep;
    public byte startSide = 0;
    public byte gameMode = 0;
    public int screen = 1;
    public int nextScreen = 1;

    // Maps a raw key code to an index into the active key map.
    public int mapKey(int key) {
        // Codes 48 to 57, 42 and 35 are the MIDP KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND
        // values, which map to indices 0 to 11.
        if (key == 48) {
            return 0;
        }
        if (key == 49) {
            return 1;
        }
        if (key == 50) {
            return 2;
        }
        if (key == 51) {
            return 3;
        }
        if (key == 52) {
            return 4;
        }
        if (key == 53) {
            return 5;
        }
        if (key == 54) {
            return 6;
        }
        if (key == 55) {
            return 7;
        }
        if (key == 56) {
            return 8;
        }
        if (key == 57) {
            return 9;
        }
        if (key == 42) {
            return 10;
        }
        if (key == 35) {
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
        // index even if the device also reports a game action for it. Actions 1, 6, 2, 5, 8 and 9
        // to 12 are UP, DOWN, LEFT, RIGHT, FIRE and GAME_A to GAME_D.
        int gameAction = this.getGameAction(key);
        if (gameAction == 1) {
            return 23;
        }
        if (gameAction == 6) {
            return 24;
        }
        if (gameAction == 2) {
            return 25;
        }
        if (gameAction == 5) {
            return 26;
        }
        if (gameAction == 8) {
            return 27;
        }
        if (gameAction == 9) {
            return 28;
        }
        if (gameAction == 10) {
            return 29;
        }
        if (gameAction == 11) {
            return 30;
        }
        if (gameAction == 12) {
            return 31;
        }
        // Keys matched by none of the above get index 34, so every key map assigned to activeItems
        // needs at least 35 entries.
        return 34;
    }

    public void KEYRELEASED(int key) {
        this.queueRelease(this.activeItems[this.mapKey(key)]);
    }

    public void KEYPRESSED(int key) {
        this.lastKeyTick = this.counter;
        // charIndex counts consecutive presses of the same key and restarts at 1 on a different
        // key.
        if (this.lastKey == key) {
            ++this.charIndex;
        } else {
            this.charIndex = 1;
        }
        this.lastKey = key;
        this.queuePress(this.activeItems[this.mapKey(key)]);
    }

    // Records a press in the 16-slot key ring buffer.
    public void queuePress(int bits) {
        this.keyState |= bits;
        int[] queue = this.pressQueue;
        int slot = this.queueTail;
        // With 16 slots, more than 16 events queued before advanceQueue catches up wrap around and
        // are ORed into slots not yet consumed.
        this.queueTail = slot + 1;
        queue[slot] |= bits;
        this.queueTail &= 0xf;
    }

    // Records a release in the 16-slot key ring buffer.
    public void queueRelease(int bits) {
        // -1 - bits equals ~bits in two's complement, so this clears exactly the released bits.
        this.keyState &= -1 - bits;
        int[] queue = this.releaseQueue;
        int slot = this.queueTail;
        // Press and release share one tail index, so each event takes its own slot. A tap that
        // presses and releases between two advanceQueue calls is replayed over two calls, so it
        // shows as pressed for one frame instead of vanishing.
        this.queueTail = slot + 1;
        queue[slot] |= bits;
        this.queueTail &= 0xf;
    }

    public void updateKeys() {
        this.keysDown = this.keyState;
        // Bits set now but not in the previous frame. Example: keysPrev 0b0101 and keysDown 0b0110
        // give 0b0011 & 0b0110 = 0b0010.
        this.keysPressed = (this.keysDown ^ this.keysPrev) & this.keysDown;
        this.keysPrev = this.keysDown;
    }

    // Consumes one slot of the key ring buffer and derives the newly pressed keys.
    public void advanceQueue() {
        // Release is applied before press, so a slot holding both for the same bit leaves that bit
        // held.
        this.queuedKeys &= -1 - this.releaseQueue[this.queueHead];
        this.queuedKeys |= this.pressQueue[this.queueHead];
        this.releaseQueue[this.queueHead] = this.pressQueue[this.queueHead] = 0;
        // The head stops on the tail instead of passing it. Once the queue is drained, further
        // calls re-read an emptied slot and keysDown stays as it was.
        if (this.queueHead != this.queueTail) {
            this.queueHead = this.queueHead + 1 & 0xf;
        }
        this.keysDown = this.queuedKeys;
        this.keysPressed = (this.keysDown ^ this.keysPrev) & this.keysDown;
        this.keysPrev = this.keysDown;
    }

    public void resetKeys() {
        this.counter = 0;
        // counter is also the tick that KEYPRESSED stores in lastKeyTick, and this loop leaves it
        // at 16.
        while (this.counter < 16) {
            this.pressQueue[this.counter] = this.releaseQueue[this.counter] = 0;
            this.counter++;
        }
        this.charIndex = 0;
        this.lastKeyTick = 0;
        this.lastKey = 0;
        this.keysPressed = 0;
        this.keysPrev = 0;
        this.keysDown = 0;
        this.queuedKeys = 0;
        this.keyState = 0;
        this.queueTail = 0;
        // Head starts one behind tail (15 vs 0). The first advanceQueue consumes the empty slot 15
        // and then moves to slot 0, where the first queued event waits.
        this.queueHead = 15;
    }

    public void loadResources() {
        this.pieceShapes = new byte[1680];
        InputStream stream = this.openResource("D2");
        // The stream holds 1680 bytes (21 × 80) followed by eight 21-byte tables. The reads must
        // stay in this order to match the resource layout.
        this.readBytes(stream, this.pieceShapes, 0, 1680);
        this.pieceWidths = new byte[21];
        this.pieceHeights = new byte[21];
        this.columnOffsets = new byte[21];
        this.glyphCols = new byte[21];
        this.glyphA = new byte[21];
        this.glyphB = new byte[21];
        this.shapeData = new byte[21];
        this.labelData = new byte[21];
        this.readBytes(stream, this.pieceWidths, 0, 21);
        this.readBytes(stream, this.pieceHeights, 0, 21);
        this.readBytes(stream, this.columnOffsets, 0, 21);
        this.readBytes(stream, this.glyphCols, 0, 21);
        this.readBytes(stream, this.glyphA, 0, 21);
        this.readBytes(stream, this.glyphB, 0, 21);
        this.readBytes(stream, this.shapeData, 0, 21);
        this.readBytes(stream, this.labelData, 0, 21);
        this.closeStream(stream);
        this.layoutData = new int[19];
        InputStream layoutStream = this.openResource("D3");
        this.readInts(layoutStream, this.layoutData, 0, 19);
        this.closeStream(layoutStream);
        this.cursorLimit = new int[2];
        this.cursorIndex = new int[2];
        this.colStarts = new int[5];
        this.colCounts = new int[5];
        this.levelCounts = new int[4];
        this.levelStarts = new int[4];
        this.levelLimits = new int[4];
        this.cursorPos = new int[2];
        this.candidateX = new int[5];
        this.candidateY = new int[5];
        this.pageCounts = new int[5];
        this.pageStarts = new int[5];
        this.libertyX = new int[8];
        this.libertyY = new int[8];
        this.rowSlots = new int[8];
        this.rowCounts = new int[8];
        this.pieceScreenX = new short[21];
        this.pieceScreenY = new short[21];
        this.playerActive = new byte[2];
        this.stringData = new byte[100];
        this.rowStarts = new byte[21];
        this.cellA = new byte[25];
        this.cellB = new byte[25];
        this.cellMarks = new byte[25];
        this.board = new byte[196];
        this.boardBackup = new byte[196];
        this.boardScratch = new byte[196];
        this.tileData = new byte[320];
        this.tileFlags = new byte[168];
        this.spriteData = new byte[21];
        // 42 entries hold one 21-entry block per player, addressed as index + 21 * playerIndex.
        this.pieceOrder = new byte[42];
        this.labelFlags = new byte[21];
        this.labelExtra = new byte[21];
        this.textData = new byte[80];
        this.textFlags = new byte[80];
        this.textOffsets = new byte[80];
    }

    public void initGame() {
        // Difficulty 2 gives aiLevel 1, and 3 or 4 give 2. Any other value is used as is.
        if (this.difficulty == 2) {
            this.aiLevel = 1;
        } else if (this.difficulty == 3) {
            this.aiLevel = 2;
        } else if (this.difficulty == 4) {
            this.aiLevel = 2;
        } else {
            this.aiLevel = this.difficulty;
        }
        this.turnState = 0;
        this.lastAction = 0;
        this.activeItems = this.defaultKeyMap;
        this.turnCounter = 0;
        this.passCount = 0;
        this.stepCount = 0;
        this.moveIndex = 0;
        this.timer = 0;
        this.delay = 0;
        this.loopIndex = 0;
        this.turnFlag = 1;
        this.firstTurn = 1;
        this.passFlag = 0;
        this.placing = 0;
        this.cursorX = 0;
        this.cursorY = 0;
        this.maxCount = 0;
        this.scroll = 0;
        this.needsRedraw = 1;
        this.layoutMode = 0;
        this.hintFlag = 0;
        this.gameOver = 0;
        this.statusFlag = 0;
        this.loopIndex = 0;
        while (this.loopIndex < 25) {
            this.cellMarks[this.loopIndex] = 0;
            this.loopIndex++;
        }
        this.boardX = 18;
        this.boardY = 3;
        this.menuX = this.boardX + 4;
        this.menuY = 147;
        this.scrollLimit = 140;
        this.buttonFlags |= 2;
        this.rotation = 0;
        this.flipped = 0;
        if (this.startSide == 0) {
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
            // Both players start with the same order 0 to 20 in their halves of pieceOrder.
            this.pieceOrder[this.loopIndex] = (byte) this.loopIndex;
            this.pieceOrder[this.loopIndex + 21] = (byte) this.loopIndex;
            this.pieceScreenX[this.loopIndex] = 0;
            this.pieceScreenY[this.loopIndex] = 0;
            this.loopIndex++;
        }
        this.loopIndex = 0;
        while (this.loopIndex < 2) {
            // Each player starts with all 21 pieces available and the cursor on the first one.
            this.cursorLimit[this.loopIndex] = 21;
            this.cursorIndex[this.loopIndex] = 0;
            this.cursorPos[this.loopIndex] = 0;
            this.playerActive[this.loopIndex] = 1;
            this.loopIndex++;
        }
        // Starting corner markers
        this.board[60] = -1;
        this.board[135] = -2;
        this.switchPlayer();
        this.layoutPieces();
        this.done = 0;
    }

    public void handleInput() {
        if (this.placing == 1) {
            if (this.refreshPending == 1) {
                this.needsRedraw = 1;
                this.refreshPending = 0;
            }
            if (this.gameMode == 0 && (this.tutorialStep == 7 || this.tutorialStep == 11)) {
                this.nextScreen = 34;
                this.screen = 34;
            }
            if ((this.keysPressed & 0x2000) != 0) {
                // Only outside the tutorial (gameMode not 0) does this count marks and open screen
                // 33. In the tutorial the key does nothing.
                if (this.gameMode != 0) {
                    this.countMarks();
                    this.screen = 33;
                    this.nextScreen = 33;
                }
            } else if ((this.keysPressed & 0x10) != 0) {
                this.checkMove();
                this.drawDragPreview(this.cursorX - 10, this.cursorY - 10);
            } else if ((this.keysPressed & 0x4000) != 0) {
                this.needsRedraw = 1;
                this.placing = 0;
                this.drawDragPreview(this.cursorX - 10, this.cursorY - 10);
            } else if (this.keysPressed != 0) {
                this.drawDragPreview(this.cursorX - 10, this.cursorY - 10);
                // The cursor moves one 10-pixel step per press. When several direction bits are
                // pressed, only the first match in this order is applied.
                if ((this.keysPressed & 4) != 0) {
                    this.cursorY -= 10;
                } else if ((this.keysPressed & 8) != 0) {
                    this.cursorY += 10;
                } else if ((this.keysPressed & 1) != 0) {
                    this.cursorX -= 10;
                } else if ((this.keysPressed & 2) != 0) {
                    this.cursorX += 10;
                } else if ((this.keysPressed & 0x10000) != 0) {
                    // rotation cycles through 0 to 3 in both directions, wrapping at the ends.
                    if (this.rotation > 0) {
                        this.rotation--;
                    } else {
                        this.rotation = 3;
                    }
                } else if ((this.keysPressed & 0x20000) != 0) {
                    if (this.rotation < 3) {
                        this.rotation++;
                    } else {
                        this.rotation = 0;
                    }
                } else if ((this.keysPressed & 0x8000) != 0) {
                    // Both branches toggle flipped and swap rotation between 0 and 2. Rotations 1
                    // and 3 are left as they are.
                    if (this.flipped == 1) {
                        this.flipped = 0;
                        if (this.rotation == 2) {
                            this.rotation = 0;
                        } else if (this.rotation == 0) {
                            this.rotation = 2;
                        }
                    } else {
                        this.flipped = 1;
                        if (this.rotation == 0) {
                            this.rotation = 2;
                        } else if (this.rotation == 2) {
                            this.rotation = 0;
                        }
                    }
                }
                this.centerShape();
            }
        } else {
            if (this.gameMode == 0) {
                if (this.tutorialStep == 1 || this.tutorialStep == 2 || this.tutorialStep == 3 || this.tutorialStep == 9 || this.tutorialStep == 13 || this.tutorialStep == 14 || this.tutorialStep == 15 || this.tutorialStep == 16) {
                    this.nextScreen = 34;
                    this.screen = 34;
                }
                if (this.tutorialStep == 17) {
                    this.activeItems = this.altKeyMap;
                    this.nextScreen = 30;
                    this.screen = 30;
                    this.unloadString(2);
                }
            }
            if ((this.keysPressed & 4) != 0) {
                // Up and down move a whole tray row and put the cursor on that row's first piece
                // via rowStarts. visibleRow may leave its range here and is pulled back by
                // clampRows.
                if (this.cursorPos[this.playerIndex] > 0) {
                    this.cursorPos[this.playerIndex]--;
                    this.cursorIndex[this.playerIndex] = this.rowStarts[this.cursorPos[this.playerIndex]];
                    this.visibleRow--;
                    this.expandedVisibleRow--;
                }
            } else if ((this.keysPressed & 8) != 0) {
                if (this.cursorPos[this.playerIndex] < this.maxCount) {
                    this.cursorPos[this.playerIndex]++;
                    this.cursorIndex[this.playerIndex] = this.rowStarts[this.cursorPos[this.playerIndex]];
                    this.visibleRow++;
                    this.expandedVisibleRow++;
                }
            } else if ((this.keysPressed & 1) != 0) {
                if (this.cursorIndex[this.playerIndex] > 0) {
                    this.cursorIndex[this.playerIndex]--;
                    // Stepping left past the first piece of a row moves to the previous row, but
                    // never above row 0.
                    if (this.cursorIndex[this.playerIndex] <= this.rowStarts[this.cursorPos[this.playerIndex]] - 1 && this.cursorPos[this.playerIndex] - 1 >= 0) {
                        this.cursorPos[this.playerIndex]--;
                        this.visibleRow--;
                        this.expandedVisibleRow--;
                    }
                }
            } else if ((this.keysPressed & 2) != 0) {
                if (this.cursorIndex[this.playerIndex] < this.cursorLimit[this.playerIndex] - 1) {
                    this.cursorIndex[this.playerIndex]++;
                    // Reaching the next row's start moves down a row. This reads
                    // rowStarts[cursorPos + 1], so rowStarts needs an entry past the current row.
                    if (this.cursorIndex[this.playerIndex] >= this.rowStarts[this.cursorPos[this.playerIndex] + 1]) {
                        this.cursorPos[this.playerIndex]++;
                        this.visibleRow++;
                        this.expandedVisibleRow++;
                    }
                }
            } else if ((this.keysPressed & 0x1000) != 0) {
                // Toggles between the expanded tray at menuY 8 and the collapsed one at 147,
                // laying out the pieces again each time.
                if (this.layoutMode == 0) {
                    this.menuY = 8;
                    this.layoutPieces();
                    this.layoutMode = 1;
                } else {
                    this.menuY = 147;
                    this.layoutPieces();
                    this.layoutMode = 0;
                }
                this.needsRedraw = 1;
            } else if ((this.keysPressed & 0x2000) != 0) {
                if (this.gameMode != 0) {
                    this.countMarks();
                    this.screen = 33;
                    this.nextScreen = 33;
                }
            } else if ((this.keysPressed & 0x10) != 0) {
                // Picking up a piece always collapses an expanded tray and resets the orientation
                // to unrotated and unflipped.
                if (this.layoutMode == 1) {
                    this.layoutMode = 0;
                    this.menuY = 147;
                    this.layoutPieces();
                    this.needsRedraw = 1;
                }
                this.flipped = 0;
                this.rotation = 0;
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
                this.placing = 1;
                // The tutorial only allows picking up the piece it asks for
                if (this.gameMode == 0) {
                    // Below step 4 no pickup is allowed. Steps 4, 6 and 10 accept only tray index
                    // 3, 4 and 9 respectively, then move on to screen 34.
                    if (this.tutorialStep < 4) {
                        this.placing = 0;
                    }
                    if (this.tutorialStep == 4) {
                        if (this.cursorIndex[this.playerIndex] != 3) {
                            this.placing = 0;
                        } else {
                            this.nextScreen = 34;
                            this.screen = 34;
                        }
                    }
                    if (this.tutorialStep == 6) {
                        if (this.cursorIndex[this.playerIndex] != 4) {
                            this.placing = 0;
                        } else {
                            this.nextScreen = 34;
                            this.screen = 34;
                        }
                    }
                    if (this.tutorialStep == 10) {
                        if (this.cursorIndex[this.playerIndex] != 9) {
                            this.placing = 0;
                        } else {
                            this.nextScreen = 34;
                            this.screen = 34;
                        }
                    }
                }
            }
        }
    }

    public void reset() {
        this.loopIndex = 0;
        // initGame writes only the two starting markers into board, so the rest is cleared here
        // first. Calling initGame on its own keeps the previous cells.
        while (this.loopIndex < 196) {
            this.board[this.loopIndex] = 0;
            this.loopIndex++;
        }
        this.boardState = 0;
        this.initGame();
    }

    public void releaseResources() {
        this.pieceShapes = null;
        this.candidateX = null;
        this.candidateY = null;
        this.pieceOrder = null;
        this.labelFlags = null;
        this.pieceScreenX = null;
        this.pieceScreenY = null;
        this.pieceWidths = null;
        this.pieceHeights = null;
        this.columnOffsets = null;
        this.glyphCols = null;
        this.rowStarts = null;
        this.cellA = null;
        this.cellB = null;
        this.cellMarks = null;
        this.board = null;
        this.boardBackup = null;
        this.boardScratch = null;
        this.cursorLimit = null;
        this.cursorIndex = null;
        this.playerActive = null;
        this.cursorPos = null;
        this.spriteData = null;
        this.tileFlags = null;
        this.tileData = null;
        this.glyphB = null;
        this.stringData = null;
        this.colStarts = null;
        this.colCounts = null;
        this.pageCounts = null;
        this.pageStarts = null;
        this.libertyX = null;
        this.libertyY = null;
        this.rowSlots = null;
        this.rowCounts = null;
        this.labelExtra = null;
        // These arrays are nulled, so loadResources must run again before initGame or any drawing
        // uses them.
        this.unloadImage(0);
        this.unloadImage(1);
        System.gc();
    }

    public void drawBoardFrame() {
        // Side frames are stacked every 33 px while y is below 208: y = 0, 33, …, 198, seven per
        // side.
        for (int y = 0; y < 208; y += 33) {
            this.drawFrame(-75 + (this.boardX - 3), y, 65536 + this.difficulty, this.g, this.altG);
        }
        for (int y = 0; y < 208; y += 33) {
            this.drawFrame(this.boardX - 3 + 140 + 75 + 7, y, 65541 + this.difficulty, this.g, this.altG);
        }
        // 16777215 is 0xFFFFFF (white) and 0 is black. The white area is 141 × 141 at (boardX, 3).
        this.g.setColor(16777215);
        this.g.drawRect(this.boardX - 3, 0, 146, 207);
        this.g.setColor(0);
        this.g.drawRect(this.boardX - 1, 2, 142, 142);
        this.g.setColor(16777215);
        this.g.fillRect(this.boardX, 3, 141, 141);
    }

    // Draws the piece tray with its scroll arrows and the selection box.
    public void drawTray() {
        int arrowY;
        if (this.layoutMode == 1) {
            arrowY = 202;
        } else {
            arrowY = 208 - this.menuY - 2;
        }
        // Bit 1 is set while the first shown row is not row 0, and bit 2 while the cursor has not
        // reached the last row. Each bit adds its scroll arrow frame.
        if ((this.buttonFlags & 1) != 0) {
            this.drawFrame(this.menuX - 15 + this.scrollLimit, this.menuY, 11, this.g, this.altG);
        }
        if ((this.buttonFlags & 2) != 0) {
            if (this.layoutMode == 1) {
                this.drawFrame(this.menuX - 15 + this.scrollLimit, arrowY - 7, 12, this.g, this.altG);
            } else {
                this.drawFrame(this.menuX - 15 + this.scrollLimit, arrowY - 3 + this.menuY - 7, 12, this.g, this.altG);
            }
        }
        int expandedRows = 3;
        int collapsedRows = 1;
        // maxCount is the last row index, so at most maxCount + 1 rows exist. The expanded tray
        // shows up to 3 of them and the collapsed tray 1.
        if (expandedRows > this.maxCount) {
            expandedRows = this.maxCount + 1;
        }
        if (this.layoutMode == 1) {
            if (expandedRows > this.maxCount) {
                this.buttonFlags &= ~1;
                this.buttonFlags &= ~2;
            } else if (this.cursorPos[this.playerIndex] != this.maxCount && this.expandedAtLastRow != 1) {
                this.buttonFlags |= 2;
            } else {
                this.buttonFlags &= ~2;
                if (this.cursorPos[this.playerIndex] == this.maxCount) {
                    // atLastRow latches once the cursor reaches the last row and keeps bit 2
                    // clear. It is cleared only when visibleRow drops to -1.
                    this.expandedAtLastRow = 1;
                }
                if (this.expandedVisibleRow == -1 && this.expandedAtLastRow == 1) {
                    this.expandedAtLastRow = 0;
                }
            }
            if (expandedRows > this.maxCount) {
                expandedRows = this.maxCount + 1;
            }
            if (this.expandedFirstRow > 0) {
                this.buttonFlags |= 1;
            } else {
                this.buttonFlags &= ~1;
            }
        } else {
            if (collapsedRows > this.maxCount) {
                this.buttonFlags &= ~1;
                this.buttonFlags &= ~2;
            } else if (this.cursorPos[this.playerIndex] != this.maxCount && this.atLastRow != 1) {
                this.buttonFlags |= 2;
            } else {
                this.buttonFlags &= ~2;
                if (this.cursorPos[this.playerIndex] == this.maxCount) {
                    this.atLastRow = 1;
                }
                if (this.visibleRow == -1 && this.atLastRow == 1) {
                    this.atLastRow = 0;
                }
            }
            if (collapsedRows > this.maxCount) {
                collapsedRows = this.maxCount + 1;
            }
            if (this.firstRow > 0) {
                this.buttonFlags |= 1;
            } else {
                this.buttonFlags &= ~1;
            }
        }
        this.scroll = this.scrollLimit;
        this.clampRows();
        this.scroll = this.scrollLimit;
        if (this.layoutMode == 1) {
            // Only pieces from the first shown row up to the start of the row after the last shown
            // one are drawn. Their y moves up 53 px per hidden row, e.g. expandedFirstRow 1 gives
            // y - 6 - 53.
            for (int index = this.rowStarts[this.expandedFirstRow]; index < this.rowStarts[this.expandedFirstRow + expandedRows]; index++) {
                byte pieceId = this.pieceOrder[index + 21 * this.playerIndex];
                if (this.playerIndex == 0) {
                    this.drawPieceShape(this.pieceScreenX[index], this.pieceScreenY[index] - 6 - this.expandedFirstRow * 53, pieceId, 4, 0, 10);
                } else {
                    this.drawPieceShape(this.pieceScreenX[index], this.pieceScreenY[index] - 6 - this.expandedFirstRow * 53, pieceId, 5, 0, 10);
                }
            }
        } else {
            for (int index = this.rowStarts[this.firstRow]; index < this.rowStarts[this.firstRow + collapsedRows]; index++) {
                byte pieceId = this.pieceOrder[index + 21 * this.playerIndex];
                if (this.playerIndex == 0) {
                    this.drawPieceShape(this.pieceScreenX[index], this.pieceScreenY[index] - this.firstRow * 53, pieceId, 4, 0, 10);
                } else {
                    this.drawPieceShape(this.pieceScreenX[index], this.pieceScreenY[index] - this.firstRow * 53, pieceId, 5, 0, 10);
                }
            }
        }
        this.g.setColor(0);
        if (this.layoutMode == 1) {
            int rowOffset = this.expandedVisibleRow * 53;
            byte pieceId = this.pieceOrder[this.cursorIndex[this.playerIndex] + 21 * this.playerIndex];
            // Same box as in the collapsed tray, drawn one pixel higher.
            this.g.drawRect(this.pieceScreenX[this.cursorIndex[this.playerIndex]] - 3, this.menuY - 1 + rowOffset + (5 - this.pieceHeights[pieceId]) * 10, this.pieceWidths[pieceId] * 10 + 8, this.pieceHeights[pieceId] * 10 + 1);
        } else {
            int rowOffset = this.visibleRow * 53;
            byte pieceId = this.pieceOrder[this.cursorIndex[this.playerIndex] + 21 * this.playerIndex];
            // The box bottom stays 51 px below the row top whatever the piece height. For height 2
            // the top offset is (5 - 2) * 10 = 30 and the box height is 21. Each tray row is 53 px
            // tall.
            this.g.drawRect(this.pieceScreenX[this.cursorIndex[this.playerIndex]] - 3, this.menuY + rowOffset + (5 - this.pieceHeights[pieceId]) * 10, this.pieceWidths[pieceId] * 10 + 8, this.pieceHeights[pieceId] * 10 + 1);
        }
    }

    // Keeps the visible tray row inside the shown page, scrolling the page when needed.
    public void clampRows() {
        int expandedRows = 3;
        int collapsedRows = 1;
        // The limits are the last visible slot: 2 for the expanded tray and 0 for the collapsed
        // one.
        collapsedRows--;
        expandedRows--;
        // A call scrolls by only one row, matching cursor moves of one row per input.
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
        // At firstRow 0 a visibleRow of -1 is kept, and drawTray reads that value to clear
        // atLastRow.
        if (this.visibleRow < 0 && this.firstRow > 0) {
            this.visibleRow = 0;
            this.firstRow--;
        }
    }
}
