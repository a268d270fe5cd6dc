// Stand-in for the phone maker's full-screen game canvas, which can't be had: a MIDP GameCanvas
// whose key presses and releases go to KEYPRESSED and KEYRELEASED.
package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GAMECANVAS extends GameCanvas {

	protected GAMECANVAS(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
	}

	// On the phones this canvas is made for, removing a null command does nothing; MicroEmulator's
	// Displayable would throw.
	public void removeCommand(Command command) {
		if (command != null) {
			super.removeCommand(command);
		}
	}

	public Graphics getGraphics() {
		return super.getGraphics();
	}

	protected void keyPressed(int key) {
		KEYPRESSED(key);
	}

	protected void keyReleased(int key) {
		KEYRELEASED(key);
	}

	public void KEYPRESSED(int key) {
	}

	public void KEYRELEASED(int key) {
	}
}
