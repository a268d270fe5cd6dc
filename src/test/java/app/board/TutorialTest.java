package app.board;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The tutorial: each step asks for one piece on its target cells and refuses anything else. */
public class TutorialTest {

	private GameDriver d;

	@After
	public void stop() throws Exception {
		d.stop();
	}

	@Test
	public void askedPiecesOnTheirTargetsLeadToTheEnd() throws Exception {
		d = GameDriver.start();
		d.toMainMenu(false);
		d.choose(0);
		d.waitScreen(30);
		d.choose(0);
		d.waitFor("the tutorial", () -> d.game.screen == 34);
		// Steps that pick up a piece: the tray slot asked for. Steps that lay it: the top left
		// cell of its target box.
		int[] slot = new int[13], target = new int[13];
		slot[4] = 3;
		slot[6] = 4;
		slot[10] = 9;
		target[5] = 8 * 14 + 8;
		target[8] = 5 * 14 + 6;
		target[12] = 8 * 14 + 2;
		int laid = 0;
		long deadline = System.currentTimeMillis() + 120000;
		while (d.game.screen != 30 && System.currentTimeMillis() < deadline) {
			int step = d.game.tutorialStep;
			if (d.game.screen == 34 && d.game.animMode == 1) {
				d.press(GameDriver.SOFT_LEFT);
			} else if (d.game.screen == 0 && d.game.dragging == 0 && step < 13 && slot[step] > 0) {
				// Another piece is not picked up.
				d.game.selectedPiece[0] = slot[step] - 1;
				d.press(GameDriver.FIRE);
				assertEquals(0, d.game.dragging);
				d.game.selectedPiece[0] = slot[step];
				d.press(GameDriver.FIRE);
				d.waitScreen(34);
			} else if (d.game.screen == 0 && d.game.dragging == 1 && step < 13 && target[step] > 0) {
				// Another cell is refused: the piece stays carried.
				d.carryTo(0, 0);
				d.press(GameDriver.FIRE);
				assertEquals(1, d.game.dragging);
				assertEquals(0, d.game.board[0]);
				d.carryTo(target[step] % 14, target[step] / 14);
				d.press(GameDriver.FIRE);
				d.waitScreen(34);
				laid++;
			}
			GameDriver.pause(50);
		}
		d.waitScreen(30);
		assertEquals(3, laid);
		assertEquals(1, d.game.board[8 * 14 + 8] % 10);
		assertEquals(1, d.game.board[9 * 14 + 4] % 10);
	}
}
