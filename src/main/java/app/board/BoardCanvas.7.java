package app.board;

import com.hellomoto.fullscreen.game.GAMECANVAS;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BoardCanvas extends GAMECANVAS implements Runnable 
{
	public long 			lastTime;
	public long 			frameDelay;
	public boolean			paused = false;
	public StringBuffer		bodyText = null;
	public StringBuffer		text = null;
	public int 				blinkPhase = 0;
	public Graphics 		graphics;
	public Graphics 		bufferGraphics;
	public int 				flags = 0;
	public int 				loadProgress = 0;
	public int 				volume = 1;
	public byte[] 			codeBytes;
	public byte 			loadStage;
	public StringBuffer[] 	captions;
	public static Font 		font;
	public static StringBuffer[] lines;
	public int[] 			coords;
	public int 				imageCount;
	public int				keyState2;
	public int[] 			activeItems;
	public Random 			random;
	public int 				seed;
	public int 				frameIndex;
	public byte 			aiStarted;
	public int 				cellSize;
	public int 				boardTop;
	public int 				boardRows;
	public int 				boardCols;
	public int 				pieceCount;
	public int 				stepTimer;
	public int 				turnCount;
	public byte 			playerSide;
	public byte 			redraw;
	public byte 			whoseTurn;
	public byte 			aiState;
	public byte 			opponentScore;
	public byte 			playerScore;
	public byte 			flag;
	public byte 			spinner;
	public byte 			done;
	public byte 			aiCounter;
	public byte 			hasLink;
	public short 			version;
	public int 				gameCount;
	public int[] 			tutorialTexts;
	public AiPlayer 		ai;
	public DataLoader 		dataLoader;
	public int 				loaded = 0;
	public int[] 			menuActions;
	public int[] 			gameActions;
	public byte 			difficulty = 0;
	public byte 			round = 0;
	public byte 			halted;
	public byte 			levelChoice = 0;
	public byte 			resultFlag = 0;
	public byte 			startPending = 0;
	public int 				bgScroll;
	public byte 			introCount = 0;
	public char[] 			currentName;
	public char[] 			slotNames;
	public char[] 			highScoreNames;
	public char[] 			entryName;
	public char[] 			player1Name;
	public char[] 			player2Name;
	public int 				slot;
	public byte 			rulesPage;
	public byte 			helpPage;
	public byte 			confirmAction;
	public byte 			tableIndex;
	public byte 			textOffset;
	public byte 			overwriteConfirmed;
	public byte 			resultsState;
	public byte 			namingPlayer;
	public byte 			shownFocus;
	public byte 			tutorialStep;
	public int 				portraitFrame;
	public int 				portraitWidth;
	public int 				portraitHeight;
	public int[] 			opponentTitles;
	public int[] 			opponentNames;
	public byte 			colorScheme = 0;
	public byte 			gameMode2 = 0;
	public byte 			resultDelta = 0;
	public byte 			choice;
	public byte 			resultValue;
	public byte[] 			roundScores;
	public byte[] 			highScores;
	public byte[] 			saveData;
	public long 			introStart;
	public int 				screen = 1;
	public int 				prevScreen = 0;
	public int 				nextScreen = 1;
	public int 				fromScreen;
	public int 				playTitleMusic;
	public byte 			animMode = 0;
	public byte 			inputReady = 0;
	public byte 			lastChoice = 0;
	public int 				animTime = 0;
	public int 				focusedItem = 1;
	public int 				itemCount = 1;
	public int 				scrollOffset = 0;
	public int 				transitionTick = 0;
	public int[] 			itemPositions;
	public int[] 			itemSizes;
	public int[] 			savedFocus;
	public Image[] 			images;
	public int 				cursorFrame;
	public int 				selectFrame;
	public int 				confirmMenu = 0;
	public int 				rankIndex;
	public int 				frameSpeed = 2;
	public int 				slideOffset;
	public int 				listOffset;
	public int 				drawFlags = 0;
	public int[] 			screenFlags;
	public int 				cursorPos;
	public StringBuffer 	inputText;
	public StringBuffer[][] pageTexts;
	private GameMidlet 		app;
	public boolean 			exitRequested = false;
	public int 				hideCount = 0;

	public void render(Graphics g){
		blinkPhase++;
		this.graphics = g;
		bufferGraphics = g;
		this.graphics.setClip(0, 0, 176, 208);
		// Bits 1, 2 and 4 mark sounds, images and strings as loaded. The value 7 means all three
		// are done, and only then do screens run.
		if (flags != 7) {
			// loading phase: sounds, then images, then strings
			if(blinkPhase==0){
				this.graphics.setColor(-1);
				this.graphics.fillRect(0, 0, 176, 208);
			}
			// Delay is zero while loading so each load step follows at once. The saved value is
			// restored only when all three stages are done.
			long savedDelay = frameDelay;
			frameDelay = 0L;
			// Total steps over all three stages, used as the bar's maximum.
			int totalHeight = getImageSlotCount() + getStringSlotCount() + getTrackSoundCount();
			if ((flags & 1) == 0) {
				if (loadNextSound()) {
					// Set to count-1 for the same reason: the increment at line 172 lands it on
					// the sound count.
					loadProgress = getTrackSoundCount() - 1;
					flags |= 1;
				}
			} else if ((flags & 2) == 0) {
				// Progress never falls below the stage already finished, even if a stage returns
				// early.
				if (loadProgress < getTrackSoundCount()) 
					loadProgress = getTrackSoundCount();
				if (loadNextImage()) {
					loadProgress = getImageSlotCount() - 1;
					loadProgress += getTrackSoundCount();
					flags |= 2;
				}
			} else if ((flags & 4) == 0) {
				if (loadProgress < getTrackSoundCount() + getImageSlotCount())
					loadProgress = getTrackSoundCount() + getImageSlotCount();
				if (loadNextString()) 
					flags |= 4;
			}
			if (flags == 7) {
				// Set one short of the total because line 172 still adds one, so the bar ends
				// exactly full. blinkPhase -1 becomes 0 on the next frame's increment, which
				// repaints the screen and the soft keys.
				loadProgress = totalHeight - 1;
				blinkPhase = -1;
				frameDelay = savedDelay;
			}
			loadProgress++;
			drawProgressBar(0, 188, 176, 20, loadProgress, totalHeight, 0, 0, this.graphics);
		} else {
			// Snapshot of hideCount. exitRequested is cleared at the end only if no hide happened
			// during this frame, so a hide that arrives mid-frame still forces a repaint on the
			// next.
			int k = hideCount;
			if(exitRequested) 
			{ 
				this.graphics.setColor(-1);
				this.graphics.fillRect(0, 0, 176, 208); 
				resetKeys();
				blinkPhase=0;
			}
			// A screen change resets keys and sets blinkPhase to 0, so the screen's first-frame
			// setup and the soft key bar run again.
			if (prevScreen != screen) {
				resetKeys();
				prevScreen = screen;
				blinkPhase = 0;
			}
			frameDelay = 100L;
			if(screen!=0){
				updateFrame();
				frameDelay = 40L;
				if(blinkPhase==0){
					setLanguage(lastChoice);
					animTime=0;
					inputReady=0;
					animMode=0;
				}
				// animMode 0 is entering, 1 is interactive, 2 is leaving. A screen becomes
				// interactive only after it sets inputReady, and then after 10 frames, a key, or
				// flag 0x80.
				if(animMode==0){
					drawFlags = screenFlags[screen];
					if(inputReady==1&&(animTime>10||keyState2!=0||(drawFlags&0x80)!=0)){
						resetKeys();
						animMode=1;
						keyState2=0;
					}
				}
				else if(animMode==2&&(animTime==5||keyState2!=0||(drawFlags&0x100)!=0)){
					animTime=5;
					keyState2=0;
				}

				// Flags 0x800 or 0x200 let drawing use the full 208 px. Otherwise the bottom 16 px
				// stay reserved for the soft key bar.
				int clipHeight = 208;
				if((drawFlags&0xa00)==0)
					clipHeight = 192;
				setClip(0, 0, 176, clipHeight);
				this.graphics.setClip(0, 0, 176, clipHeight);
				if((drawFlags&2)!=0){
					setClip(0, 0, 176, 192);
					this.graphics.setClip(0, 0, 176, 192);
					// bgScroll cycles 0..64 and tiles are 64 px. Starting at x -64 and running y
					// up to 272 keeps the diagonal shift covering the whole area.
					if(bgScroll<64)
						bgScroll++;
					else
						bgScroll=0;
					for(int tileX=-64;tileX<176;tileX+=64){
						for(int tileY=0;tileY<272;tileY+=64){
							drawFrame(tileX+bgScroll, tileY-bgScroll, 262144,this.graphics,bufferGraphics);
						}
					}
					setClip(0, 0, 176, clipHeight);
					this.graphics.setClip(0, 0, 176, clipHeight);
				}
				if((drawFlags&1)!=0)
					drawFrame(0, 0, 720896,this.graphics,bufferGraphics);

				if((drawFlags&0x800)!=0){
					int iMaxSize = 208;
					if((drawFlags&0x200)==0){
						iMaxSize-=16;
					}
					this.graphics.setClip(0, 0, 176, iMaxSize);
					setClip(0, 0, 176, iMaxSize);
				}
				else
				{
					// The clip top follows scrollOffset and the height shrinks by the same amount,
					// so the bottom edge stays at 208, or 192 with the soft key bar.
					int iMaxSize = 208-scrollOffset;
					if((drawFlags&0x200)==0){
						iMaxSize-=16;
					}
					this.graphics.setClip(0, scrollOffset, 176, iMaxSize);
					setClip(0, scrollOffset, 176, iMaxSize);
				}
				if(exitRequested){
					redraw=1;
				}

				// Screen 22 only re-enters help (6) or rules (7), so the next page gets a fresh
				// first frame with the new page index. Screen 35 does the same for the high score
				// table.
				if(screen==22){
					if(fromScreen==7){
						nextScreen = 7;
						screen = 7;
					}
					else{
						nextScreen = 6;
						screen = 6;
					}
				}
				if(screen==35){
					nextScreen = 20;
					screen = 20;
				}

				int iSelected = 0;
				if(screen==1)
				{
					if(animTime==0){
						getImageSlot(2);
						getImageSlot(4);
						cursorFrame = 262145;
						selectFrame = 262145;
						roundScores = new byte[8];
					}
					if(introCount==1){
						introCount=0;
						nextScreen = 25;
						screen = 25;
					}else if(animTime==1&&animMode==0){
						setText(null,null);
						this.graphics.setColor(3383021);
						this.graphics.fillRect(0,0,176,208);
						drawFrame(88,104, 131072+introCount,this.graphics,bufferGraphics);
						introStart = System.currentTimeMillis();
					}else if(animTime>0&&System.currentTimeMillis()-introStart>=2000L){
						introCount++;
						animTime=0;
					}
				}
				else if(screen==2){
					if(animTime==0&&animMode==0){
						// Music restarts only when the screen is not being redrawn after a hide.
						playTitleMusic = exitRequested?0:1;
						getImageSlot(3);
						setText(getString(1),null);
						if(playTitleMusic==1){
							stopSound(0);
							playSound(0,0,volume,1);
						}
						inputReady=1;
					}
					if(animTime==1&&animMode==1){
						this.graphics.setColor(16777215);
						this.graphics.fillRect(0,0,176,208);
						drawFrame(88,96, 196608,this.graphics,bufferGraphics);
					}
					if((keyState2&0x10)!=0){
						setVolumeFlag(false);
						// From the main menu only nextScreen is set, so the leaving transition
						// plays. Otherwise image 3 is released and the menu is entered at once.
						if(fromScreen==3){
							nextScreen = 3;
						}
						else{
							unloadImage(3);
							nextScreen = 3;
							screen = 3;
						}
					}
				}
				else if(screen==24||screen==25){
					// language selection
					if(animTime==0&&animMode==0){
						savedFocus[screen] = lastChoice;
						loadLanguageNames();
						for(int ix=0; ix<5; ix++)
							lines[ix] = new StringBuffer().append(pageTexts[0][ix]);

						if(fromScreen==8)
							setText(getString(3),getString(4));
						else
							setText(getString(3),null);
					}

					int selected = drawMenuItem(this.graphics,getPalette(18),0,5,1);

					if((keyState2&0x80)!=0&&fromScreen==8){
						nextScreen = 8;
					}
					else if((keyState2&0x10)!=0){
						// Strips bit 0x80, which results carry when nothing was confirmed (see
						// line 366).
						lastChoice = (byte)(selected&0x7f);
						unloadString(1);
						setLanguage(lastChoice);
						if(fromScreen==8)
							nextScreen = 8;
						else
							nextScreen = 11;
						dataLoader.setMode(0);
					}
				}
				else if(screen==11||screen==12){
					if(animTime==0&&animMode==0){
						setText(getString(3),null);
						// The list on screen 11 is one place ahead of volume: focus is volume+1,
						// and volume is read back as focusedItem-1.
						if(screen==11)
							savedFocus[11] = volume+1;
						else
							savedFocus[12] = volume;
					}
					int selected;
					if(screen==12)
						selected = drawMenuItem(this.graphics,getPalette(8),0,getPalette(8).length,1);
					else
						selected = drawMenuItem(this.graphics,getPalette(7),0,getPalette(7).length,1);
					// Volume changes only on a result without bit 0x80.
					if((selected&0x80)==0){
						if(screen==12)
							volume = focusedItem;
						else
							volume = focusedItem-1;
						if(fromScreen==8)
							nextScreen = 8;
						else
							nextScreen = 2;
						dataLoader.setMode(0);
					}
				}
				else if(screen==13)
				{
					if(animTime==0&&animMode==0){
						setText(getString(3),getString(4));
					}
					int selected = drawMenuItem(this.graphics,getPalette(9),0,getPalette(9).length,1);
					if((keyState2&0x80)!=0)
						nextScreen = 30;
					else if(selected>0&&selected<4){
						levelChoice = (byte)(selected-1);
						nextScreen = 14;
					}
				}
				else if(screen==23){
					if(animTime==0&&animMode==0){
						setText(getString(3),null);
						if(gameMode2!=3){
							if(gameMode2==2){
								if(flag==0)
									lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(getString(65548));
								else
									lines[0] = new StringBuffer().append(getString(65549));
							}
							else if(flag==0)
								lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(getString(65548));
							else
								lines[0] = new StringBuffer().append(getString(65549));
						}
						else if(colorScheme==0){
							if(playerSide==0)
								lines[0] = new StringBuffer().append(player1Name).append(" ").append(getString(65548));
							else
								lines[0] = new StringBuffer().append(player2Name).append(" ").append(getString(65548));
						}
						else if(playerSide==1)
							lines[0] = new StringBuffer().append(player1Name).append(" ").append(getString(65548));
						else
							lines[0] = new StringBuffer().append(player2Name).append(" ").append(getString(65548));
						activeItems = menuActions;
					}
					drawMenuItem(this.graphics,getPalette(18),0,1,1);
					if((keyState2&0x10)!=0){
						resetKeys();
						activeItems = gameActions;
						startPending = 1;
						nextScreen = 0;
						screen = 0;
					}
				}
				else if(screen==14)
				{
					if(animTime==0&&animMode==0){
						setText(getString(3),getString(4));
						choice=0;
					}
					// choice counts frames spent on this screen. Screen 15 uses its low bit to
					// pick between the two opponents of a level.
					choice++;

					drawMenuItem(this.graphics,getPalette(10),0,getPalette(10).length,1);
					// colorScheme 0 or 1 moves the side markers down by 0 or 48 px.
					int offsetC = 48*colorScheme;
					drawFrame(49, 72+(images[0].getHeight()>>1)+offsetC, 262147,this.graphics,bufferGraphics);
					drawFrame(116, 72+(images[0].getHeight()>>1)+offsetC, 262146,this.graphics,bufferGraphics);
					drawFrame(63, 64+(images[0].getHeight()>>1), 262150,this.graphics,bufferGraphics);
					drawFrame(63, 112+(images[0].getHeight()>>1), 262151,this.graphics,bufferGraphics);
					// Both left and right just toggle between the two colour schemes.
					if((keyState2&4)!=0){
						if(colorScheme==0)
							colorScheme=1;
						else
							colorScheme=0;
					}
					if((keyState2&8)!=0){
						if(colorScheme==1)
							colorScheme=0;
						else
							colorScheme=1;
					}
					if((keyState2&0x80)!=0){
						if(gameMode2!=1&&gameMode2!=2){
							if(gameMode2==3&&fromScreen==28){
								namingPlayer = 1;
								nextScreen = 28;
							}
						}
						else if(fromScreen!=13&&(fromScreen!=15||gameMode2!=1)){
							if(fromScreen==30)
								nextScreen = 30;
							else
								nextScreen = 26;
						}
						else
							nextScreen = 13;
					}
					if((keyState2&0x10)!=0){
						if(gameMode2==3)
							nextScreen = 28;
						else
							nextScreen = 15;
					}
				}
				else if(screen==15)
				{
					if(animTime==0&&animMode==0){
						setText(getString(3),getString(4));

						if(gameMode2!=2){
							// levelChoice 0 maps to difficulty 0, 1 to difficulty 1 or 2, and 2 to
							// difficulty 3 or 4. difficulty indexes opponentNames, opponentTitles
							// and the portrait slot.
							if(levelChoice==0)
							{
								difficulty = 0;
							}else if(levelChoice==1)
							{
								if((choice&1)!=0)
									difficulty=1;
								else
									difficulty=2;
							}else if(levelChoice==2)
							{
								if((choice&1)!=0)
									difficulty=3;
								else
									difficulty=4;
							}
							lines[0] = new StringBuffer().append(getString(65586)).append(" ").append(getString(opponentNames[difficulty]));
						}
						if(gameMode2==2)
						{
							dataLoader.setMode(2);
							lines[0] = new StringBuffer().append(getString(65586)).append(" ").append(getString(opponentNames[difficulty]));
						}
						getImageSlot(6+difficulty);
						// The upper 16 bits of a frame id match the slot passed to getImageSlot.
						// Here that is slot 6+difficulty: difficulty 2 gives 8<<16 = 524288.
						portraitFrame = 393216+difficulty*65536;
						portraitWidth = 66;
						portraitHeight = 81;
					}

					if(gameMode2==2){
						drawMenuItem(this.graphics,getPalette(18),0,1,1);
					}
					else
					{
						drawMenuItem(this.graphics,getPalette(18),0,1,1);
					}
					drawFrame(88-(portraitWidth>>1),
								96-(portraitHeight>>1)+(images[0].getHeight()>>1),
								portraitFrame,this.graphics,bufferGraphics);
					if((keyState2&0x80)!=0){
						if(fromScreen==30)
							nextScreen = 30;
						else if(gameMode2==2){
							if(fromScreen!=21||fromScreen!=19||fromScreen!=16)
								nextScreen = 26;
						}
						else
							nextScreen = 14;
					}
					if((keyState2&0x10)!=0)
					{
						if(gameMode2==2){
							nextScreen = 16;
						}
						else{
							if(loaded==1)
								unloadGame();
							redraw = 1;
							nextScreen = 0;
							screen = 0;
							unloadImage(4);
							unloadImage(6+difficulty);
						}
					}
				}
				else if(screen==16){
					if(animTime==0&&animMode==0){
						setText(getString(3),null);
						lines[0] = new StringBuffer().append(getString(65556)).append(" ").append(round+1).append("/3");
					}

					drawMenuItem(this.graphics,getPalette(18),0,1,1);
					if((keyState2&0x10)!=0){
						if(loaded==1)
							unloadGame();
						redraw = 1;
						nextScreen = 0;
						screen = 0;
						unloadImage(4);
						unloadImage(6+difficulty);
					}
				}
				else if(screen==18){
					if(animTime==0&&animMode==0){
						resultValue=0;
						activeItems=menuActions;
						setText(getString(3),null);
						getImageSlot(6+difficulty);
						if(gameMode2==2){
							round++;
							if(round==3)
							{
								// Even indices of roundScores hold the player's round scores and
								// odd indices the opponent's, over three rounds.
								int playerTotal = roundScores[0]+roundScores[2]+roundScores[4];
								int opponentTotal = roundScores[1]+roundScores[3]+roundScores[5];
								int outcome;
								if(playerTotal>opponentTotal)
								{
									outcome=0;
									// resultValue is added to portraitFrame to pick the overlay
									// frames: 1 after a win, 3 after a loss, 0 for none.
									resultValue = 1;
									resultDelta = 1;
								}
								else if(playerTotal<opponentTotal)
								{
									outcome=1;
									resultValue = 3;
									resultDelta = -1;
								}
								else
								{
									// A tie counts like a loss for resultDelta, so the tournament
									// level is replayed rather than advanced.
									outcome=2;
									resultValue = 0;
									resultDelta = -1;
								}
								if(outcome==0)
									lines[0] = new StringBuffer().append(getString(opponentTitles[difficulty])).append(" ").append(getString(65573));
								else if(outcome==1)
									lines[0] = new StringBuffer().append(getString(opponentTitles[difficulty])).append(" ").append(getString(65574));
								else if(outcome==2)
									lines[0] = new StringBuffer().append(getString(65572));
							}
						}
					}

					if(gameMode2==2){
						if(round==3){
							drawMenuItem(this.graphics,getPalette(18),0,1,1);
						}
						else if(resultFlag==1) {
							drawMenuItem(this.graphics,getPalette(12),0,getPalette(12).length,1);
							resultValue = 3;
						}
						else
						{
							drawMenuItem(this.graphics,getPalette(11),0,getPalette(11).length,1);
							resultValue = 1;
						}
					}
					else if(resultFlag==1) {
						drawMenuItem(this.graphics,getPalette(12),0,getPalette(12).length,1);
						resultValue = 3;
					}
					else
					{
						drawMenuItem(this.graphics,getPalette(11),0,getPalette(11).length,1);
						resultValue = 1;
					}

					drawFrame(88-(portraitWidth>>1),
								96-(portraitHeight>>1)+(images[0].getHeight()>>1),
								portraitFrame,this.graphics,bufferGraphics);
					if(resultValue!=0){
						int portraitY = 96-(portraitHeight>>1)+(images[0].getHeight()>>1);
						drawFrame(88-(portraitWidth>>1), portraitY, portraitFrame+resultValue,this.graphics,bufferGraphics);
						if(resultFlag==0){
							// While resultFlag is 0, the second overlay sits 1 px lower on three
							// of every four frames.
							if((animTime&3)!=0)
								drawFrame(88-(portraitWidth>>1), portraitY+1, portraitFrame+resultValue+1,this.graphics,bufferGraphics);
							else
								drawFrame(88-(portraitWidth>>1), portraitY, portraitFrame+resultValue+1,this.graphics,bufferGraphics);
						}
						else
							drawFrame(88-(portraitWidth>>1), portraitY, portraitFrame+resultValue+1,this.graphics,bufferGraphics);
					}
					if((keyState2&0x10)!=0)
						nextScreen = 19;
				}
				else if(screen==3)
				{
					if(animTime==0&&animMode==0){
						setText(getString(3),getString(4));
						getImageSlot(4);
					}

					int selected = drawMenuItem(this.graphics,getPalette(0),0,getPalette(0).length,1);
					if((keyState2&0x80)!=0)
						nextScreen = 2;
					else if(selected==0)
					{
						nextScreen = 30;
					}
					else if(selected==1)
					{
						// Both player names start as "AAA" before two-player name entry.
						player2Name[0] = 'A';
						player1Name[0] = 'A';
						player2Name[1] = 'A';
						player1Name[1] = 'A';
						player2Name[2] = 'A';
						player1Name[2] = 'A';
						gameMode2 = 3;
						namingPlayer = 1;
						nextScreen = 28;
					}
					else if(selected==2)
					{
						nextScreen = 8;
					}
					else if(selected==3)
					{
						nextScreen = 5;
					}
					else if(selected==4)
					{
						confirmMenu = 4;
						nextScreen = 27;
					}
				}
				else if(screen==30){
					if(animTime==0&&animMode==0){
						setText(getString(3),getString(4));
						getImageSlot(4);
						// Step 17 finishes the tutorial, so it restarts from step 0 with focus on
						// the first item.
						if(tutorialStep==17)
						{
							tutorialStep = 0;
							savedFocus[screen] = 0;
						}
					}

					int selected = drawMenuItem(this.graphics,getPalette(1),0,getPalette(1).length,1);
					if((keyState2&0x80)!=0){
						nextScreen = 3;
					}
					else if(selected==0){
						gameMode2=0;
						tutorialStep=0;
						colorScheme=0;
						if(loaded==1){
							unloadGame();
						}
						newGame(2);
						resetKeys();
						activeItems = gameActions;
						difficulty=0;
						nextScreen = 0;
						screen = 0;
						unloadImage(4);
					}
					else if(selected==1){
						gameMode2=1;
						nextScreen = 13;
					}else if(selected==2){
						gameMode2=2;
						nextScreen = 26;
					}
				}
				else if(screen==4)
				{
					if(animTime==0&&animMode==0){
						setText(getString(3),null);
					}
					drawMenuItem(this.graphics,getPalette(6),0,1,1);
					if((keyState2&0x10)!=0)
						nextScreen = 5;
				}
				else if(screen==6){
					if(animTime==0&&animMode==0){
						setText(getString(3),getString(4));
						if(helpPage==0)
							lines[0] = getString(65579);
						else if(helpPage==1)
							lines[0] = getString(65580);
						else if(helpPage==2)
							lines[0] = getString(65581);
					}
					drawMenuItem(this.graphics,getPalette(18),0,1,1);
					if((keyState2&0x10)!=0){
						helpPage++;
						if(helpPage==3){
							nextScreen = 5;
						}
						else{
							nextScreen = 22;
						}
					}
					if((keyState2&0x80)!=0){
						nextScreen = 5;
					}
				}
				else if(screen==7){
					if(animTime==0&&animMode==0){
						setText(getString(3),getString(4));
						if(rulesPage==0)
							lines[0] = getString(65583);
						else if(rulesPage==1)
							lines[0] = getString(65584);
						else if(rulesPage==2)
							lines[0] = getString(65585);
					}
					drawMenuItem(this.graphics,getPalette(18),0,1,1);
					if((keyState2&0x10)!=0)
					{
						rulesPage++;
						if(rulesPage==3){
							nextScreen = 5;
						}else{
							nextScreen = 22;
						}
					}
					if((keyState2&0x80)!=0){
						nextScreen = 5;
					}
				}
				else if(screen==26){
					// save slot selection
					if(animTime==0&&animMode==0){
						setText(getString(3),getString(4));
						for(int n=0; n<3; n++)
						{
							lines[n] = new StringBuffer();
							// Each save slot takes 15 bytes starting at offset 57, so slot 2
							// checks byte 87. A value of 1 shows a fixed string in place of the
							// slot's name.
							if(saveData[n*15+57]!=1)
							{
								for(int m=0; m<3; m++)
									lines[n].append(slotNames[n*3+m]);
							}
							else
								lines[n].append(getString(65588));
						}
					}

					int selected = drawMenuItem(this.graphics,getPalette(18),0,3,1);
					if(selected==-1){
						nextScreen = 3;
					} else if(0<=selected&&selected<3)
					{
						if(slot!=selected)
							slot=selected;
						dataLoader.select(slot);
						for(int m=0; m<3; m++)
							currentName[m] = slotNames[slot*3+m];
						// Until overwriting is confirmed, a chosen slot first goes to confirm
						// screen 27 with palette 5.
						if(overwriteConfirmed==0)
						{
							confirmMenu = 5;
							nextScreen = 27;
						}else
							nextScreen = 28;
					}
				}
				else if(screen==27){
					if(animTime==0){
						setText(getString(3),getString(4));
						savedFocus[screen] = 0;
					}
					int selected = drawMenuItem(this.graphics,getPalette(confirmMenu),0,getPalette(confirmMenu).length,1);
					if(fromScreen==3){
						if(selected==1)
							app.state = 0;
						else if(selected==0||selected==-1)
							nextScreen = 3;
					}
					else if(fromScreen==8){
						nextScreen = 8;
					}
					else if(fromScreen==26){
						if((keyState2&0x80)!=0)
							nextScreen = 26;
						if(selected==0)
							nextScreen = 15;
						else if(selected==1){
							overwriteConfirmed = 1;
							nextScreen = 28;
						}
					}
				}
				else if(screen==17) {
					if(animTime==0&&animMode==0){
						setText(getString(3),null);
						lines[0] = new StringBuffer().append(getString(65577));
						getImageSlot(4);
					}

					drawMenuItem(this.graphics,getPalette(18),0,1,1);
					drawFrame(88,96+(images[0].getHeight()>>1), 327680,this.graphics,bufferGraphics);
					if((keyState2&0x10)!=0)
						nextScreen = 3;
				}
				else if(screen==19){
					// results of a game or tournament round
					if(animTime==0&&animMode==0){
						setText(getString(3),null);
						// Shift binds looser than minus, so this is (round-1)*2: the player's
						// score of the round just finished, since screen 18 already advanced
						// round. For example, after round 2 it compares index 2 with index 3.
						if(gameMode2==2&&roundScores[round-1<<1]>roundScores[(round-1<<1)+1])
							playSound(2,0,volume,1);
						if(gameMode2==3)
							playSound(2,0,volume,1);
						if(gameMode2==1&&roundScores[0]>roundScores[1])
							playSound(2,0,volume,1);
						activeItems = menuActions;
						slideOffset = 0;
						focusedItem = 0;
						resultsState = 1;
						if(resultsState==1){
							if(gameMode2==2){
								dataLoader.setMode(2);
								lines[0] = new StringBuffer().append(getString(65575)).append(getString(opponentTitles[difficulty]));
								lines[6] = new StringBuffer().append(getString(opponentNames[difficulty]));
								// Scores of rounds not yet played show as "---". round counts
								// finished rounds here.
								if(round<2)
									lines[3] = new StringBuffer().append("---");
								else
									lines[3] = new StringBuffer().append(roundScores[2]);
								if(round<3)
									lines[4] = new StringBuffer().append("---");
								else
									lines[4] = new StringBuffer().append(roundScores[4]);
								lines[5] = new StringBuffer().append(roundScores[0]+roundScores[2]+roundScores[4]);
								lines[7] = new StringBuffer().append(roundScores[1]);
								if(round<2)
									lines[8] = new StringBuffer().append("---");
								else
									lines[8] = new StringBuffer().append(roundScores[3]);
								if(round<3)
									lines[9] = new StringBuffer().append("---");
								else
									lines[9] = new StringBuffer().append(roundScores[5]);
								lines[10] = new StringBuffer().append(roundScores[1]+roundScores[3]+roundScores[5]);
							}
							else{
								lines[0] = new StringBuffer().append(getString(65575));
								lines[2] = new StringBuffer().append(roundScores[0]);
								lines[3] = new StringBuffer().append(getString(opponentNames[difficulty]));
								lines[4] = new StringBuffer().append(roundScores[1]);
							}
							if(gameMode2!=0&&gameMode2!=1){
								if(gameMode2==3){
									if(namingPlayer==1)
										lines[1] = new StringBuffer().append(player2Name);
									else
										lines[1] = new StringBuffer().append(player1Name);
								}
								else
									lines[1] = new StringBuffer().append(slotNames[slot*3]).append(slotNames[slot*3+1]).append(slotNames[slot*3+2]);
							}
							else
								lines[1] = new StringBuffer().append(getString(65547));
							lines[2] = new StringBuffer().append(roundScores[0]);
							if(gameMode2==3){
								if(namingPlayer==1)
									lines[3] = new StringBuffer().append(player1Name);
								else
									lines[3] = new StringBuffer().append(player2Name);
							}
						}
					}

					if(gameMode2==2)
						drawMenuItem(this.graphics,getPalette(18),0,11,1);
					else
						drawMenuItem(this.graphics,getPalette(18),0,5,1);
					if(resultsState==1)
						resultsState = 2;
					if(gameMode2==2){
						// Focus is capped at the last row: 5 for the tournament table, 3
						// otherwise.
						if(focusedItem>5)
							focusedItem = 5;
					}
					else if(focusedItem>3)
						focusedItem = 3;
					if((keyState2&0x10)!=0){
						if(gameMode2!=3){
							rankIndex = 0;
							// Finds the first of the three entries for this level that the score
							// beats. Setting n to 3 ends the loop. If none is beaten, rankIndex
							// stays 0 and the check below fails.
							for(int n=0; n<3; n++){
								if(playerScore>highScores[levelChoice*3+n]){
									rankIndex = n;
									n = 3;
								}
							}
							if(playerScore>highScores[levelChoice*3+rankIndex]){
								if(gameMode2==2){
									for(int n=0; n<3; n++)
										entryName[n] = slotNames[slot*3+n];
								}
								else{
									StringBuffer buffer = new StringBuffer().append("AAA");
									for(int n=0; n<3; n++)
										entryName[n] = buffer.charAt(n);
								}
								// shift lower entries down to make room for the new score
								if(rankIndex==0){
									highScores[levelChoice*3+2] = highScores[levelChoice*3+1];
									highScores[levelChoice*3+1] = highScores[levelChoice*3+0];
								}
								else if(rankIndex==1)
									highScores[levelChoice*3+2] = highScores[levelChoice*3+1];
								highScores[levelChoice*3+rankIndex] = playerScore;
								if(resultDelta==1){
									difficulty++;
									round = 0;
									resultDelta = 0;
									// A win clears the six round scores, a loss all eight.
									for(int n=0; n<6; n++)
										roundScores[n] = 0;
								}
								else if(resultDelta==-1){
									round = 0;
									resultDelta = 0;
									for(int n=0; n<8; n++)
										roundScores[n] = 0;
									dataLoader.setMode(2);
									nextScreen = 15;
								}
								nextScreen = 21;
							}
							else if(gameMode2==2){
								if(resultDelta==1){
									difficulty++;
									round = 0;
									resultDelta = 0;
									for(int n=0; n<6; n++)
										roundScores[n] = 0;
									// Beyond the last opponent, difficulty is held at 4 and play
									// goes to screen 17.
									if(difficulty>4){
										difficulty = 4;
										dataLoader.setMode(2);
										nextScreen = 17;
									}
									else{
										dataLoader.setMode(2);
										nextScreen = 15;
									}
								}
								else if(resultDelta==-1){
									round = 0;
									resultDelta = 0;
									for(int n=0; n<8; n++)
										roundScores[n] = 0;
									dataLoader.setMode(2);
									nextScreen = 15;
								}
								else
									nextScreen = 16;
							}
							else
								nextScreen = 30;
						}
						else
							nextScreen = 3;
					}
					if(iSelected==-1){
						unloadGame();
						activeItems = gameActions;
						redraw = 1;
						nextScreen = 0;
						screen = 0;
						unloadImage(4);
					}
				}
				else if(screen==20){
					// high score table
					if(animTime==0&&animMode==0){
						if(fromScreen==21)
							setText(getString(3),null);
						else
							setText(getString(3),getString(4));
						if(fromScreen==21){
							lines[0] = new StringBuffer().append(getString(65564+levelChoice));
							tableIndex = levelChoice;
						}
						else
							lines[0] = new StringBuffer().append(getString(65564+tableIndex));
						// Names take nine chars per table and scores three.
						int nameBase = 9*tableIndex;
						int scoreBase = 3*tableIndex;
						lines[1] = new StringBuffer().append(highScoreNames[0+nameBase]).append(highScoreNames[1+nameBase]).append(highScoreNames[2+nameBase]);
						lines[2] = new StringBuffer().append(highScoreNames[3+nameBase]).append(highScoreNames[4+nameBase]).append(highScoreNames[5+nameBase]);
						lines[3] = new StringBuffer().append(highScoreNames[6+nameBase]).append(highScoreNames[7+nameBase]).append(highScoreNames[8+nameBase]);
						lines[4] = new StringBuffer().append(highScores[0+scoreBase]);
						lines[5] = new StringBuffer().append(highScores[1+scoreBase]);
						lines[6] = new StringBuffer().append(highScores[2+scoreBase]);
					}
					drawMenuItem(this.graphics,getPalette(18),0,7,1);
					if(animMode==1){
						int iconX = 81;
						int iconOffset = (images[0].getHeight()>>1)-7;
						// Level icons go beside rows 3, 5 and 7, only while the screen is
						// interactive.
						drawFrame(iconX, itemPositions[3]+iconOffset+listOffset, 262152+tableIndex,this.graphics,bufferGraphics);
						drawFrame(iconX, itemPositions[5]+iconOffset+listOffset, 262152+tableIndex,this.graphics,bufferGraphics);
						drawFrame(iconX, itemPositions[7]+iconOffset+listOffset, 262152+tableIndex,this.graphics,bufferGraphics);
					}
					if(fromScreen==21){
						if((keyState2&0x10)!=0){
							if(difficulty>4){
								difficulty = 4;
								round = 0;
								dataLoader.setMode(2);
								nextScreen = 17;
							}
							else if(gameMode2!=1&&gameMode2!=0)
								nextScreen = 15;
							else
								nextScreen = 30;
						}
					}
					else{
						if((keyState2&0x10)!=0){
							// Tables 0..2 are shown in turn through screen 35. After the third,
							// play returns to screen 8.
							tableIndex++;
							if(tableIndex==3)
								nextScreen = 8;
							else
								nextScreen = 35;
						}
						if((keyState2&0x80)!=0)
							nextScreen = 8;
					}
				}
				else if(screen==21){
					// name entry for a new high score
					if(animTime==0&&animMode==0){
						setText(getString(3),null);
						lines[0] = new StringBuffer().append(getString(65545));
					}
					drawMenuItem(this.graphics,getPalette(14),0,getPalette(14).length,1);
					// Result 1 means the name is complete and -1 means cancelled. Other results
					// without bit 0x80 repaint the input line.
					int result = editText(entryName,3);
					if(result==1){
						// Nine name characters per level, three per rank. For example, levelChoice
						// 1 with rankIndex 0 writes chars 9..11 after moving 9..14 to 12..17.
						int nameBase = levelChoice*3*3;
						if(rankIndex==0){
							for(int n=0; n<3; n++)
								highScoreNames[n+nameBase+6] = highScoreNames[n+nameBase+3];
							for(int n=0; n<3; n++)
								highScoreNames[n+nameBase+3] = highScoreNames[n+nameBase+0];
						}
						else if(rankIndex==1){
							for(int n=0; n<3; n++)
								highScoreNames[n+nameBase+6] = highScoreNames[n+nameBase+3];
						}
						for(int n=0; n<3; n++)
							highScoreNames[n+nameBase+rankIndex*3] = inputText.charAt(n);
						dataLoader.setMode(1);
						nextScreen = 20;
					}
					else if((result&0x80)==0){
						frameSpeed = 1;
						lines[0] = inputText;
						drawMessage(this.graphics,65611,1,96+(images[0].getHeight()>>1),1,166,176);
						inputReady = 1;
					}
					updateInput(1);
					// The cursor blinks: drawn two frames, hidden two.
					if(animMode==1&&(animTime&2)==2){
						// font is static and the soft key bar sets it to small, so it is reset
						// here before measuring.
						font = Font.getFont(0, 0, 0);
						// Text is centred in item 0, so the cursor's x is the width of the text
						// before cursorPos plus the centring margin. For example, item width 150,
						// text width 30 and prefix width 10 give 10+60+itemPositions[0]-1.
						int stringWidth = font.stringWidth(inputText.toString());
						int cursorX = font.stringWidth(inputText.toString().substring(0, cursorPos))
								+ ((itemSizes[0]-stringWidth>>1)+itemPositions[0]-1);
						this.graphics.setColor(-1);
						// substring needs cursorPos to be below the input length.
						this.graphics.drawRect(cursorX-2, 96+(images[0].getHeight()>>1),
								font.stringWidth(inputText.toString().substring(cursorPos, cursorPos+1))+2, itemSizes[1]-2);
					}
				}
				else if(screen==28){
					// player or save slot name entry
					if(animTime==0&&animMode==0){
						setText(getString(3),getString(4));
						if(gameMode2==2)
							lines[0] = new StringBuffer().append(getString(65544));
						if(gameMode2==3){
							if(namingPlayer==1)
								lines[0] = new StringBuffer().append(getString(65545));
							else
								lines[0] = new StringBuffer().append(getString(65546));
						}
					}
					drawMenuItem(this.graphics,getPalette(18),0,1,1);
					int result;
					if(gameMode2==3){
						if(namingPlayer==1)
							result = editText(player1Name,3);
						else
							result = editText(player2Name,3);
					}
					else
						result = editText(currentName,3);
					if(result==1){
						for(int n=0; n<3; n++){
							currentName[n] = inputText.charAt(n);
							if(gameMode2==2)
								slotNames[n+slot*3] = inputText.charAt(n);
							if(gameMode2==3){
								if(namingPlayer==1)
									player1Name[n] = inputText.charAt(n);
								else
									player2Name[n] = inputText.charAt(n);
							}
						}
						if(gameMode2==3){
							// In two-player mode, the first name leads to the colour choice. The
							// second starts the game directly.
							if(namingPlayer==1){
								namingPlayer = 2;
								nextScreen = 14;
							}
							else{
								if(loaded==1)
									unloadGame();
								redraw = 1;
								nextScreen = 0;
								screen = 0;
								unloadImage(4);
							}
						}
						else{
							// The slot's stored data is reset only when an overwrite was
							// confirmed.
							if(overwriteConfirmed==1)
								dataLoader.reset();
							nextScreen = 14;
							dataLoader.setMode(2);
						}
					}
					else if(result==-1){
						if(gameMode2==3)
							nextScreen = 3;
						else
							nextScreen = 26;
					}
					else if((result&0x80)==0){
						frameSpeed = 1;
						lines[0] = inputText;
						drawMessage(this.graphics,65611,1,96+(images[0].getHeight()>>1),1,166,176);
						inputReady = 1;
					}
					updateInput(1);
					// Same blinking cursor as in screen 21.
					if(animMode==1&&(animTime&2)==2){
						font = Font.getFont(0, 0, 0);
						int stringWidth = font.stringWidth(inputText.toString());
						int cursorX = font.stringWidth(inputText.toString().substring(0, cursorPos))
								+ ((itemSizes[0]-stringWidth>>1)+itemPositions[0]-1);
						this.graphics.setColor(-1);
						this.graphics.drawRect(cursorX-2, 96+(images[0].getHeight()>>1),
								font.stringWidth(inputText.toString().substring(cursorPos, cursorPos+1))+2, itemSizes[1]-2);
					}
				}
				else if(screen==31){
					// in-game pause menu
					if(animTime==0&&animMode==0){
						setText(getString(3),null);
						slideOffset = 0;
						focusedItem = 0;
						activeItems = menuActions;
						shownFocus = (byte)focusedItem;
						confirmAction = 0;
						redraw = 1;
						savedFocus[screen] = 0;
					}
					if(loaded==1)
						drawBoard();
					int selected = drawMenuItem(this.graphics,getPalette(15),0,getPalette(15).length,1);
					// When focus moves, a redraw is flagged so the board under the menu repaints.
					if(shownFocus!=focusedItem){
						redraw = 1;
						shownFocus = (byte)focusedItem;
					}
					if(selected==0){
						redraw = 1;
						redraw = 2;
						resetKeys();
						activeItems = gameActions;
						nextScreen = 0;
						screen = 0;
					}
					else if(selected==1){
						confirmAction = 1;
						nextScreen = 32;
					}
					else if(selected==2){
						confirmAction = 2;
						nextScreen = 32;
					}
				}
				else if(screen==34){
					// tutorial step
					if(animTime==0&&animMode==0){
						setText(getString(3),null);
						activeItems = menuActions;
						savedFocus[screen] = 0;
						lines[0] = getString(tutorialTexts[tutorialStep]);
					}
					if(loaded==1)
						drawBoard();
					drawMenuItem(this.graphics,getPalette(18),0,1,1);
					// Steps 3, 5 and 9 also mark a spot on the board.
					if(tutorialStep==3)
						drawHighlight(78, itemPositions[1]+textOffset-60, 3, 4, 0, 10);
					if(tutorialStep==5)
						drawHighlight(78, itemPositions[1]+textOffset-60, 5, 4, 0, 10);
					if(tutorialStep==9)
						drawHighlight(68, itemPositions[1]+textOffset-60, 11, 4, 0, 10);
					if((keyState2&0x10)!=0){
						setText(getString(0),null);
						// The next tutorial step begins with stepTimer at 0 back on the board.
						tutorialStep++;
						stepTimer = 0;
						redraw = 1;
						resetKeys();
						activeItems = gameActions;
						nextScreen = 0;
						screen = 0;
					}
				}
				else if(screen==32){
					// confirmation for leaving the game
					if(animTime==0&&animMode==0){
						redraw = 1;
						if(loaded==1)
							drawBoard();
						shownFocus = (byte)focusedItem;
					}
					if(loaded==1)
						drawBoard();
					int selected = drawMenuItem(this.graphics,getPalette(4),0,getPalette(4).length,1);
					if(shownFocus!=focusedItem){
						redraw = 1;
						shownFocus = (byte)focusedItem;
					}
					if(confirmAction==1){
						if(selected==1){
							nextScreen = 3;
							screen = 3;
						}
						else if(selected==0){
							nextScreen = 31;
							screen = 31;
						}
					}
					else if(confirmAction==2){
						if(selected==0){
							nextScreen = 31;
							screen = 31;
						}
						else if(selected==1){
							// loaded is cleared before shutdown and before app.state is set to 0.
							loaded = 0;
							shutdown();
							app.state = 0;
						}
					}
				}
				else if(screen==33){
					// final score of both sides
					if(animTime==0&&animMode==0){
						if(loaded==1)
							drawBoard();
						slideOffset = 0;
						focusedItem = 0;
						if(gameMode2!=3){
							if(gameMode2==2){
								if(colorScheme==0){
									if(playerSide==1){
										lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(opponentScore);
										lines[1] = new StringBuffer().append(slotNames[slot*3]).append(slotNames[slot*3+1]).append(slotNames[slot*3+2]).append(" ").append(playerScore);
									}
									else{
										lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(playerScore);
										lines[1] = new StringBuffer().append(slotNames[slot*3]).append(slotNames[slot*3+1]).append(slotNames[slot*3+2]).append(" ").append(opponentScore);
									}
								}
								else if(playerSide==1){
									lines[1] = new StringBuffer().append(slotNames[slot*3]).append(slotNames[slot*3+1]).append(slotNames[slot*3+2]).append(" ").append(opponentScore);
									lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(playerScore);
								}
								else{
									lines[1] = new StringBuffer().append(slotNames[slot*3]).append(slotNames[slot*3+1]).append(slotNames[slot*3+2]).append(" ").append(playerScore);
									lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(opponentScore);
								}
							}
							else if(colorScheme==0){
								if(playerSide==1){
									lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(opponentScore);
									lines[1] = new StringBuffer().append(getString(65547)).append(" ").append(playerScore);
								}
								else{
									lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(playerScore);
									lines[1] = new StringBuffer().append(getString(65547)).append(" ").append(opponentScore);
								}
							}
							else if(playerSide==1){
								lines[1] = new StringBuffer().append(getString(65547)).append(" ").append(opponentScore);
								lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(playerScore);
							}
							else{
								lines[1] = new StringBuffer().append(getString(65547)).append(" ").append(playerScore);
								lines[0] = new StringBuffer().append(getString(opponentNames[difficulty])).append(" ").append(opponentScore);
							}
						}
						else if(colorScheme==0){
							if(playerSide==1){
								lines[0] = new StringBuffer().append(player2Name).append(" ").append(opponentScore);
								lines[1] = new StringBuffer().append(player1Name).append(" ").append(playerScore);
							}
							else{
								lines[0] = new StringBuffer().append(player2Name).append(" ").append(playerScore);
								lines[1] = new StringBuffer().append(player1Name).append(" ").append(opponentScore);
							}
						}
						else if(playerSide==1){
							lines[0] = new StringBuffer().append(player1Name).append(" ").append(opponentScore);
							lines[1] = new StringBuffer().append(player2Name).append(" ").append(playerScore);
						}
						else{
							lines[0] = new StringBuffer().append(player1Name).append(" ").append(playerScore);
							lines[1] = new StringBuffer().append(player2Name).append(" ").append(opponentScore);
						}
					}
					drawMenuItem(this.graphics,getPalette(18),0,2,1);
					// Bit 0x2000 leaves the final score for the board.
					if((keyState2&0x2000)!=0){
						redraw = 1;
						nextScreen = 0;
						screen = 0;
					}
				}
				else if(screen==8){
					if(animTime==0&&animMode==0){
						setText(getString(3),getString(4));
					}
					int selected = drawMenuItem(this.graphics,getPalette(3),0,getPalette(3).length,1);
					if((keyState2&0x80)!=0){
						nextScreen = 3;
					}
					else if(selected==0)
					{
						nextScreen = 24;
					}
					else if(selected==1)
					{
						nextScreen = 12;
					}
					else if(selected==2)
					{
						tableIndex = 0;
						nextScreen = 20;
					}
				}
				else if(screen==29){
					if(animTime==0&&animMode==0){
						setText(getString(3),null);
					}
					drawFrame(58,79, 262148,this.graphics,bufferGraphics);
					drawFrame(37,183, 262149,this.graphics,bufferGraphics);
					if((keyState2&0x10)!=0){
						nextScreen = 4;
					}
				}
				else if(screen==5){
					if(animTime==0&&animMode==0){
						setText(getString(3),getString(4));
					}
					int selected = drawMenuItem(this.graphics,getPalette(2),0,getPalette(2).length,1);
					if(selected==-1){
						nextScreen = 3;
					}
					else if(selected==0){
						rulesPage = 0;
						lines[0] = getString(65587);
						nextScreen = 7;
					}
					else if(selected==1){
						helpPage = 0;
						lines[0] = getString(65589);
						nextScreen = 6;
					}
					else if(selected==2){
						nextScreen = 29;
					}
				}

				// Each frame while leaving halves the slide offset. At animTime 5 the next screen
				// takes over with fresh counters.
				if(animMode==2)
				{
					slideOffset>>=1;
					if(animTime==5)
					{
						// screen transition finished
						slideOffset=0;
						inputReady=0;
						fromScreen = screen;
						screen = nextScreen;
						animTime=0;
						animMode=0;
						transitionTick=0;
						// nextInt()%4 can be negative in Java, so the sign is dropped below to
						// keep frameSpeed in 0..3.
						frameSpeed = random.nextInt()%4;
						if(frameSpeed<0)
							frameSpeed=-frameSpeed;
					}
				}
				if((drawFlags&0x200)==0){
				}
				// Frames since the screen or animation mode last changed.
				animTime++;
				if(screen==0)
				{
					drawFlags = 1024;
					this.graphics.setClip(0, 0, 176, 208);
					setClip(0, 0, 176, 208);
					// Coming back from the pause menu keeps the soft keys and prevScreen, so the
					// one-time game start is not run again.
					if(fromScreen!=31)
						setText(null,null);
					prepareBoard(0);
					releaseImages();
					unloadImage(2);
					stopSound(1);
					if(fromScreen!=31)
					{
						prevScreen = 0;
						// -1 becomes 0 on the next frame's increment, which runs the start block
						// at line 1492.
						blinkPhase = -1;
					}
				}
				else if(nextScreen!=screen)
				{
					// Focus is saved per screen so returning restores it.
					savedFocus[screen] = focusedItem;
					if(animMode!=2)
					{
						animMode=2;
						animTime=0;
					}
				}
				else if(focusedItem!=itemCount)
					itemCount=focusedItem;
			}
			else{
				// in-game
				releaseResources();
				// The first in-game frame loads image slots 0 and 1 and the game data. blinkPhase
				// -1 brings the start block on the next frame.
				if(loaded==0){
					activeItems = gameActions;
					getImageSlot(0);
					getImageSlot(1);
					setClip(0, 0, 176, 208);
					loadResources();
					initGame();
					loaded=1;
					blinkPhase = -1;
					halted=0;
					drawProgressBar(0,188,176,20,100,100,0,-16776961,this.graphics);
				}else{
					if(blinkPhase==0){
						this.graphics.setColor(16777215);
						this.graphics.fillRect(0,0,176,208);
						// done makes the start block run once per game.
						if(done==0){
							drawBoard();
							if(gameMode2!=3){
								if(colorScheme==0){
									flag =1;
									if(gameMode2==0){
										tutorialStep = 0;
										nextScreen = 34;
										screen = 34;
									}
									else if(gameMode2!=0){
										nextScreen = 23;
										screen = 23;
									}
								}
								else{
									// With colorScheme 1 the sides are swapped and flag is
									// cleared. The AI is started at line 1566 only when flag is 0,
									// and never in modes 0 or 3.
									switchPlayer();
									flag=0;
									startPending = 1;
								}
							}
							if(gameMode2==3){
								if(colorScheme==1)
									switchPlayer();
								if(gameMode2!=0){
									nextScreen = 23;
									screen = 23;
								}
							}
							done=1;
						}
					}

					if(exitRequested)
						redraw=1;
					if(halted==0){
						if((keyState2&0x80)!=0)
						{
							screen=31;
							nextScreen=31;
						}
						aiState = (byte)ai.getState();
						// Input is handled only while the AI is not in state 1 and the spinner has
						// wrapped back to 0. So each spinner cycle 0..3 finishes before the board
						// takes keys again.
						if(aiState!=1&&spinner==0)
						{
							handleInput();
							drawBoard();
						}
						else{
							// busy indicator while the opponent is thinking
							spinner++;
							if(spinner>3) {
								spinner=0;
							}
							this.graphics.setColor(10672638);
							// Shift binds looser than minus, so this is half the space below
							// boardTop, less 18, which centres the 38 px box. For example,
							// boardTop 40 gives 83-18=65, so the box starts at y 105.
							int spinnerTop = (206-boardTop>>1)-18;
							this.graphics.fillRect(69,boardTop+spinnerTop,39,38);
							drawFrame(69,boardTop+spinnerTop,13+spinner,this.graphics,bufferGraphics);
							if(aiState==0&&spinner>0&&redraw==0)
								refreshBoard();
							if(redraw==1&&hasLink==1)
								drawBoard();
						}
						// aiStarted makes this start run once, the first time the AI reports state
						// 0.
						if(aiStarted==0&&aiState==0){
							ai.start();
							aiStarted=1;
							aiCounter=0;
						}
						if(startPending==1){
							startPending=0;
							redraw=1;
							drawBoard();
							if(gameMode2!=3&&gameMode2!=0&&flag==0)
								ai.start();
						}
					}
					else if((keyState2&0x80)!=0)
					{
						screen=31;
						nextScreen=31;
					}
				}
				frameDelay = 100L;
			}
			if(k==hideCount)
				exitRequested=false;
		}
		// Soft key labels are painted only on a screen's first frame: bodyText right-aligned, text
		// left-aligned, on the 16 px bar at y 192.
		if(blinkPhase==0){
			// soft key labels
			if(bodyText!=null||text!=null){
				this.graphics.setColor(-1);
				this.graphics.setClip(0, 192, 176, 16);
				this.graphics.fillRect(0, 192, 176, 16);
				this.graphics.setColor(0);
				font = Font.getFont(0, 0, 8);
				this.graphics.setFont(font);
			}
			if(bodyText!=null)
				this.graphics.drawString(bodyText.toString(),174,194,Graphics.TOP|Graphics.RIGHT);
			if(text!=null)
				this.graphics.drawString(text.toString(),2,194,Graphics.TOP|Graphics.LEFT);
		}
		// Graphics is only valid during this call, so the references are dropped.
		this.graphics = null;
		bufferGraphics = null;
	}
}
