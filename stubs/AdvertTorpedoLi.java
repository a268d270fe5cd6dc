// Stand-in for the ad SDK's advert screen, which can't be had: a plain screen that says so.
// Select goes on to the game (startOriginApp), back leaves it (destroyOriginApp) and ends the MIDlet.

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AdvertTorpedoLi extends Canvas {

	private static AdvertTorpedoLi instance;
	private final ExtendTorpedoMidlet midlet;

	private AdvertTorpedoLi(MIDlet midlet) {
		this.midlet = (ExtendTorpedoMidlet) midlet;
		// Full screen, so the soft keys come to keyPressed.
		setFullScreenMode(true);
	}

	public static AdvertTorpedoLi Instance(MIDlet midlet) {
		if (instance == null || instance.midlet != midlet) {
			instance = new AdvertTorpedoLi(midlet);
		}
		return instance;
	}

	public boolean isStartScreen() {
		return true;
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.drawString("Advert stand-in", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
		g.drawString("Go on", 2, getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("Exit", getWidth() - 2, getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	protected void keyPressed(int key) {
		final boolean leave = key == -7;
		if (!leave && key != -6 && getGameAction(key) != FIRE) {
			return;
		}
		// Off the event thread: startOriginApp waits for the game's screen to be shown.
		new Thread() {
			public void run() {
				if (leave) {
					midlet.destroyOriginApp();
					midlet.notifyDestroyed();
				} else {
					midlet.startOriginApp();
				}
			}
		}.start();
	}
}
