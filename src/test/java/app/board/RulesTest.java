package app.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on a canvas of its own that no thread runs: placement, corner
 * marks, the final bonus, the solver's count of liberties, turning, keys, text entry, wrapped text,
 * sound tracks and the saved record. The MIDlet stays on its advert.
 */
public class RulesTest {

	private static GameDriver d;
	private BoardCanvas c;

	@BeforeClass
	public static void startEmulator() throws Exception {
		d = GameDriver.start();
	}

	@AfterClass
	public static void stopEmulator() throws Exception {
		d.stop();
	}

	@SuppressWarnings("deprecation")
	@Before
	public void newCanvas() {
		c = new BoardCanvas(d.midlet);
		c.initialize();
		c.gameThread.stop();
		while (!c.loadNextString()) {
		}
		c.graphics = Image.createImage(176, 208).getGraphics();
		c.loadResources();
		c.initGame();
		// Two players, so no solver answers.
		c.gameMode = 3;
	}

	/** Lays a single cell, from tray slot 0, at (x, y) for the player on turn. */
	private void lay(int x, int y) {
		c.selectedPiece[c.playerIndex] = 0;
		c.pieceIds[21 * c.playerIndex] = 0;
		c.loadShape(0);
		// The single cell sits in the middle of its 5x5 box.
		c.cursorX = c.boardX + (x - 2) * 10;
		c.cursorY = c.boardY + (y - 2) * 10;
		c.checkMove();
	}

	@Test
	public void firstPieceOnTheStartCellThenCornersOnlyNeverEdges() {
		assertEquals(0, c.playerIndex);
		lay(0, 0);
		assertEquals(0, c.board[0]);
		lay(9, 9);
		assertEquals(1, c.board[9 * 14 + 9]);
		// Its free corners are marked for player 0, its edges are not.
		assertEquals(2, c.board[8 * 14 + 8]);
		assertEquals(2, c.board[10 * 14 + 10]);
		assertEquals(0, c.board[9 * 14 + 10]);
		assertEquals(1, c.playerIndex);
		lay(9, 8);
		assertEquals(0, c.board[8 * 14 + 9]);
		lay(4, 4);
		assertEquals(3, c.board[4 * 14 + 4]);
		assertEquals(0, c.playerIndex);
		// Along an edge of its own colour: refused.
		lay(9, 10);
		assertEquals(0, c.board[10 * 14 + 9]);
		// Touching nothing of its own: refused.
		lay(0, 13);
		assertEquals(0, c.board[13 * 14]);
		// On a corner: taken, and the corner it took is no longer marked.
		lay(10, 10);
		assertEquals(1, c.board[10 * 14 + 10]);
		assertEquals(2, c.board[11 * 14 + 11]);
		assertEquals(19, c.pieceCount[0]);
	}

	@Test
	public void aCornerAlongAnOwnStoneTwoCellsAwayIsNotMarked() {
		// Two own stones two rows or columns from (6, 6), one on each side; then the corner of
		// (6, 6) that shares an edge with the second stone.
		int[][] cases = { { 5, 4, 7, 4, 7, 5 }, { 5, 8, 7, 8, 7, 7 }, { 4, 5, 4, 7, 5, 7 }, { 8, 5, 8, 7, 7, 7 } };
		for (int[] k : cases) {
			Arrays.fill(c.board, (byte) 0);
			c.firstMove[0] = 0;
			c.board[k[1] * 14 + k[0]] = 1;
			c.board[k[3] * 14 + k[2]] = 1;
			c.board[6 * 14 + 6] = 2;
			lay(6, 6);
			assertEquals(1, c.board[6 * 14 + 6]);
			assertEquals(0, c.board[k[5] * 14 + k[4]]);
			c.switchPlayer();
		}
	}

	@Test
	public void endingOnTheSingleCellWithAllPiecesLaidScoresTwentyMore() {
		// The intro makes the table of round scores.
		c.roundScores = new byte[8];
		c.firstMove[0] = 0;
		c.firstMove[1] = 0;
		for (int player = 1; player >= 0; player--) {
			Arrays.fill(c.board, (byte) 0);
			// 88 cells of the player's stones, far from (7, 9); the other side has nothing left.
			for (int i = 0; i < 88; i++) {
				c.board[i < 84 ? i : 13 * 14 + i - 84] = (byte) (player == 0 ? 1 : 3);
			}
			c.pieceCount[player] = 1;
			c.pieceCount[1 - player] = 0;
			c.turnsAlternate = 1;
			if (c.playerIndex != player) {
				c.switchPlayer();
			}
			c.board[9 * 14 + 7] = (byte) (player == 0 ? 2 : 4);
			lay(7, 9);
			assertEquals(19, c.screen);
			assertEquals(89 + 15 + 5, c.roundScores[1]);
		}
	}

	@Test
	public void otherShapesAreTriedInTheirOwnTurnsWhenCountingLiberties() {
		// After a single cell, the domino at (13, 5) fits only upright: (12, 5) is taken.
		c.boardBackup[5 * 14 + 13] = 2;
		c.boardBackup[5 * 14 + 12] = 3;
		c.candidateCount = 1;
		c.libertyX[0] = 13;
		c.libertyY[0] = 5;
		c.pieceCount[0] = 2;
		c.validPlacements = 0;
		c.solver.countLiberties(0, 1, 0);
		assertEquals(1, c.validPlacements);
	}

	@Test
	public void aTrackOffsetPastOneHundredAndTwentySevenIsReadUnsigned() {
		c.trackTable = new byte[204];
		c.trackTable[0] = (byte) 200;
		c.trackTable[200] = 3;
		c.currentTrack = 0;
		assertEquals(3, c.getTrackSoundCount());
	}

	@Test
	public void everyOrientationOfEveryPieceIsKeptOnTheBoard() {
		for (int piece = 0; piece < 21; piece++) {
			for (int block = 0; block < 8; block++) {
				for (int corner = 0; corner < 4; corner++) {
					c.pieceIds[0] = (byte) piece;
					c.selectedPiece[0] = 0;
					c.mirrored = block >> 2;
					c.quarterTurn = block & 3;
					c.cursorX = c.boardX + ((corner & 1) == 0 ? -40 : 130);
					c.cursorY = c.boardY + ((corner & 2) == 0 ? -40 : 130);
					c.clampShape();
					String where = "piece " + piece + " block " + block + " corner " + corner;
					for (int cell = 0; cell < 25; cell++) {
						if (c.shapeCells[cell] == 1) {
							int x = (c.cursorX - c.boardX) / 10 + cell % 5;
							int y = (c.cursorY - c.boardY) / 10 + cell / 5;
							assertTrue(where, x >= 0 && x < 14 && y >= 0 && y < 14);
						}
					}
				}
			}
		}
	}

	@Test
	public void aTapBetweenTwoFramesShowsForOneFrameAHeldKeyStaysHeld() {
		c.keyMap = c.menuKeyMap;
		c.KEYPRESSED(GameDriver.SOFT_LEFT);
		c.KEYRELEASED(GameDriver.SOFT_LEFT);
		// The head starts one slot behind the first event.
		c.advanceQueue();
		assertEquals(0, c.keysPressed);
		c.advanceQueue();
		assertEquals(0x10, c.keysPressed);
		c.advanceQueue();
		assertEquals(0, c.keysPressed);
		assertEquals(0, c.keysDown);
		c.KEYPRESSED(GameDriver.DOWN);
		c.advanceQueue();
		assertEquals(8, c.keysPressed);
		c.advanceQueue();
		c.advanceQueue();
		assertEquals(0, c.keysPressed);
		assertEquals(8, c.keysDown);
	}

	private int type(char[] name, int key) {
		c.animTime++;
		c.KEYPRESSED(key);
		c.KEYRELEASED(key);
		c.advanceQueue();
		int result = c.handleTextInput(name, 3);
		c.advanceQueue();
		return result;
	}

	@Test
	public void textEntryByMultiTapAndStepsThenConfirmOrCancel() {
		char[] name = "AAA".toCharArray();
		c.keyMap = c.menuKeyMap;
		c.animTime = 0;
		c.animMode = 0;
		c.handleTextInput(name, 3);
		c.advanceQueue();
		assertTrue(c.keyMap == c.textKeyMap);
		type(name, '2');
		type(name, '2');
		assertEquals("BAA", c.inputBuffer.toString());
		type(name, '9');
		type(name, '9');
		type(name, '9');
		assertEquals("BYA", c.inputBuffer.toString());
		// Down steps forward through the letters, up back, wrapping at the ends.
		type(name, GameDriver.DOWN);
		assertEquals("BZA", c.inputBuffer.toString());
		type(name, GameDriver.RIGHT);
		type(name, GameDriver.UP);
		assertEquals("BZ ", c.inputBuffer.toString());
		// A pause after a digit moves on to the next letter.
		type(name, GameDriver.LEFT);
		type(name, '2');
		c.animTime += 20;
		c.handleTextInput(name, 3);
		assertEquals(2, c.caretIndex);
		assertEquals(1, type(name, GameDriver.SOFT_LEFT));
		assertEquals("BA ", c.inputBuffer.toString());
		assertTrue(c.keyMap == c.menuKeyMap);

		c.animTime = 0;
		c.handleTextInput(name, 3);
		c.advanceQueue();
		type(name, '3');
		assertEquals(-1, type(name, GameDriver.SOFT_RIGHT));
		assertTrue(c.keyMap == c.menuKeyMap);
	}

	@Test
	public void wrappedTextBreaksAtSignsAndInsertsLines() {
		BoardCanvas.lines[0] = new StringBuffer("Ada");
		int one = BoardCanvas.drawWrappedText(new StringBuffer("one line"), null, 0, 0, 0, 0, 0, 0, 10, 170, 0, 0, 0, 0, 0);
		int three = BoardCanvas.drawWrappedText(new StringBuffer("one@two@three"), null, 0, 0, 0, 0, 0, 0, 10, 170, 0, 0, 0, 0, 0);
		assertEquals(10, one);
		assertEquals(30, three);
		BoardCanvas.drawWrappedText(new StringBuffer("&1 plays"), null, 0, 0, 0, 0, 0, 0, 10, 170, 0, 0, 0, 0, 0);
		assertEquals(BoardCanvas.font.stringWidth("Ada plays"), BoardCanvas.itemWidth);
		// Too wide for one line: wrapped.
		assertEquals(20, BoardCanvas.drawWrappedText(new StringBuffer("one two three"), null, 0, 0, 0, 0, 0, 0, 10,
				BoardCanvas.font.stringWidth("one two "), 0, 0, 0, 0, 0));
	}

	@Test
	public void savedRecordIsReadBackIntoTheSameFields() {
		c.soundVolume = 0;
		c.lastChoice = 3;
		c.dataLoader.writeSlot(0);
		c.highScores[4] = 42;
		c.highScoreNames[12] = 'Q';
		// The table goes to its own place whichever save slot is chosen.
		c.saveSlot = 2;
		c.dataLoader.writeSlot(1);
		c.currentName[0] = 'Z';
		c.roundScores = new byte[8];
		c.difficulty = 3;
		c.roundIndex = 2;
		c.roundScores[5] = 17;
		c.dataLoader.writeSlot(2);

		BoardCanvas next = new BoardCanvas(d.midlet);
		next.initialize();
		next.gameThread.stop();
		assertEquals(0, next.soundVolume);
		assertEquals(3, next.lastChoice);
		assertEquals(42, next.highScores[4]);
		assertEquals('Q', next.highScoreNames[12]);
		assertEquals('Z', next.slotNames[6]);
		assertEquals(0, next.saveBytes[2 * 15 + 57]);
		assertEquals(1, next.saveBytes[15 + 57]);
		next.roundScores = new byte[8];
		next.saveSlot = 2;
		next.dataLoader.readSlot(2);
		assertEquals(3, next.difficulty);
		assertEquals(2, next.roundIndex);
		assertEquals(17, next.roundScores[5]);
	}
}
