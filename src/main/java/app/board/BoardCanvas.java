package app.board;

import com.hellomoto.fullscreen.game.GAMECANVAS;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BoardCanvas extends GAMECANVAS implements Runnable {

	public long startTime;
	public long frameDelay;
	public long frameStart;
	public boolean paused = false;

	public StringBuffer bodyText = null;
	public StringBuffer text = null;
	public int blinkPhase = 0;
	public Graphics graphics;
	public Graphics bufferGraphics;
	public int flags = 0;
	public int phase3 = 0;
	public int saveVersion = 1;
	public byte currentTrack;
	public byte returnScreen = 0;
	public byte trackLimit;
	public byte[] codeBytes;
	public byte dataFlag;
	public byte[] pixelData;
	public StringBuffer[] menuItems;
	public short[] shortData;
	public int sequenceStep = 0;
	public Player[] players;
	public int playingPlayer;
	public int playerCount = 0;
	public static Font font;
	public static int itemWidth;
	public static StringBuffer[] lines;
	public static int textCarry;
	public int count;
	public int queueTail;
	public int heldKeys;
	public int keyState;
	public int[] pathX;
	public int[] itemX;
	public int itemCount;
	public int keysPrev;
	public int keyState2;
	public int lastKey;
	public int lastSlot;
	public int charIndex;
	public int[] activeItems;
	public Random random;
	public int pendingCount;
	public int cursor;
	public byte focusFlag;
	public byte flagB;
	public byte stoneCount;
	public byte stateByte;
	public byte altFlag;
	public byte shiftFlag;
	public byte flag;
	public int boardX;
	public int boardY;
	public int menuX;
	public int menuY;
	public int loopIndex;
	public int row;
	public int cellSize;
	public int lastState;
	public int mode;
	public int pickCount;
	public int scoreCount;
	public int level;
	public int group;
	public int dragging;
	public int cursorX;
	public int cursorY;
	public int maxCount;
	public int scroll;
	public int animFrame;
	public int libertyCount;
	public int minCol;
	public int maxCol;
	public int minRow;
	public int maxRow;
	public byte flagE;
	public byte flagAa;
	public byte flagZ;
	public byte sideFlag;
	public byte playerIndex;
	public byte emptyMark;
	public byte myStone;
	public byte redraw;
	public byte mark2;
	public byte flagY;
	public byte flagG;
	public byte flagU;
	public byte phase;
	public byte markRestore;
	public byte flagP;
	public byte flagX;
	public byte mark;
	public byte flagK;
	public byte otherCount;
	public byte ready;
	public byte flagAp;
	public byte candidateCount;
	public byte flagC;
	public byte recording;
	public byte flagAd;
	public byte layoutMode;
	public byte koState;
	public byte koCount;
	public byte buttonFlags;
	public byte flagF;
	public byte spinner;
	public byte done;
	public byte animating;
	public byte nodeA;
	public byte nodeB;
	public byte chainFlag;
	public byte hasLink;
	public byte animTick;
	public byte endFlagA;
	public byte endFlagB;
	public short animX;
	public short animY;
	public int spawnX;
	public int spawnY;
	public int scoreA;
	public int scoreB;
	public int lastScreen;
	public int moveNumber;
	public int moveCount;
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
	public int[] columnOffsets;
	public int[] layoutData;
	public short[] pieceScreenX;
	public short[] pieceScreenY;
	public byte[] stringData;
	public byte[] glyphA;
	public byte[] glyphB;
	public byte[] stepBytes;
	public byte[] flagBytes;
	public byte[] rowFlagBytes;
	public byte[] glyphHeights;
	public byte[] columnBytes;
	public byte[] glyphCols;
	public byte[] cursorOffsets;
	public byte[] colorIndex2;
	public byte[] dataBlob;
	public byte[] cellA;
	public byte[] cellB;
	public byte[] basePattern;
	public byte[] board;
	public byte[] tileData;
	public byte[] tileFlags;
	public byte[] mapBytes;
	public byte[] boardBackup;
	public byte[] fillBytes;
	public byte[] hintBytes;
	public byte[] textData;
	public byte[] textFlags;
	public byte[] textOffsets;
	public byte[] labelData;
	public byte[] labelExtra;
	public MoveSolver audio;
	public SoundEventListener dataLoader;
	public Thread gameThread;
	public int loaded = 0;
	public int volumeMax = 64;
	public int delayMs = 150;
	public int[] levelCosts;
	public int[] defaultMenu;
	public int[] levelTimes;
	public byte difficulty = 0;
	public byte saveSlot = 0;
	public byte splashDone;
	public byte flagJ = 0;
	public int markCount = 0;
	public byte levelChoice = 0;
	public byte resultFlag = 0;
	public byte pendingRedraw = 0;
	public int bgOffset;
	public byte flagTwo = 0;
	public char[] guessChars;
	public char[] saveInitials;
	public char[] patternChars;
	public char[] tempGuess;
	public char[] playerName;
	public char[] cpuName;
	public int selectedRow2;
	public byte flagD;
	public byte flagY2;
	public byte choice;
	public byte colorIndex;
	public byte flagP2;
	public byte flagB3;
	public byte hintFlag;
	public byte codeSelected;
	public byte prevMoves;
	public byte actionCode;
	public int pressCount = 0;
	public int markerX;
	public int boxWidth;
	public int boxHeight;
	public int[] highScoreIds;
	public int[] highScoreValues;
	public byte flagQ = 0;
	public byte colorScheme = 0;
	public byte gameMode2 = 0;
	public byte resultDelta = 0;
	public byte tickCount;
	public byte resultValue;
	public byte[] roundScores;
	public byte[] highScores;
	public byte[] flags2;
	public long introStart;
	public int screen = 1;
	public int focusIndex = 0;
	public int nextScreen = 1;
	public int fromScreen;
	public int isTwoPlayer;
	public byte animMode = 0;
	public byte inputReady = 0;
	public byte lastChoice = 0;
	public int animTime = 0;
	public int blockCount = 0;
	public int focusedItem = 1;
	public int lastMoveIdx = 1;
	public int hintCount = 0;
	public int animCounter = 0;
	public int enabledMask = 0;
	public int[] maskA;
	public int[] itemCurPos;
	public int[] colorsB;
	public int[] scoreTable;
	public Image[] images2;
	public int fadeColor;
	public int fadeValue;
	public int menuIndex = 0;
	public int bestIndex;
	public int frameSpeed = 2;
	public int[] itemAltX;
	public int scrollOffset2;
	public int rowOffset;
	public int drawFlags = 0;
	public int[] levelData;
	public int caretIndex;
	public StringBuffer inputBuffer;
	public int inputStartTime;
	public int boardCount;
	public int[] savedRows;
	public byte[] imageSlotOwner;
	public short[][] frameDataX;
	public short[][] frameDataY;
	public short[][] frameWidths;
	public short[][] frameHeights;
	public short[][] frameOffsetX;
	public short[][] frameOffsetY;
	public Image[] images;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public int loadIndex = 0;
	public byte flagI2;
	public byte[] stepBuf;
	public StringBuffer[][] pageTexts;
	public int stringLoadIndex = 0;
	public int[][] pageLayouts;
	private GameHost gameHost;
	public boolean exitRequested = false;
	public int exitCode = 0;

	public void run() {

		Thread.currentThread();
		int index = 0;
		((Displayable) this).removeCommand(null);
		((Canvas) this).setFullScreenMode(true);
		Graphics graphics = ((GAMECANVAS) this).getGraphics();

		// Runs until gameHost.runState becomes 0. While the canvas is hidden, nothing is drawn and
		// the loop only yields.
		while (this.gameHost.runState != 0) {
			if (((Displayable) this).isShown()) {
				this.frameStart = System.currentTimeMillis();
				this.drawFrame(graphics);
				((GAMECANVAS) this).flushGraphics();

				this.startTime = System.currentTimeMillis() - this.frameStart;
				if (this.startTime < this.frameDelay) {
					try {
						// wait needs this object's monitor. Waiting rather than sleeping lets a
						// notify on this canvas end the frame delay early. After the wait,
						// startTime again holds the full frame time.
						synchronized (this) {
							((Object) this).wait(this.frameDelay - this.startTime);
						}
						this.startTime = System.currentTimeMillis() - this.frameStart;
					} catch (Exception e) {
					}
				}
			}
			Thread.yield();
		}
		// Sound is stopped before the application is destroyed.
		this.silence();
		this.gameHost.destroyApp(false);
		((MIDlet) this.gameHost).notifyDestroyed();
	}

	public void setText(StringBuffer title, StringBuffer body) {
		this.text = title;
		this.bodyText = body;
	}

	public int getTrackSoundCount() {
		if (this.currentTrack == -1) {
			return 0;
		}
		// codeBytes starts with a two-byte little-endian offset per track; track t uses
		// codeBytes[2t] and codeBytes[2t + 1]. The byte at that offset is the sound count, and
		// that many sound indices follow it.
		int trackOffset = this.codeBytes[this.currentTrack << 1] + (this.codeBytes[(this.currentTrack << 1) + 1] << 8);
		return this.codeBytes[trackOffset];
	}

	/**
	 * Loads one sound per call so loading can be spread over frames. Returns true once every sound
	 * of the track is loaded, or when no track is selected.
	 */
	public boolean loadNextSound() {
		if (this.currentTrack == -1) {
			return true;
		}
		int trackOffset = this.codeBytes[this.currentTrack << 1] + (this.codeBytes[(this.currentTrack << 1) + 1] << 8);
		int n = 0;

		byte soundIndex = this.codeBytes[trackOffset + 1 + this.sequenceStep];
		try {
			InputStream soundStream = ((Object) this).getClass().getResourceAsStream("S0");

			// shortData holds two entries per sound: [2s] is its start within resource "S0" and
			// [2s + 1] is its length. A fresh stream is opened for each sound because the skip
			// counts from the start of the resource.
			n = (int) soundStream.skip(n + this.shortData[soundIndex << 1]);
			this.loadPlayer(soundIndex, soundStream, this.shortData[1 + (soundIndex << 1)]);
			// Only advanced on success, so a failed sound is tried again on the next call.
			this.sequenceStep++;
		} catch (Exception e) {
		}
		return this.sequenceStep == this.getTrackSoundCount();
	}

	public void loadTrack(int trackIndex) {
		if (this.currentTrack == trackIndex) {
			return;
		}
		// An index at or past trackLimit is ignored, and the current track stays loaded.
		if (trackIndex >= this.trackLimit) {
			return;
		}
		if (this.currentTrack != -1) {
			this.unloadTrack(false);
		}

		int trackOffset = this.codeBytes[trackIndex << 1] + (this.codeBytes[(trackIndex << 1) + 1] << 8);

		try {
			int n = 0;

			int count = this.codeBytes[trackOffset++];
			while (count > 0) {
				byte soundIndex = this.codeBytes[trackOffset++];

				InputStream soundStream = ((Object) this).getClass().getResourceAsStream("S0");

				soundStream.skip(this.shortData[soundIndex << 1]);
				this.loadPlayer(soundIndex, soundStream, this.shortData[1 + (soundIndex << 1)]);
				--count;
			}
		} catch (Exception e) {
		}
		// Set even if a sound failed to load, so asking for the same track again returns at once
		// and does not retry.
		this.currentTrack = (byte) trackIndex;
	}

	public void unloadTrack(boolean keepIndex) {
		if (this.currentTrack == -1) {
			return;
		}
		// Mute and stop first, so no player is still STARTED when its slot is released.
		this.setVolume(0, 0);
		this.setVolume(1, 0);
		this.stopSound(0);
		this.stopSound(1);

		int trackOffset = this.codeBytes[this.currentTrack << 1] + (this.codeBytes[(this.currentTrack << 1) + 1] << 8);

		int count = this.codeBytes[trackOffset++];
		while (count != 0) {
			int soundIndex = this.codeBytes[trackOffset++];
			this.releasePlayer(soundIndex);
			--count;
		}
		// keepIndex keeps the track selected and rewinds sequenceStep, so loadNextSound can load
		// it again sound by sound.
		if (!keepIndex) {
			this.currentTrack = -1;
		} else {
			this.sequenceStep = 0;
		}
	}

	/**
	 * A playerCount of 0 or less leaves any earlier player array in place. playingPlayer -1 means
	 * nothing is playing.
	 */
	public void initPlayers(int nullCount, int playerCount) {
		if (playerCount <= 0) {
			return;
		}
		this.players = new Player[playerCount];
		this.playerCount = playerCount;
		this.playingPlayer = -1;
		for (int p = 0; p < this.playerCount; p++) {
			this.players[p] = null;
		}
	}

	public void loadPlayer(int index, InputStream stream, int length) throws Exception {
		// A slot that already holds a player is left as it is, so loading the same sound twice
		// costs nothing.
		if (this.players[index] == null) {
			this.players[index] = Manager.createPlayer(stream, "audio/midi");
			this.players[index].prefetch();
			// 300 = Player.PREFETCHED
			while (this.players[index].getState() != 300) {
				Thread.currentThread();
				Thread.yield();
			}
		}
	}

	public void playSound(int index, int linearVolume, int loop, int loopCount) {
		if (this.players == null) {
			return;
		}
		if (loop == 0) {
			return;
		}
		if (index > this.playerCount) {
			return;
		}
		if (this.players[index] == null) {
			return;
		}
		try {
			// Only one player sounds at a time; whichever is playing is stopped first.
			this.stopSound(this.playingPlayer);

			this.players[index].setLoopCount(loopCount);
			this.players[index].start();
			// 400 = Player.STARTED
			while (this.players[index].getState() != 400) {
				Thread.currentThread();
				Thread.yield();
			}

			this.playingPlayer = index;

			// The level is loop * 99, so loop 1 gives 99 on VolumeControl's 0 to 100 scale. loop 0
			// plays nothing.
			this.setVolume(linearVolume, loop * 99);
		} catch (Exception e) {
			this.playingPlayer = -1;
		}
	}

	/**
	 * Always acts on the playing player, whatever the first argument. Level 0 also mutes it.
	 */
	public void setVolume(int nullArg, int linearVolume) {
		if (this.playingPlayer == -1) {
			return;
		}
		if (this.players == null) {
			return;
		}
		if (this.players[this.playingPlayer] != null) {
			try {
				VolumeControl volumeControl = (VolumeControl) this.players[this.playingPlayer]
						.getControl("VolumeControl");

				if (linearVolume == 0) {
					volumeControl.setMute(true);
				} else {
					volumeControl.setMute(false);
				}
				volumeControl.setLevel(linearVolume);
			} catch (Exception ex) {
			}
		}
	}

	public void releasePlayer(int index) {
		if (this.players == null) {
			return;
		}

		try {
			if (this.players[index] != null) {
				// Steps the player down STARTED, PREFETCHED, REALIZED, CLOSED, waiting for each
				// state. The slot is then cleared, so loadPlayer creates a new player next time.
				if (this.players[index].getState() == 400) {
					this.players[index].stop();
					while (this.players[index].getState() != 300) {
						Thread.currentThread();
						Thread.yield();
					}
				}

				if (this.players[index].getState() == 300) {
					this.players[index].deallocate();
					// 200 = Player.REALIZED
					while (this.players[index].getState() != 200) {
						Thread.currentThread();
						Thread.yield();
					}
				}

				if (this.players[index].getState() == 200) {
					this.players[index].close();
					// 0 = Player.CLOSED
					while (this.players[index].getState() != 0) {
						Thread.currentThread();
						Thread.yield();
					}
				}

				this.players[index] = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stops whichever player is playing, whatever the argument. It is left PREFETCHED so it can
	 * start again quickly. playingPlayer is cleared even if stopping fails.
	 */
	public void stopSound(int nullIndex) {
		if (this.playingPlayer == -1) {
			return;
		}
		if (this.players == null) {
			return;
		}

		try {
			if (this.players[this.playingPlayer] != null && this.players[this.playingPlayer].getState() == 400) {
				this.players[this.playingPlayer].stop();
				while (this.players[this.playingPlayer].getState() != 300) {
					Thread.currentThread();
					Thread.yield();
				}
			}
		} catch (Exception e) {
		}
		this.playingPlayer = -1;
	}

	/**
	 * The second call of each pair does nothing, because the first stopSound already set
	 * playingPlayer to -1.
	 */
	public void silence() {
		this.setVolume(0, 0);
		this.setVolume(1, 0);
		this.stopSound(0);
		this.stopSound(1);
	}

	/**
	 * The lower three bytes are brought into 0 to 255. The top byte stays signed, so its sign
	 * becomes the sign of the int. For example, FF 00 00 80 gives -2147483393.
	 */
	public static int readIntLE(byte[] buffer, int offset) {
		int i = buffer[offset++];
		if (i < 0) {
			i = 256 + i;
		}
		int j = buffer[offset++];
		if (j < 0) {
			j = 256 + j;
		}
		int k = buffer[offset++];
		if (k < 0) {
			k = 256 + k;
		}
		return i | j << 8 | k << 16 | buffer[offset] << 24;
	}

	public static int writeIntLE(int value, byte[] buffer, int offset) {
		buffer[offset++] = (byte) (value & 0xFF);
		buffer[offset++] = (byte) (value >> 8 & 0xFF);
		buffer[offset++] = (byte) (value >> 16 & 0xFF);
		buffer[offset++] = (byte) (value >> 24 & 0xFF);
		// Returns the offset just past the four bytes, so writes can be chained.
		return offset;

	}

	public InputStream getResourceStream(String name) {
		return ((Object) this).getClass().getResourceAsStream(name);
	}

	public static byte readByte(InputStream stream) {
		try {
			// End of stream gives -1, the same as a 0xFF byte and the same as the error value.
			return (byte) stream.read();
		} catch (Exception ex) {
			return -1;
		}
	}

	public static short readShort(InputStream stream) {
		short value = 0;
		try {
			// read() returns 0 to 255, so the low byte never sign-extends. At end of stream both
			// reads give -1 and the result is -1.
			value = (short) stream.read();
			value |= stream.read() << 8;
		} catch (Exception ex) {
		}
		return value;
	}

	public static int readInt(InputStream stream) {
		int value = 0;
		try {
			value = (short) stream.read();
			value |= stream.read() << 8;
			value |= stream.read() << 16;
			value |= stream.read() << 24;
		} catch (Exception ex) {
		}
		return value;
	}

	public static void readBytes(InputStream stream, byte[] buffer, int offset, int count) {
		try {
			for (int k = 0; k < count; ++k) {
				buffer[offset++] = readByte(stream);
			}
		} catch (Exception ex) {
		}
	}

	public static void readShorts(InputStream stream, short[] buffer, int offset, int count) {
		try {
			for (int k = 0; k < count; ++k) {
				buffer[offset++] = readShort(stream);
			}
		} catch (Exception ex) {
		}
	}

	public static void readInts(InputStream stream, int[] buffer, int offset, int count) {
		try {
			for (int k = 0; k < count; ++k) {
				buffer[offset++] = readInt(stream);
			}
		} catch (Exception ex) {
		}
	}

	public static int skipBytes(InputStream stream, int count) {
		try {
			return (int) stream.skip(count);
		} catch (Exception ex) {
			return -1;
		}
	}

	public static void closeStream(InputStream stream) {
		try {
			stream.close();
		} catch (Exception ex) {
		}
	}

	public static int saveRecord(String storeName, int index, int length, byte[] data) {
		RecordStore recordStore = null;
		// Callers pass zero-based slots, but record IDs start at 1. Empty records are added until
		// that ID exists, which assumes IDs run from 1 with no gaps.
		++index;
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			for (int numRecords = recordStore.getNumRecords(); numRecords < index; ++numRecords) {
				recordStore.addRecord(null, 0, 0);
			}
			// The space the old record frees counts toward the new one. If it still does not fit,
			// -1 is returned and nothing is written.
			if (recordStore.getSizeAvailable() + recordStore.getRecordSize(index) < length) {
				recordStore.closeRecordStore();
				return -1;
			}
			recordStore.setRecord(index, data, 0, length);
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
			return length;
		} catch (RecordStoreException ex) {
			length = -1;
		}
		return length;
	}

	public static byte[] loadRecord(String storeName, int index) {
		RecordStore recordStore = null;
		byte[] buffer = null;
		++index;
		try {
			// A store that does not exist throws, and the caller gets null; a slot past the last
			// record also gives null.
			recordStore = RecordStore.openRecordStore(storeName, false);
			if (recordStore.getNumRecords() < index) {
				return null;
			}
			buffer = recordStore.getRecord(index);
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException ex) {
			buffer = null;
		}
		return buffer;
	}

	public static void drawOutlinedString(String text, Graphics graphics, int x, int y, int anchor) {
		// Draws nine copies at every offset from -1 to 1, including the centre. The caller then
		// draws the text on top in its main colour.
		for (int dx = -1; dx < 2; ++dx) {
			for (int dy = -1; dy < 2; ++dy) {
				graphics.drawString(text, x + dx, y + dy, anchor);
			}
		}
	}

	// mode bits: 1 = draw an outline, 2 = centre the block vertically around startY,
	// 4 = page through the text starting at textCarry, stopping past maxHeight.
	// In the text '@' ends a line, "&N" inserts lines[N - 1] and '\u00a7' is drawn as a space.
	public static int drawWrappedText(StringBuffer stringBuffer, Graphics graphics, int startX, int startY,
			int anchor, int fontFace, int fontStyle, int fontSize, int lineSpacing, int maxWidth, int maxHeight,
			int color, int mode, int outlineColor, int extra2) {
		String string = stringBuffer.toString();

		font = Font.getFont(fontFace, fontStyle, fontSize);
		if (graphics != null) {
			graphics.setFont(font);
		}
		String str2 = "";
		int firstLineSpacing = lineSpacing;
		if ((mode & 0x4) != 0) {
			string = string.substring(textCarry);
		}
		int offset = 0;
		int n2 = 0;

		StringBuffer stringBuffer2 = new StringBuffer();
		int strLen = string.length();
		itemWidth = 0;
		int originalY = startY;
		if ((mode & 0x2) != 0) {
			startY = 0;
		}
		while (n2 < strLen) {
			int space = string.indexOf(" ", offset);
			// The last word has no trailing space, so it runs to the final character.
			if (space == -1) {
				space = string.length() - 1;
			}
			str2 = string.substring(offset, space + 1);
			int at = -1;
			if ((at = str2.indexOf("@")) != -1) {
				str2 = str2.substring(0, at);
				++n2;
			} else if (str2.indexOf("&") != -1) {
				int val = 0;
				int i = 1;
				while (i < str2.length()) {
					char c = str2.charAt(i);
					if (c < '0' || c > '9') {
						break;
					}
					val = 10 * val + (c - '0');

					++i;
				}
				String rep = lines[val - 1].toString();
				string = new StringBuffer().append(string.substring(0, offset)).append(rep)
						.append(string.substring(offset + i)).toString();
				n2 += i;
				strLen += rep.length();
				str2 = "";
			} else {
				offset += str2.length();
			}
			int width = font.stringWidth(new StringBuffer().append(str2).append(stringBuffer2.toString()).toString())
					+ stringBuffer2.length() * 0;

			if (width > maxWidth || n2 + stringBuffer2.length() >= strLen || at != -1) {
				if (at != -1) {
					if (width < maxWidth) {
						stringBuffer2.append(str2);
						offset += at + 1;
					}
					str2 = "";
				}
				if ((mode & 0x2) == 0) {
					String string2 = stringBuffer2.toString().replace('\u00a7', ' ');
					if (graphics != null) {
						int shiftX = 0;
						if ((anchor & 0x1) != 0) {
							shiftX = string2.length() * 0 >> 1;
						}
						if ((mode & 0x1) != 0) {
							graphics.setColor(outlineColor);
							drawOutlinedString(string2, graphics, startX - shiftX, startY, anchor);
						}
						graphics.setColor(color);
						graphics.drawString(string2, startX - shiftX, startY, anchor);
					}

					int strWidth = font.stringWidth(string2) + string2.length() * 0;
					if (strWidth > itemWidth) {
						itemWidth = strWidth;
					}
				}
				n2 += stringBuffer2.length();
				stringBuffer2.setLength(0);

				startY += lineSpacing;
				firstLineSpacing += lineSpacing;
				// firstLineSpacing starts one line ahead of the lines drawn, so the page stops
				// when the next line would go past maxHeight.
				if ((mode & 0x4) != 0 && firstLineSpacing > maxHeight) {

					break;
				}

			}
			// The word that pushed the line past maxWidth is not drawn yet; it starts the next
			// line.
			stringBuffer2.append(str2);
		}
		// Bit 2 makes the first pass only measure: nothing is drawn and y starts at 0. The call
		// then repeats with that bit cleared (mask 0xFFFFFFFD), starting half the measured height
		// above startY. For example, 3 lines with spacing 12 measure 36, so with startY 100
		// drawing starts at 82.
		if ((mode & 0x2) != 0) {
			return drawWrappedText(stringBuffer, graphics, startX, originalY - (startY >> 1), anchor, fontFace, fontStyle,
					fontSize, lineSpacing, maxWidth, maxHeight, color, mode & 0xFFFFFFFD, outlineColor, extra2);
		}
		// With bit 4, textCarry moves forward by the characters used, so the next call goes on
		// from where this page stopped. It goes back to 0 once all the text is shown. textCarry is
		// static and is shared by every caller.
		if ((mode & 0x4) != 0) {
			if (n2 < strLen) {
				textCarry += offset - str2.length();
			} else {
				textCarry = 0;
			}
		}
		return startY;
	}

	public static void drawProgressBar(int x, int y, int width, int height, int value, int maxValue, int color,
			int fillColor, Graphics graphics) {
		int x2 = width - 4;

		// White background.
		graphics.setColor(16777215);
		graphics.fillRect(x, y, width, height);

		graphics.setColor(color);

		graphics.drawRect(x, y, width - 1, height - 1);

		// Fill width is value * (width - 4) / maxValue, inside a 2-pixel inset. For example, width
		// 54, value 30 and maxValue 60 give 25. maxValue must not be 0; value is expected to lie
		// in 0..maxValue.
		int n9 = value * x2 / maxValue;

		graphics.setColor(fillColor);
		graphics.fillRect(x + 2, y + 2, n9, height - 4);
	}

}
