package app.board;

import com.hellomoto.fullscreen.game.GAMECANVAS;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Board and menu logic of the game canvas: turn handling, liberty and capture marks,
// placement and loading of piece shapes, and the layout of the menu.
public class BoardCanvas extends GAMECANVAS implements Runnable {
    public long lastTick;
    public StringBuffer textBuffer = null;
    public int counter = 0;
    public byte state;
    public int status;
    public int itemCount;
    public int keyState2;
    public int cursor;
    public byte stoneCount;
    public int boardX;
    public int boardY;
    public int loopIndex;
    public int row;
    public int cellSize;
    public int level;
    public int group;
    public int dragging;
    public int cursorX;
    public int cursorY;
    public int animFrame;
    public int libertyCount;
    public int minCol;
    public int maxCol;
    public int minRow;
    public int maxRow;
    public byte playerIndex;
    public byte emptyMark;
    public byte myStone;
    public byte redraw;
    public byte markRestore;
    public byte mark;
    public byte candidateCount;
    public byte recording;
    public byte koState;
    public byte koCount;
    public byte endFlagA;
    public byte endFlagB;
    public int moveNumber;
    public int moveCount;
    public int[] rowSlots;
    public int[] rowCounts;
    public int[] libertyX;
    public int[] libertyY;
    public int[] cursorPos;
    public int[] cursorIndex;
    public int[] candidateX;
    public int[] candidateY;
    public byte[] glyphA;
    public byte[] labelIds;
    public byte[] dataBlob;
    public byte[] cellA;
    public byte[] basePattern;
    /**
     * Cells are indexed y * 14 + x on a 14 x 14 grid. The values 1 and 3 are what myStone takes
     * for player 0 and player 1, and 2 and 4 are their emptyMark values. 6 is a cell that carries
     * both players' marks.
     */
    public byte[] board;
    /**
     * updateLiberties writes its marks here and not in board, and mostly reads from here too.
     */
    public byte[] boardBackup;
    public byte gameMode2 = 0;
    public int screen = 1;
    public byte animMode = 0;
    public byte inputReady = 0;
    public int animTime = 0;
    public int focusedItem = 1;
    public int scrollOffset = 0;
    public int animCounter = 0;
    public int enabledMask = 0;
    public int[] itemTargetPos;
    public int[] itemHeight;
    public int[] scoreTable;
    public Image[] images2;
    public int frameSpeed = 2;
    public int[] itemAltX;
    public int scrollOffset2;
    public int rowOffset;
    public int drawFlags = 0;

    public void resetTurn() {
        dragging = 0;
        libertyCount = 0;
        cursorIndex[playerIndex] = 0;
        cursorPos[playerIndex] = 0;
        koState = 0;
        koCount = 0;
        moveNumber = 0;
        moveCount = 0;
        redraw = 1;
        layoutPieces();
        endFlagA = 0;
        endFlagB = 0;
    }

    /**
     * Adds one to libertyCount when the cell carries the mark of the side chosen by flag: 2 or 6
     * for flag 0, 4 or 6 for flag 1. Otherwise animFrame becomes 1 for 0, 2 or 4, and -1 for 1 or
     * 3. A counted cell leaves animFrame as it was. x and y must be in 0..13, because the cell
     * itself is indexed without a bounds check.
     */
    public void checkCell(int x, int y, int target, int flag) {
        if (((this.board[y * 14 + x] == 2) || (this.board[y * 14 + x] == 6)) && (flag == 0)) {
            this.libertyCount += 1;
        } else if (((this.board[y * 14 + x] == 4) || (this.board[y * 14 + x] == 6)) && (flag == 1)) {
            this.libertyCount += 1;
        } else if ((this.board[y * 14 + x] == 0) || (this.board[y * 14 + x] == 2) || (this.board[y * 14 + x] == 4)) {
            this.animFrame = 1;
        } else if ((this.board[y * 14 + x] == 1) || (this.board[y * 14 + x] == 3)) {
            this.animFrame = -1;
        }
        // Any orthogonal neighbour equal to target overrides the result above and forces animFrame
        // to -1. Each neighbour is bounds-checked first.
        if (((x + 1 < 14) && (this.board[y * 14 + (x + 1)] == target))
                || ((x - 1 >= 0) && (this.board[y * 14 + (x - 1)] == target))
                || ((y + 1 < 14) && (this.board[(y + 1) * 14 + x] == target))
                || ((y - 1 >= 0) && (this.board[(y - 1) * 14 + x] == target))) {
            this.animFrame = -1;
        }
    }

    /**
     * Loads the current player's selected shape, finds the board cells it would cover at the
     * cursor, and moves the cursor so that no cell falls outside columns and rows 0..13.
     */
    public void centerShape() {
        int cellCount = 0;
        this.minCol = 0;
        this.maxCol = 13;
        this.minRow = 0;
        this.maxRow = 13;
        // Each player has 21 entries in labelIds, so player 1's entries start at index 21.
        loadShape(this.labelIds[this.cursorIndex[this.playerIndex] + 21 * this.playerIndex]);
        // loadShape uses row and loopIndex as its own loop variables, so both must be reset after
        // that call and not before it.
        row = 0;
        for (; this.row < 5; this.row += 1) {
            this.loopIndex = 0;
            for (; this.loopIndex < 5; this.loopIndex += 1) {
                if (this.cellA[this.row * 5 + this.loopIndex] == 1) {
                    // Cells are 10 pixels wide. Java division truncates toward zero, so a pixel
                    // offset of -5 gives column 0 rather than -1. Only cells 10 or more pixels off
                    // the board count as outside.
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
        // The limits start at the board edges, so they only move when a cell is outside. For
        // example, maxCol 15 moves cursorX left by 20 pixels.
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
        moveCursor(this.cursorX, this.cursorY);
    }

    // Board cells are indexed as (row << 4) - (row << 1) + col, that is row * 14 + col.
    public void updateLiberties(int count) {
        // For each of the first count cells in candidateX/candidateY, marks diagonal neighbours as
        // corner cells for the current player. It then withdraws the orthogonal neighbours and
        // stoneCount tracks the net number of marks. Diagonals are handled before the orthogonal
        // withdrawal, so a diagonal that is also edge-adjacent ends up withdrawn.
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
                    // A diagonal gets no mark if either cell sharing an edge with both it and the
                    // candidate holds our stone, or if the diagonal itself holds a stone of either
                    // player.
                    if ((this.boardBackup[nb - dx] == this.myStone) || (this.boardBackup[(y << 4) - (y << 1) + x + dx] == this.myStone) || (this.boardBackup[nb] == 1) || (this.boardBackup[nb] == 3)) {
                    } else if (((this.boardBackup[nb] == 4) && (this.playerIndex == 0)) || ((this.boardBackup[nb] == 2) && (this.playerIndex == 1))) {
                        // A diagonal that already carries the other player's mark becomes 6, so
                        // both marks survive.
                        this.stoneCount = ((byte) (this.stoneCount + 1));
                        this.boardBackup[nb] = 6;
                        // found restarts at 0 for every candidate and grows by at most 4. x goes
                        // in rowSlots and y in rowCounts.
                        if (this.recording == 1) {
                            this.rowSlots[found] = (x + dx);
                            this.rowCounts[found] = (y + dy);
                            found++;
                        }
                    } else if (this.boardBackup[nb] != 6) {
                        // A cell already at 6 is left unchanged and not counted again.
                        this.stoneCount = ((byte) (this.stoneCount + 1));
                        this.boardBackup[nb] = this.emptyMark;
                        if (this.recording == 1) {
                            this.rowSlots[found] = (x + dx);
                            this.rowCounts[found] = (y + dy);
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
                            this.rowSlots[found] = (x + dx);
                            this.rowCounts[found] = (y + dy);
                            found++;
                        }
                    } else if (this.boardBackup[nb] != 6) {
                        this.stoneCount = ((byte) (this.stoneCount + 1));
                        this.boardBackup[nb] = this.emptyMark;
                        if (this.recording == 1) {
                            this.rowSlots[found] = (x + dx);
                            this.rowCounts[found] = (y + dy);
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
                            this.rowSlots[found] = (x + dx);
                            this.rowCounts[found] = (y + dy);
                            found++;
                        }
                    } else if (this.boardBackup[nb] != 6) {
                        this.stoneCount = ((byte) (this.stoneCount + 1));
                        this.boardBackup[nb] = this.emptyMark;
                        if (this.recording == 1) {
                            this.rowSlots[found] = (x + dx);
                            this.rowCounts[found] = (y + dy);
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
                            this.rowSlots[found] = (x + dx);
                            this.rowCounts[found] = (y + dy);
                            found++;
                        }
                    } else if (this.boardBackup[nb] != 6) {
                        this.stoneCount = ((byte) (this.stoneCount + 1));
                        this.boardBackup[nb] = this.emptyMark;
                        if (this.recording == 1) {
                            this.rowSlots[found] = (x + dx);
                            this.rowCounts[found] = (y + dy);
                            found++;
                        }
                    }
                }

            }

            // A diagonal corner is also withdrawn when it shares an edge with one of our stones
            // two rows or two columns away from the candidate. The blocks below cover all four
            // directions.
            if (y - 2 >= 0) {
                int nb = (y - 2 << 4) - (y - 2 << 1) + x;
                if ((x - 1 >= 0) && (this.boardBackup[nb - 1] == this.myStone)) {
                    int dx = -1;
                    int dy = -1;
                    nb = (y + dy << 4) - (y + dy << 1) + x + dx;
                    byte cell = this.boardBackup[nb];
                    if (cell == this.emptyMark) {
                        this.stoneCount = ((byte) (this.stoneCount - 1));
                        this.boardBackup[nb] = 0;
                    } else if (cell == 6) {
                        this.boardBackup[nb] = this.markRestore;
                    }
                }
                if ((x + 1 < 14) && (this.board[nb + 1] == this.myStone)) {
                    int dx = 1;
                    int dy = -1;
                    int nb2 = (y + dy << 4) - (y + dy << 1) + x + dx;
                    byte cell = this.boardBackup[nb2];
                    if (cell == this.emptyMark) {
                        this.stoneCount = ((byte) (this.stoneCount - 1));
                        this.boardBackup[nb2] = 0;
                    } else if (cell == 6) {
                        this.boardBackup[nb2] = this.markRestore;
                    }
                }
            }
            if (y + 2 < 14) {
                int nb = (y + 2 << 4) - (y + 2 << 1) + x;
                if ((x - 1 >= 0) && (this.boardBackup[nb - 1] == this.myStone)) {
                    int dx = -1;
                    int dy = 1;
                    nb = (y + dy << 4) - (y + dy << 1) + x + dx;
                    byte cell = this.boardBackup[nb];
                    if (cell == this.emptyMark) {
                        this.stoneCount = ((byte) (this.stoneCount - 1));
                        this.boardBackup[nb] = 0;
                    } else if (cell == 6) {
                        this.boardBackup[nb] = this.markRestore;
                    }
                }
                if ((x + 1 < 14) && (this.board[nb + 1] == this.myStone)) {
                    int dx = 1;
                    int dy = 1;
                    int nb2 = (y + dy << 4) - (y + dy << 1) + x + dx;
                    byte cell = this.boardBackup[nb2];
                    if (cell == this.emptyMark) {
                        this.stoneCount = ((byte) (this.stoneCount - 1));
                        this.boardBackup[nb2] = 0;
                    } else if (cell == 6) {
                        this.boardBackup[nb2] = this.markRestore;
                    }
                }

            }

            if (x - 2 >= 0) {
                int nb = (y << 4) - (y << 1) + x - 2;
                if ((y - 1 >= 0) && (this.boardBackup[nb - 14] == this.myStone)) {
                    int dx = -1;
                    int dy = -1;
                    nb = (y + dy << 4) - (y + dy << 1) + x + dx;
                    byte cell = this.boardBackup[nb];
                    if (cell == this.emptyMark) {
                        this.stoneCount = ((byte) (this.stoneCount - 1));
                        this.boardBackup[nb] = 0;
                    } else if (cell == 6) {
                        this.boardBackup[nb] = this.markRestore;
                    }
                }
                if ((y + 1 < 14) && (this.board[nb + 14] == this.myStone)) {
                    int dx = -1;
                    int dy = 1;
                    int nb2 = (y + dy << 4) - (y + dy << 1) + x + dx;
                    byte cell = this.boardBackup[nb2];
                    if (cell == this.emptyMark) {
                        this.stoneCount = ((byte) (this.stoneCount - 1));
                        this.boardBackup[nb2] = 0;
                    } else if (cell == 6) {
                        this.boardBackup[nb2] = this.markRestore;
                    }
                }
            }
            if (x + 2 < 14) {
                int nb = (y << 4) - (y << 1) + x + 2;
                if ((y - 1 >= 0) && (this.boardBackup[nb - 14] == this.myStone)) {
                    int dx = 1;
                    int dy = -1;
                    nb = (y + dy << 4) - (y + dy << 1) + x + dx;
                    byte cell = this.boardBackup[nb];
                    if (cell == this.emptyMark) {
                        this.stoneCount = ((byte) (this.stoneCount - 1));
                        this.boardBackup[nb] = 0;
                    } else if (cell == 6) {
                        this.boardBackup[nb] = this.markRestore;
                    }
                }
                if ((y + 1 < 14) && (this.boardBackup[nb + 14] == this.myStone)) {
                    int dx = 1;
                    int dy = 1;
                    int nb2 = (y + dy << 4) - (y + dy << 1) + x + dx;
                    byte cell = this.boardBackup[nb2];
                    if (cell == this.emptyMark) {
                        this.stoneCount = ((byte) (this.stoneCount - 1));
                        this.boardBackup[nb2] = 0;
                    } else if (cell == 6) {
                        this.boardBackup[nb2] = this.markRestore;
                    }
                }
            }
            // The four orthogonal neighbours of a candidate can never be corner cells. Our own
            // mark is cleared to 0, and a shared 6 falls back to the other player's mark
            // (markRestore).
            if (x - 1 >= 0) {
                int dx = -1;
                int dy = 0;
                int nb = (y + dy << 4) - (y + dy << 1) + x + dx;
                byte cell = this.boardBackup[nb];
                if (cell == this.emptyMark) {
                    this.stoneCount = ((byte) (this.stoneCount - 1));
                    this.boardBackup[nb] = 0;
                } else if (cell == 6) {
                    this.boardBackup[nb] = this.markRestore;
                }
            }
            if (x + 1 < 14) {
                int dx = 1;
                int dy = 0;
                int nb = (y + dy << 4) - (y + dy << 1) + x + dx;
                byte cell = this.boardBackup[nb];
                if (cell == this.emptyMark) {
                    this.stoneCount = ((byte) (this.stoneCount - 1));
                    this.boardBackup[nb] = 0;
                } else if (cell == 6) {
                    this.boardBackup[nb] = this.markRestore;
                }
            }
            if (y + 1 < 14) {
                int dx = 0;
                int dy = 1;
                int nb = (y + dy << 4) - (y + dy << 1) + x + dx;
                byte cell = this.boardBackup[nb];
                if (cell == this.emptyMark) {
                    this.stoneCount = ((byte) (this.stoneCount - 1));
                    this.boardBackup[nb] = 0;
                } else if (cell == 6) {
                    this.boardBackup[nb] = this.markRestore;
                }
            }
            if (y - 1 >= 0) {
                int dx = 0;
                int dy = -1;
                int nb = (y + dy << 4) - (y + dy << 1) + x + dx;
                byte cell = this.boardBackup[nb];
                if (cell == this.emptyMark) {
                    this.stoneCount = ((byte) (this.stoneCount - 1));
                    this.boardBackup[nb] = 0;
                } else if (cell == 6) {
                    this.boardBackup[nb] = this.markRestore;
                }
            }
            // Only recorded diagonals that still carry our mark or 6 after the withdrawals are
            // appended to libertyX/libertyY. candidateCount is reset only at the start of the
            // method, so the list spans all candidates.
            if (this.recording == 1) {
                int slot = 0;
                while (slot < found) {
                    int cell =
                            (this.rowCounts[slot] << 4) - (this.rowCounts[slot] << 1) + this.rowSlots[slot];
                    if ((this.boardBackup[cell] == this.emptyMark) || (this.boardBackup[cell] == 6)) {
                        int dy = 0;
                        this.libertyX[this.candidateCount] = this.rowSlots[slot];
                        this.libertyY[this.candidateCount] = this.rowCounts[slot];
                        this.candidateCount = ((byte) (this.candidateCount + 1));
                    }
                    slot += 1;
                }
            }
        }
    }

    /**
     * Rebuilds the 5 x 5 grid cellA from basePattern and then sets the shape's cells to 1. Each
     * table holds 21 shapes of 10 bytes, stored as up to five (col, row) pairs, and group * 4 +
     * level selects the table. For example, group 1, level 2, shape 3 starts at 210 * 6 + 30 =
     * 1290.
     */
    public void loadShape(int shape) {
        System.arraycopy(this.basePattern, 0, this.cellA, 0, 25);
        int offset = 210 * ((this.group << 2) + this.level) + shape * 10;
        this.cellSize = 0;
        // glyphA gives the cell count per shape. The loop uses the cellSize, loopIndex and row
        // fields as counters, so their old values are lost.
        for (; this.cellSize < this.glyphA[shape]; this.cellSize += 1) {
            this.loopIndex = this.dataBlob[(offset + (this.cellSize << 1))];
            this.row = this.dataBlob[(offset + (this.cellSize << 1) + 1)];
            this.cellA[(this.row * 5 + this.loopIndex)] = 1;
        }
    }

    /**
     * Flips playerIndex and swaps the mark values to match it. Player 0 uses stone 1 and mark 2,
     * with 4 as the other side's mark. Player 1 uses stone 3 and mark 4, with 2 as the other
     * side's mark.
     */
    public void switchPlayer() {
        this.dragging = 0;
        if (this.playerIndex == 1) {
            this.playerIndex = 0;
            this.myStone = 1;
            this.emptyMark = 2;
            this.markRestore = 4;
            this.mark = 3;
        } else {
            this.playerIndex = 1;
            this.myStone = 3;
            this.emptyMark = 4;
            this.markRestore = 2;
            this.mark = 1;
        }
        this.libertyCount = 0;
        layoutPieces();
        this.cursorIndex[this.playerIndex] = 0;
        this.cursorPos[this.playerIndex] = 0;
        this.koState = 0;
        this.koCount = 0;
        this.moveNumber = 0;
        this.moveCount = 0;
        this.endFlagA = 0;
        this.endFlagB = 0;
    }

    /**
     * While inputReady is 0, draws one item per call and returns 128 until all count items are
     * drawn. After that it returns -1 for cancel, a plain index for a chosen item, or the focused
     * index ORed with 0x80 while browsing. The value 128 is also item 0 with the flag set.
     */
    public int updateMenu(Graphics graphics, int[] states, int offset, int count, int style) {
        if (this.inputReady == 0) {
            if (this.animTime == 0) {
                // On the first call of a layout, the 12 cached images are dropped and a collection
                // is requested before new items are drawn.
                for (int k = 0; k < 12; k++) {
                    this.images2[k] = null;
                }
                this.animCounter = 0;
                this.enabledMask = 0;
                System.gc();
                if ((this.drawFlags & 0x1) != 0) {
                    this.scrollOffset = 70;
                } else {
                    this.scrollOffset = 6;
                }
            }
            int itemX = this.scrollOffset;
            if (this.animCounter != 0) {
                // Every item after the first starts 4 pixels below the bottom of the previous one.
                // Odd slots hold y, even slots hold x.
                itemX = this.itemTargetPos[(1 + (this.animCounter - 1 << 1))] +
                        this.itemHeight[(1 + (this.animCounter - 1 << 1))] + 4;
            }
            if (states[(this.animCounter + offset)] >= 0) {
                // Only items with a non-negative state can take focus. The bit mask holds at most
                // 32 items.
                this.enabledMask |= 1 << this.animCounter;
            }
            drawMenuItem(graphics, states[(this.animCounter + offset)], this.animCounter, itemX, style, 166, 176);
            this.animCounter += 1;
            if (this.animCounter != count) {
                return 128;
            }
            this.inputReady = 1;
            // Item 0 cannot take focus here, so a stored focus of 0 is moved to 1.
            if ((this.drawFlags & 0x10) != 0) {
                this.enabledMask &= -2;
                if (this.scoreTable[this.screen] == 0) {
                    this.scoreTable[this.screen] = 1;
                }
            }
            if (style == 4) {
                this.enabledMask &= -2;
                if (this.scoreTable[this.screen] == 0) {
                    this.scoreTable[this.screen] = 1;
                }
            }
            // Centers the stack vertically within a bottom limit of 187. For example, if the last
            // item ends at 147, the items shift down by (187 - 147) / 2 = 20.
            if ((this.drawFlags & 0x20) != 0) {
                int maxY = 187;
                if (this.itemTargetPos[(1 + (this.animCounter - 1 << 1))] +
                        this.itemHeight[(1 + (this.animCounter - 1 << 1))] < maxY) {
                    int start = 0;
                    if ((this.drawFlags & 0x10) != 0) {
                        start += 1;
                    }
                    if (style == 4) {
                        start += 1;
                    }
                    maxY -=
                            this.itemTargetPos[(1 + (this.animCounter - 1 << 1))] +
                            this.itemHeight[(1 + (this.animCounter - 1 << 1))];
                    for (; start < this.animCounter; start++) {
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
                // gameMode2 2 the pairs are 1-5 and 6-10, otherwise 1-2 and 3-4. Screen 20 pairs
                // 1-3 with 4-6.
                if (this.screen == 19) {
                    if (this.gameMode2 == 2) {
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
            // Focus returns to the item last stored for this screen.
            this.focusedItem = this.scoreTable[this.screen];
            this.scrollOffset2 = 0;
            this.rowOffset = 0;
        }
        // Eases scrollOffset2 halfway toward rowOffset on each frame. Going from 0 to -30 it
        // passes -15, -22, -26, -28 and -29, then stays at -29 because 1 >> 1 is 0.
        if (this.animMode == 1) {
            if ((this.drawFlags & 0x40) == 0) {
                this.rowOffset = 0;
                // rowOffset is chosen so the focused item's bottom sits at 187, or it stays 0 when
                // the item already fits.
                if (this.itemTargetPos[(1 + (this.focusedItem << 1))] +
                        this.itemHeight[(1 + (this.focusedItem << 1))] > 187) {
                    this.rowOffset =
                            (187 - (this.itemTargetPos[(1 + (this.focusedItem << 1))] + this.itemHeight[(1 + (this.focusedItem << 1))]));
                }
            }
            int delta = this.scrollOffset2 - this.rowOffset;
            if (delta != 0) {
                this.scrollOffset2 -= (delta >> 1);
            }
        }
        for (int index = 0; index < this.animCounter; index++) {
            drawItem(index);
        }
        if ((this.drawFlags & 0x40) == 0) {
            int step = 0;
            if ((this.keyState2 & 0x80) != 0) {
                return -1;
            }
            if ((this.keyState2 & 0x8) != 0) {
                step++;
            } else if ((this.keyState2 & 0x4) != 0) {
                step--;
            } else if ((this.keyState2 & 0x10) != 0) {
                return this.focusedItem;
            }
            // Moves one step with wraparound and skips items without an enabled bit, trying at
            // most count times. With no direction key, focus stays where it is.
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
        // Scrolling mode moves by 8 pixels for keys in keyState2 and by 2 for the same bits in
        // itemCount. Any other key cancels.
        if ((this.keyState2 & 0x4) != 0) {
            this.rowOffset += 8;
        } else if ((this.keyState2 & 0x8) != 0) {
            this.rowOffset -= 8;
        } else if ((this.itemCount & 0x4) != 0) {
            this.rowOffset += 2;
        } else if ((this.itemCount & 0x8) != 0) {
            this.rowOffset -= 2;
        } else if (this.keyState2 != 0) {
            return -1;
        }
        // Only item 1 is scrolled, and only when it is taller than the space below scrollOffset.
        // Its bottom may not rise above 187 and its top may not move below its own position;
        // otherwise the offset is 0.
        if (this.itemHeight[1] > 192 - this.scrollOffset) {
            if (this.rowOffset + this.itemTargetPos[1] + this.itemHeight[1] + 5 < 192) {
                this.rowOffset = (187 - this.itemTargetPos[1] - this.itemHeight[1]);
            }
            if (this.rowOffset > 0) {
                this.rowOffset = 0;
            }
        } else {
            this.rowOffset = 0;
        }
        return 128;
    }

}
