package app.board;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet that owns the game canvas: it creates and starts the canvas, and ends its loop.
public class GameHost extends MIDlet {

	// The canvas loop runs while this is not 0.
	public int runState = 0;
	private BoardCanvas canvas;

	public void startApp() {
		if (this.canvas == null) {
			this.canvas = new BoardCanvas(this);
			this.canvas.initialize();
			// Track 0 holds every sound, so the loading bar loads them.
			this.canvas.currentTrack = 0;
			this.runState = 1;
			Display.getDisplay(this).setCurrent(this.canvas);
			new Thread(this.canvas).start();
		} else {
			Display.getDisplay(this).setCurrent(this.canvas);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		this.runState = 0;
	}
}
