package app.board;

import org.junit.Test;

public class PlayoutTry {
	@Test
	public void playout() throws Exception {
		GameDriver d = GameDriver.start();
		d.toMainMenu(false);
		d.choose(0); d.waitScreen(30); d.choose(1); d.waitScreen(13); d.choose(1); d.waitScreen(14);
		for (int i = 0; i < 60; i++) { System.out.println("scr " + d.game.screen + " focus " + d.game.focusedItem); if (d.game.screen == 0) break; d.press(GameDriver.SOFT_LEFT); GameDriver.pause(400); }
		int moves = 0;
		long end = System.currentTimeMillis() + 240000;
		while (System.currentTimeMillis() < end && d.game.screen != 3) {
			if (d.game.screen != 0) { System.out.println("on screen " + d.game.screen + " act " + d.game.actionCode + " p " + d.game.playerIndex); GameDriver.pause(1500); d.press(GameDriver.SOFT_LEFT); continue; }
			if (d.game.playerIndex == 0 && d.game.dragging == 0 && d.game.actionCode == 0) {
				int[] m = d.findMove();
				System.out.println("move " + moves + " " + java.util.Arrays.toString(m) + " action " + d.game.actionCode);
				if (m == null) { GameDriver.pause(500); continue; }
				d.playMove(m); moves++;
			}
			GameDriver.pause(300);
			System.out.println("state scr " + d.game.screen + " p " + d.game.playerIndex + " act " + d.game.actionCode);
		}
		System.out.println("end screen " + d.game.screen);
	}
}
