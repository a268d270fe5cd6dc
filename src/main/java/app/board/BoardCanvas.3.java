package app.board;

import com.hellomoto.fullscreen.game.GAMECANVAS;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

// Game canvas: draws the 14x14 board and the piece tray, and applies a placed piece.
public class BoardCanvas extends GAMECANVAS implements Runnable {
    public long startTime;
    public StringBuffer text = null;
    public int blinkPhase = 0;
    public Graphics graphics;
    public Graphics bufferGraphics;
    public int soundVolume = 1;
    public byte currentTrack;
    public Player[] players;
    public int selectionIndex;
    public int lineCount;
    public int charIndex;
    public int pendingCount;
    public int boardX;
    public int boardY;
    public int menuX;
    public int menuY;
    public int loopIndex;
    public int row;
    public int scoreValue;
    public int pieceIndex;
    public int level;
    public int group;
    public int dragging;
    public int cursorX;
    public int cursorY;
    public int layoutRow;
    public int rowCells;
    public int moveState;
    public int libertyCount;
    public byte playerIndex;
    public byte emptyMark;
    public byte myStone;
    public byte redraw;
    public byte otherStone;
    public byte myCount;
    public byte otherCount;
    public byte layoutMode;
    public byte localPlayer;
    public byte animating;
    public byte chainFlag;
    public byte hasLink;
    public byte animTick;
    public short animX;
    public short animY;
    public int moveNumber;
    public int moveCount;
    public int panelWidth;
    public int[] pieceRow;
    public int[] pieceCount;
    public int[] selectedPiece;
    public int[] candidateX;
    public int[] candidateY;
    public short[] pieceScreenX;
    public short[] pieceScreenY;
    public byte[] pieceIds;
    public byte[] pieceBuffer;
    public byte[] pieceWidths;
    public byte[] columnOffsets;
    public byte[] rowOffsets;
    public byte[] rowStarts;
    public byte[] firstMove;
    public byte[] shapeData;
    public byte[] shapeCells;
    public byte[] emptyPattern;
    /**
     * Row-major 14x14 grid, 196 cells, indexed row * 14 + col. Player 0's stones are 1 and player
     * 1's are 3. The values 11 and 13 are the same stones while they blink after being placed.
     */
    public byte[] board;
    public byte[] boardBackup;
    public MoveSolver solver;
    public byte roundIndex = 0;
    public byte resultFlag = 0;
    public byte actionCode;
    public byte colorScheme = 0;
    public byte gameType = 0;
    public byte[] roundScores;
    public int screen = 1;
    public int nextScreen = 1;

    /**
     * Draws every cell at a 10-pixel pitch from boardX and boardY. Stones are drawn one pixel up
     * and left of the cell origin. This method also writes to board, see below.
     */
    public void drawBoard() {
        for (int cellRow = 0; cellRow < 14; ++cellRow) {
            for (int cellCol = 0; cellCol < 14; ++cellCol) {
                int offX = cellCol * 10;
                int offY = cellRow * 10;
                int idx = cellRow * 14 + cellCol;
                // With no animation running, the blinking values 11 and 13 are folded back to
                // plain stones 1 and 3. Drawing the board is therefore what ends the blink state.
                if (animating == 0) {
                    if (board[idx] == 11) {
                        board[idx] = 1;
                    }
                    if (board[idx] == 13) {
                        board[idx] = 3;
                    }
                }
                if (board[idx] == -1) {
                    a(boardX + offX, boardY + offY, 7, graphics, bufferGraphics);
                } else if (board[idx] == -2) {
                    a(boardX + offX, boardY + offY, 8, graphics, bufferGraphics);
                } else if (board[idx] == 0 || board[idx] == 2 || board[idx] == 4 || board[idx] == 6 || board[idx] == 11 || board[idx] == 13) {
                    a(boardX + offX, boardY + offY, 6, graphics, bufferGraphics);
                } else if (board[idx] == 1) {
                    a(boardX + offX - 1, boardY + offY - 1, 0, graphics, bufferGraphics);
                } else if (board[idx] == 3) {
                    a(boardX + offX - 1, boardY + offY - 1, 1, graphics, bufferGraphics);
                }
                // target cells shown during the tutorial steps
                if (gameType == 0) {
                    if (actionCode == 5 && moveState == 0) {
                        if (cellCol == 9 && cellRow == 9) {
                            a(boardX + offX, boardY + offY, 10, graphics, bufferGraphics);
                        }
                        if ((cellCol == 8 && cellRow == 9) || (cellCol == 8 && cellRow == 8)) {
                            a(boardX + offX, boardY + offY, 9, graphics, bufferGraphics);
                        }
                    }
                    if (actionCode == 8 && moveState == 0 && ((cellCol == 6 && cellRow == 7) || (cellCol == 7 && cellRow == 7) || (cellCol == 7 && cellRow == 6) || (cellCol == 7 && cellRow == 5))) {
                        a(boardX + offX, boardY + offY, 9, graphics, bufferGraphics);
                    }
                    if (actionCode == 12 && moveState == 0 && ((cellCol == 5 && cellRow == 8) || (cellCol == 4 && cellRow == 8) || (cellCol == 4 && cellRow == 9) || (cellCol == 3 && cellRow == 9) || (cellCol == 2 && cellRow == 9))) {
                        a(boardX + offX, boardY + offY, 9, graphics, bufferGraphics);
                    }
                }
            }
        }
    }

    /**
     * Builds a 5x5 mask of the shape in shapeCells from up to five (dx, dy) pairs, 10 bytes per
     * shape, then draws it at a pitch of cell pixels. A dx of -1 marks an unused pair. checkMove
     * reads the mask this leaves behind, so a piece must be drawn before its move is checked.
     */
    public void drawPieceShape(int x, int y, int shape, int image, int mode, int cell) {
        // The mask is reset first so cells of the previously drawn shape do not survive into this
        // one.
        System.arraycopy(emptyPattern, 0, shapeCells, 0, 25);
        for (int r = 0; r < 5; ++r) {
            byte dx;
            byte dy;
            if (mode == 0) {
                dx = shapeData[shape * 10 + (r << 1)];
                dy = shapeData[shape * 10 + (r << 1) + 1];
            } else {
                // Mode 1 reads from a block of 210 bytes (21 shapes of 10 bytes) chosen by (group
                // << 2) + level. For example, group 1 and level 2 give block 6, which starts at
                // offset 1260.
                dx = shapeData[210 * ((group << 2) + level) + shape * 10 + (r << 1)];
                dy = shapeData[210 * ((group << 2) + level) + shape * 10 + (r << 1) + 1];
            }
            if (dx != -1) {
                if (mode == 0) {
                    // Mode 0 shifts the raw offsets by the per-shape row and column offsets before
                    // they land in the 5x5 mask.
                    shapeCells[(dy + rowOffsets[shape]) * 5 + (dx + columnOffsets[shape])] = 1;
                } else {
                    shapeCells[dy * 5 + dx] = 1;
                }
            }
        }
        // In the tutorial, the shape the player is meant to pick at steps 4, 6 and 10 gets a red
        // backing drawn 2 pixels larger than each cell.
        if (gameType == 0 && (actionCode == 4 && shape == 3 || actionCode == 6 && shape == 5 || actionCode == 10 && shape == 11)) {
            graphics.setColor(16711680);
            for (int r = 0; r < 5; ++r) {
                for (int c = 0; c < 5; ++c) {
                    if (shapeCells[r * 5 + c] == 1) {
                        graphics.fillRect(x + c * cell, y + r * cell, cell + 2, cell + 2);
                    }
                }
            }
        }
        // The piece being dragged gets the same red backing.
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
                    a(x + c * cell, y + r * cell, image, graphics, bufferGraphics);
                }
            }
        }
    }

    /**
     * Repaints a 70x70-pixel (7x7-cell) window of the board at (x, y) over the 140-pixel board.
     * Each branch trims the white fill to the part that lies on the board. For example, x = boardX
     * - 20 gives a fill 50 pixels wide.
     */
    public void drawDragPreview(int x, int y) {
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
        // The frame is 142 pixels wide, one pixel outside the 140-pixel board on each side.
        graphics.drawRect(boardX - 1, 2, 142, 142);
        int tmpA = 0;
        int tmpB = 0;
        int tmpC = 0;
        int tmpD = 0;
        for (int gridRow = 0; gridRow < 7; ++gridRow) {
            for (int gridCol = 0; gridCol < 7; ++gridCol) {
                int col = (x - boardX + gridCol * 10) / 10;
                int rowIdx;
                if (y < boardY) {
                    rowIdx = (boardY + gridRow * 10) / 10;
                } else {
                    rowIdx = (y - boardY + gridRow * 10) / 10;
                }
                // Window cells that fall off the 14x14 grid are skipped, so the window may
                // overhang the board edge.
                if (rowIdx >= 0 && rowIdx < 14 && col >= 0 && col < 14) {
                    if (board[rowIdx * 14 + col] == 0 || board[rowIdx * 14 + col] == 2 || board[rowIdx * 14 + col] == 4 || board[rowIdx * 14 + col] == 6) {
                        a(boardX + col * 10, boardY + rowIdx * 10, 6, graphics, bufferGraphics);
                    } else if (board[rowIdx * 14 + col] == 1) {
                        a(boardX + col * 10 - 1, boardY + rowIdx * 10 - 1, 0, graphics, bufferGraphics);
                    } else if (board[rowIdx * 14 + col] == 3) {
                        a(boardX + col * 10 - 1, boardY + rowIdx * 10 - 1, 1, graphics, bufferGraphics);
                    } else if (board[rowIdx * 14 + col] == -1) {
                        a(boardX + col * 10, boardY + rowIdx * 10, 7, graphics, bufferGraphics);
                    } else if (board[rowIdx * 14 + col] == -2) {
                        a(boardX + col * 10, boardY + rowIdx * 10, 8, graphics, bufferGraphics);
                    }
                    if (gameType == 0) {
                        if (actionCode == 5 && moveState == 0) {
                            if (col == 9 && rowIdx == 9) {
                                a(boardX + col * 10, boardY + rowIdx * 10, 10, graphics, bufferGraphics);
                            }
                            if ((col == 8 && rowIdx == 9) || (col == 8 && rowIdx == 8)) {
                                a(boardX + col * 10, boardY + rowIdx * 10, 9, graphics, bufferGraphics);
                            }
                        }
                        if (actionCode == 8 && moveState == 0 && ((col == 6 && rowIdx == 7) || (col == 7 && rowIdx == 7) || (col == 7 && rowIdx == 6) || (col == 7 && rowIdx == 5))) {
                            a(boardX + col * 10, boardY + rowIdx * 10, 9, graphics, bufferGraphics);
                        }
                        if (actionCode == 12 && moveState == 0 && ((col == 5 && rowIdx == 8) || (col == 4 && rowIdx == 8) || (col == 4 && rowIdx == 9) || (col == 3 && rowIdx == 9) || (col == 2 && rowIdx == 9))) {
                            a(boardX + col * 10, boardY + rowIdx * 10, 9, graphics, bufferGraphics);
                        }
                    }
                    // blink the freshly placed cells
                    if (animating == 1) {
                        // Odd phases draw the empty image over new cells and even phases draw the
                        // stone, which makes the cells flash.
                        if ((blinkPhase & 1) != 0) {
                            if (board[rowIdx * 14 + col] == 11 || board[rowIdx * 14 + col] == 13) {
                                a(boardX + col * 10, boardY + rowIdx * 10, 6, graphics, bufferGraphics);
                            }
                        } else if (board[rowIdx * 14 + col] == 11) {
                            a(boardX + col * 10 - 1, boardY + rowIdx * 10 - 1, 0, graphics, bufferGraphics);
                        } else if (board[rowIdx * 14 + col] == 13) {
                            a(boardX + col * 10 - 1, boardY + rowIdx * 10 - 1, 1, graphics, bufferGraphics);
                        }
                    }
                }
            }
        }
    }

    /**
     * A redraw value of 1 repaints once and then clears. A value of 2 repaints and drops to 1, so
     * the full repaint runs on two successive frames.
     */
    public void updateFrame() {
        if (redraw == 1) {
            if (layoutMode == 1) {
                menuY = boardY;
            } else {
                // Layout mode 0 places the tray 147 pixels down on the 176x208 screen. Mode 1
                // aligns it with the top of the board.
                menuY = 147;
            }
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 208);
            drawBackground();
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
            drawBackground();
            drawBoard();
            redraw = 1;
        }
        if (animating == 1) {
            drawDragPreview(animX, animY);
            // When animTick reaches 20 the blink stops and a full repaint is requested. That
            // repaint's drawBoard then turns 11 and 13 back into 1 and 3.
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
        if (gameType != 3) {
            if (playerIndex != localPlayer) {
                drawCursor();
            }
        } else if (screen != 19 || nextScreen != 19) {
            drawCursor();
        }
        if ((screen != 19 || nextScreen != 19) && dragging == 1) {
            if (playerIndex == 0) {
                // Each player owns 21 slots in pieceIds. Player 1's slots start at index 21.
                drawPieceShape(cursorX - 1, cursorY - 1, pieceIds[selectedPiece[playerIndex] + 21 * playerIndex], 4, 1, 10);
            } else {
                drawPieceShape(cursorX - 1, cursorY - 1, pieceIds[selectedPiece[playerIndex] + 21 * playerIndex], 5, 1, 10);
            }
        }
    }

    /**
     * Lays out the current player's tray left to right, with one blank cell after each piece, and
     * wraps onto rows 53 pixels apart. Afterwards rowStarts[r] holds the index of the first piece
     * in row r. For example, rows holding 4 and then 3 pieces give rowStarts 0, 4, 7.
     */
    public void layoutPieces() {
        int xOff = 0;
        int spare = 0;
        int width = 0;
        layoutRow = 0;
        pieceIndex = 0;
        while (pieceIndex < 21) {
            rowStarts[pieceIndex] = 0;
            ++pieceIndex;
        }
        // For example, a panel 130 pixels wide holds 13 cells.
        rowCells = panelWidth / 10;
        rowStarts[0] = 0;
        pieceIndex = 0;
        while (pieceIndex < pieceCount[playerIndex]) {
            if (pieceIndex < pieceCount[playerIndex]) {
                width = pieceWidths[pieceIds[pieceIndex + 21 * playerIndex]] + 1;
            }
            // wrap to the next tray row when the piece does not fit
            if (xOff + width >= rowCells) {
                ++layoutRow;
                xOff = 0;
                rowStarts[layoutRow + 1] += pieceIndex;
            }
            ++rowStarts[layoutRow + 1];
            pieceScreenX[pieceIndex] = (short) (menuX + xOff * 10);
            pieceScreenY[pieceIndex] = (short) (menuY + layoutRow * 53);
            xOff += pieceWidths[pieceIds[pieceIndex + 21 * playerIndex]] + 1;
            ++pieceIndex;
        }
    }

    /**
     * Maps the drawn mask onto board cells under the cursor. Up to five cells are collected in
     * candidateX and candidateY, and count holds how many. A checkCell result of -1 stops the scan
     * at once.
     */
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
                        // The start cell lies on the diagonal: (9,9) for player 0 and (4,4) for
                        // player 1. Any one covered cell is enough to accept the move.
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
            // Outside the first move, a move is accepted only when libertyCount is at least 1 and
            // equals the number of cells. If libertyCount stays 0, any earlier acceptance is
            // cancelled.
            if (libertyCount == 0 && moveState == 1) {
                moveState = 0;
            }
            if (libertyCount >= 1 && libertyCount == count) {
                moveState = 1;
            }
        }
        // In the tutorial, the move is accepted only if every placed cell is one of the
        // highlighted target cells for the current step. Otherwise it is rejected, whatever the
        // earlier checks said.
        if (gameType == 0) {
            byte matched = 0;
            if (actionCode == 5) {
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
            if (actionCode == 8) {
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
            if (actionCode == 12) {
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
            // The single-cell bonus is noted only when this one-cell piece empties the tray.
            if (count == 1 && pieceCount[playerIndex] == 0) {
                if (playerIndex == 0) {
                    singleBonus = 1;
                } else {
                    singleBonus = 2;
                }
            }
            // The used slot is marked -1 so the compaction below drops it.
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
                    pieceBuffer[kept] = pieceIds[loopIndex + 21 * playerIndex];
                    ++kept;
                }
                ++loopIndex;
            }
            // pieceCount is updated before the copy back, so only the kept pieces are restored.
            pieceCount[playerIndex] = kept;
            // If the used piece was the last one in the tray, the selection steps back one. When
            // it then falls before the first piece of its tray row, it also moves up a row, with
            // moveNumber and moveCount held at zero or above.
            if (selectedPiece[playerIndex] == pieceCount[playerIndex]) {
                if (selectedPiece[playerIndex] > 0) {
                    --selectedPiece[playerIndex];
                }
                if (selectedPiece[playerIndex] <= rowStarts[pieceRow[playerIndex]] - 1 && pieceRow[playerIndex] - 1 >= 0) {
                    --pieceRow[playerIndex];
                    if (moveNumber > 0) {
                        --moveNumber;
                    }
                    if (moveCount > 0) {
                        --moveCount;
                    }
                }
            }
            loopIndex = 0;
            while (loopIndex < pieceCount[playerIndex]) {
                pieceIds[loopIndex + 21 * playerIndex] = pieceBuffer[loopIndex];
                ++loopIndex;
            }
            // The work happens on boardBackup, which then replaces board. Whatever updateLiberties
            // leaves there overrides the 1 or 3 written above.
            System.arraycopy(board, 0, boardBackup, 0, 196);
            loopIndex = 0;
            while (loopIndex < count) {
                boardBackup[candidateY[loopIndex] * 14 + candidateX[loopIndex]] = myStone;
                ++loopIndex;
            }
            updateLiberties(count);
            System.arraycopy(boardBackup, 0, board, 0, 196);
            playSound(1, 0, soundVolume, 1);
            if (gameType == 0) {
                resetTurn();
            } else if (gameType != 3) {
                // A set chainFlag passes the turn. Otherwise, a player with no legal placement
                // left (countConflicts() == 0) ends the round.
                if (chainFlag == 1) {
                    switchPlayer();
                } else if (countConflicts() == 0) {
                    countMarks();
                    if (gameType == 2) {
                        if (myCount > otherCount) {
                            resultFlag = 1;
                        } else {
                            resultFlag = 0;
                        }
                        // A count of exactly 89 earns 15 more, and 5 more again when player 0
                        // finished on a single cell. That gives 104 or 109, both within byte
                        // range.
                        if (otherCount == 89) {
                            otherCount += 15;
                            if (singleBonus == 1) {
                                otherCount += 5;
                            }
                        }
                        if (myCount == 89) {
                            myCount += 15;
                            if (singleBonus == 3) {
                                myCount += 5;
                            }
                        }
                        // Each round takes two bytes: other's count, then this player's. For
                        // example, round 2 writes slots 4 and 5.
                        roundScores[roundIndex << 1] = otherCount;
                        roundScores[(roundIndex << 1) + 1] = myCount;
                        screen = 18;
                        nextScreen = 18;
                    } else {
                        if (otherCount == 89) {
                            otherCount += 15;
                            if (singleBonus == 1) {
                                otherCount += 5;
                            }
                        }
                        if (myCount == 89) {
                            myCount += 15;
                            if (singleBonus == 3) {
                                myCount += 5;
                            }
                        }
                        roundScores[0] = otherCount;
                        roundScores[1] = myCount;
                        screen = 19;
                        nextScreen = 19;
                    }
                } else if (hasLink == 0) {
                    actionCode = 17;
                    nextScreen = 34;
                    screen = 34;
                    hasLink = 1;
                }
            } else if (chainFlag == 1) {
                switchPlayer();
                // In this mode the turn is passed to the opponent first. If they have placed their
                // first piece and cannot move, the turn comes back and the chain ends. The round
                // is over only if this player is stuck as well.
                if (firstMove[playerIndex] == 0 && countConflicts() == 0) {
                    switchPlayer();
                    chainFlag = 0;
                    if (countConflicts() == 0) {
                        countMarks();
                        if (otherCount == 89) {
                            otherCount += 15;
                            if (singleBonus == 1) {
                                otherCount += 5;
                            }
                        }
                        if (myCount == 89) {
                            myCount += 15;
                            if (singleBonus == 3) {
                                myCount += 5;
                            }
                        }
                        roundScores[0] = otherCount;
                        roundScores[1] = myCount;
                        screen = 19;
                        nextScreen = 19;
                    } else if (hasLink == 0) {
                        actionCode = 17;
                        nextScreen = 34;
                        screen = 34;
                        hasLink = 1;
                    }
                }
            } else {
                resetTurn();
                if (countConflicts() == 0) {
                    countMarks();
                    if (otherCount == 89) {
                        otherCount += 15;
                        if (singleBonus == 1) {
                            otherCount += 5;
                        }
                    }
                    if (myCount == 89) {
                        myCount += 15;
                        if (singleBonus == 3) {
                            myCount += 5;
                        }
                    }
                    // colorScheme and the current player decide which slot of roundScores gets
                    // each count.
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
            // The counts are refreshed on every accepted move, whichever branch ran.
            countMarks();
            if (gameType != 3 && gameType != 0 && chainFlag == 1) {
                // The solver moves only when the turn has been passed, and never in the tutorial
                // or in mode 3.
                solver.makeMove();
            }
            return;
        }
    }

    /**
     * Tries every piece of the current player at every cell holding emptyMark or 6. It returns 0
     * only when no piece fits anywhere, and any positive result means at least one placement
     * exists.
     */
    public byte countConflicts() {
        byte total = 0;
        for (int cellRow = 0; cellRow < 14; ++cellRow) {
            for (int cellCol = 0; cellCol < 14; ++cellCol) {
                if (board[cellRow * 14 + cellCol] == emptyMark || board[cellRow * 14 + cellCol] == 6) {
                    for (byte slot = 0; slot < pieceCount[playerIndex]; ++slot) {
                        solver.testPlacement(cellCol, cellRow, pieceIds[playerIndex * 21 + slot], 0, myStone, playerIndex);
                        total += pendingCount;
                        // stop at the first placement found
                        if (total > 0) {
                            // Pushing all three loop counters to their limits ends the search at
                            // the first placement found.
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

    /**
     * Recounts both players' cells from zero over all 196 cells.
     */
    public void countMarks() {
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
}
