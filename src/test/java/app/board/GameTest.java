package app.board;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A game against the computer, played with the keypad. */
public class GameTest {

	private GameDriver d;

	@After
	public void stop() throws Exception {
		d.stop();
	}

	/** Carries the piece of tray slot to the top left cell (left, top) and presses select. */
	private void place(int slot, int left, int top) throws Exception {
		d.playMove(new int[] { slot, 0, left, top });
	}

	@Test
	public void legalMoveIsTakenAndAnsweredIllegalOnesAreRefused() throws Exception {
		d = GameDriver.start();
		d.startSingleGame();
		byte[] empty = d.game.board.clone();
		// The first piece must cover the start cell (9,9).
		place(0, 0, 0);
		assertArrayEquals(empty, d.game.board);
		assertEquals(1, d.game.dragging);
		d.press('9'); // puts the piece back
		assertEquals(0, d.game.dragging);

		int[] move = d.findMove(false);
		d.playMove(move);
		d.waitFor("the computer's reply", () -> d.game.playerIndex == 0 && d.stones(3, 13) > 0);
		int own = d.stones(1, 11);
		assertTrue(own > 0);

		// A piece along an edge of its own colour is refused.
		int[] edge = d.findMove(true);
		assertNotNull(edge);
		d.playMove(edge);
		assertEquals(own, d.stones(1, 11));
		assertEquals(1, d.game.dragging);
	}

	@Test
	public void turnAndFlipKeepTheCarriedPieceOnTheBoard() throws Exception {
		d = GameDriver.start();
		d.startSingleGame();
		// The I-piece of five cells, carried to the right edge and turned upright, then laid flat
		// again at the bottom edge: the box moves back so every cell stays on the board.
		int slot = 0;
		while (d.game.pieceIds[slot] != 9) {
			slot++;
		}
		d.game.selectedPiece[0] = slot;
		d.press(GameDriver.FIRE);
		d.press(GameDriver.RIGHT, 12);
		d.press(GameDriver.DOWN, 12);
		d.press('1');
		assertEquals(3, d.game.quarterTurn);
		d.press('7');
		assertEquals(1, d.game.mirrored);
		// Upright in the column the flat piece began at, moved up to end on the last row.
		for (int k = 0; k < 5; k++) {
			assertEquals(9, d.game.candidateX[k]);
			assertEquals(9 + k, d.game.candidateY[k]);
		}
	}

	@Test
	public void playedOutGameEndsOnTheFinalScoreAndItsHighScore() throws Exception {
		d = GameDriver.start();
		d.startSingleGame();
		d.playOut(19);
		d.waitScreen(19);
		// The final score is the stones of both sides.
		int blue = d.stones(1, 11), orange = d.stones(3, 13), first = d.game.roundScores[0], second = d.game.roundScores[1];
		assertTrue(first == blue && second == orange || first == orange && second == blue);
		d.press(GameDriver.SOFT_LEFT);
		// Any score beats the empty table: the name entry for it, then the table.
		d.waitScreen(21);
		d.press(GameDriver.SOFT_LEFT);
		d.waitScreen(20);
		assertEquals("AAA", d.game.lines[1].toString());
		assertEquals(String.valueOf(d.game.highScores[0]), d.game.lines[4].toString());
		d.press(GameDriver.SOFT_LEFT);
		d.waitScreen(30);
	}

	@Test
	public void scoreViewPauseMenuAndQuitWithConfirm() throws Exception {
		d = GameDriver.start();
		d.startSingleGame();
		d.press(GameDriver.POUND);
		d.waitScreen(33);
		d.press(GameDriver.POUND);
		d.waitFor("the board", () -> d.game.screen == 0);
		d.press(GameDriver.SOFT_RIGHT);
		d.waitScreen(31);
		d.choose(0);
		d.waitFor("the board", () -> d.game.screen == 0);
		d.press(GameDriver.SOFT_RIGHT);
		d.waitScreen(31);
		d.choose(1);
		d.waitScreen(32);
		d.choose(0); // no: back to the pause menu
		d.waitScreen(31);
		d.choose(1);
		d.waitScreen(32);
		d.choose(1);
		d.waitScreen(3);
	}
}
