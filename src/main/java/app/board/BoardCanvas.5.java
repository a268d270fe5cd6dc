package app.board;

import com.hellomoto.fullscreen.game.GAMECANVAS;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Board canvas: draws menu items and their frames, handles text entry,
// and loads and releases images and strings.
// Used here and declared elsewhere in the class:
//   resetKeys(), unloadTrack(boolean), drawWrappedText(...)
public class BoardCanvas extends GAMECANVAS implements Runnable
{
	static private final int NUM_STRING				= 3;
	static private final int COMMON_STRING			= -2;
    static private final int NUM_IMAGE              = 12;

    public long startTime;
    public boolean paused = false;

	public StringBuffer bodyText = null;
	public StringBuffer text = null;

    public int blinkPhase = 0;

    public Graphics g;
    public Graphics MASK_GRAPHICS;

	public int flags = 0;
	public int phase3 = 0;

    public byte[] dataBytes;
    public byte dataFlag;

	public int sequenceStep = 0;

    public static Font font; // game font
    public static int itemWidth;
	public static StringBuffer[] lines;
	public int[] itemX; // X position of item
	public int itemCount;
	public int keyState2;
	public int lastKey;
	public int charIndex;
	public int[] activeItems;
	public Random random;
	public int pendingCount;
	public int cursor;
	public int scroll;
	public int minRow;
	public byte phase;
	public short animY;
	public int lastScreen;

	public MoveSolver audio;
	public SoundEventListener dataLoader;

    public int[] levelTimes;
    public byte selectedRow;
    public byte actionCode;

    public byte colorScheme = 0;
    public byte gameMode2 = 0;

    // Managing different screen drawing cases
    public int screen = 1;

    // Animation Control
    public byte animMode = 0;
    public int animTime = 0; // time spent on this animation sequence
    public int focusedItem = 1; // indicates which item is chosen

    // positions and sizes of items
    public int[] itemTargetPos;
    public int[] itemCurPos;
    public int[] itemHeight;
    public Image[]	images2;

    public int fadeColor;
    public int fadeValue;
    public int frameSpeed = 2;
    public int[] itemAltX;
	public int scrollOffset2;
    public int drawFlags = 0;

    // text input state
    public int caretIndex;
    public StringBuffer inputBuffer;
    public int inputStartTime;
    public int lastDigitKey;
    public int[] savedRows;

    public byte[] imageSlotOwner;
    public short[][]	frameDataX;
	public short[][]	frameDataY;
	public short[][]	frameWidths;
	public short[][]	frameHeights;
	public short[][]	frameOffsetX;
	public short[][]	frameOffsetY;

	public Image[]	images;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int loadIndex = 0;

    public byte continueState;
    public byte[] continueFlags;
    public StringBuffer[][] pageTexts;
    public int stringLoadIndex = 0;
    public int[][] boardSize;

	private GameHost gameState;

    public boolean exitRequested = false;
    public int hideCount = 0;

    // Menu item initialization
    public int drawMenuItem( final Graphics graphics, int textIndex, int slot, int y, int align, int lineWidth, int areaWidth )
	{
		StringBuffer item = getString(textIndex);

		/* Find height of the string */
		final int strH = drawWrappedText(item, null, 88, 0, 16 | 1, 0, 0, 0, 16, lineWidth, 0, -1, 0, 0, 16755200) + 1;
		final int shadowW = strH;
		int itemH = strH + 4;
		final int shadowH = (itemH - shadowW) >> 1; // vertical text offset inside the frame

		// extra height for some entries of screen 34
		if( (actionCode == 3 || actionCode == 5 || actionCode == 9) && screen == 34)
		{
			if(actionCode == 3)
			{
				itemH += 30;
			}
			else if(actionCode == 5)
			{
				itemH += 40;
			}
			else if(actionCode == 9)
			{
				itemH += 50;
			}

			// The byte cast keeps only the low 8 bits, so heights over 127 wrap.
			this.selectedRow = (byte)itemH;
		}
        // + binds before >>, so itemWidth+6 is rounded up to a multiple of 8. For example, 100
        // becomes 112.
        int itemW = itemWidth + 6 + 7 >> 3 << 3;

		// adjustments for different screens
		if( (screen == 19) || (screen == 20) )
		{
			if( slot != 0 )
			{
				itemW = 44;
			}
			else if(itemW < 176 - (2*getFrameWidth(fadeColor)))
			{
				itemW = 176 - (2*getFrameWidth(fadeColor));
			}
		}
		else // other
		{
			// The minimum width leaves room for one side frame on each side of a 176-wide area.
			if(itemW < 176 - (2*getFrameWidth(fadeColor)))  itemW = 176 - (2*getFrameWidth(fadeColor));
		}

		if( align == 0 )
		{
			// Each slot uses two ints, x at slot<<1 and y at the next index.
			itemTargetPos[slot << 1] = 15; //final x location
		}
		else if( align == 2 )
		{
			itemTargetPos[slot << 1] = 166 - itemW - 5; //final x location
		}
		else
		{
			itemTargetPos[slot << 1] = (areaWidth - itemW) >> 1;
		}
		itemTargetPos[(slot << 1) + 1] = y; // final y location

		// slot indicates button number
		itemW = itemW + (1 << 1); // Width of frame
		itemH = itemH + (1 << 1); // Height of frame
		images2[slot] = Image.createImage(itemW, itemH);
		Graphics menuG = images2[slot].getGraphics();
		final Graphics g2 = menuG;

		/* ----- Base color and rect for ITEM ----- */
		// Color depends on screen, slot, colorScheme and gameMode2
		g2.setColor(0);
		g2.fillRect(0,0, images2[slot].getWidth(), images2[slot].getHeight());// clear main item

		if( screen == 19 )
		{
			if( slot != 0 ) // check for back button
			{
				if( gameMode2 == 2 )
				{
					if( colorScheme == 0 )
					{
						if( slot < 6 )
						{
							g2.setColor(16755200);
						}
						else
						{
							g2.setColor(7816379);
						}
					}
					else
					{
						if( slot < 6 )
						{
							g2.setColor(7816379);
						}
						else
						{
							g2.setColor(16755200);
						}
					}
				}
				else
				{
					if( colorScheme == 0 )
					{
						if( slot < 3 )
						{
							g2.setColor(16755200);
						}
						else
						{
							g2.setColor(7816379);
						}
					}
					else
					{
						if( slot < 3 )
						{
							g2.setColor(7816379);
						}
						else
						{
							g2.setColor(16755200);
						}
					}
				}
			}
		}
		else if( screen == 33 ) // setting color of menu item
		{
			if( gameMode2 != 3)
			{
				if( colorScheme == 0 ) // default
				{
					if( slot == 0 )
					{
						g2.setColor(7816379);
					}
					else
					{
						g2.setColor(16755200);
					}
				}
				else
				{
					if( slot == 0 )
					{
						g2.setColor(16755200);
					}
					else
					{
						g2.setColor(7816379);
					}
				}
			}
			else
			{
				if( slot == 0 )
				{
					g2.setColor(7816379);
				}
				else
				{
					g2.setColor(16755200);
				}
			}
		}
		else if( screen == 34 )
		{
			if( actionCode < 17 )
			{
				g2.setColor(7816379);
			}
			else
			{
				g2.setColor(16755200);
			}
		}
		else
		{
			g2.setColor(16755200);
		}

		g2.fillRect(0,0, images2[slot].getWidth() - 2, images2[slot].getHeight() - 2);// draw rect for menu item
		// Draw white border around frame
		g2.setColor(0);
		g2.setColor(16777215);

		g2.drawRect(0,0, images2[slot].getWidth()-1 - 2, images2[slot].getHeight()-1 - 2);

		/* ----- Drawing main string ----- */
		drawWrappedText(item, g2, (images2[slot].getWidth() >> 1) - (1 << 1), shadowH + 1, 16 | 1, 0, 0, 0, 16, lineWidth, 0, -1, 0, -1, 16755200);

		// Start position of the item, used while sliding between locations
		itemAltX[slot << 1] = itemTargetPos[slot << 1];
		itemAltX[(slot << 1) + 1] = itemTargetPos[(slot << 1) + 1];

		// frameSpeed 2 and 3 change only the start x; 0 and 1 change only the start y.
		if( frameSpeed == 3 ) // from off-screen right
		{
			itemAltX[slot << 1] = 10 + areaWidth;
		}
		else if( frameSpeed == 2 ) // from off-screen left
		{
			itemAltX[slot << 1] = - itemW;
		}
        if( frameSpeed == 0 ) // from above
        {
            itemAltX[(slot << 1) + 1] = -itemH;
        }
		else if( frameSpeed == 1 ) // from below
		{
			itemAltX[(slot << 1) + 1] = 192;
		}

		// Even entries hold the width and odd entries hold the height.
		itemHeight[slot << 1] = itemW;
		itemHeight[(slot << 1) + 1] = itemH;
		return itemH;
	}

    public void drawItem(int j) // drawing item (j value is index)
    {
		int mdrawMenuItem = itemTargetPos[j << 1]; // Final x-loc of frame
        int itemY = itemTargetPos[(j << 1) + 1];
		if( screen != 31 )
		{
			if( animMode == 0 ) // move from the start position towards the target
			{
				// Entering runs over animTime 0..10 from the start position to the target. For
				// example, start -100, target 15 and animTime 5 give -100 + 575/10 = -43. Leaving,
				// at 357, runs back over 5 steps.
				mdrawMenuItem = itemAltX[j << 1] + (animTime * (mdrawMenuItem - itemAltX[j << 1]) / 10);
				itemY = itemAltX[(j << 1) + 1] + (animTime * (itemY - itemAltX[(j << 1) + 1]) / 10);
			}
			else if( animMode == 2 ) // move from the target back to the start position
			{
				mdrawMenuItem = mdrawMenuItem + (animTime * (itemAltX[j << 1] - mdrawMenuItem) / 5);
				itemY = itemY + (animTime * (itemAltX[(j << 1) + 1] - itemY) / 5);
			}
		}

        g.drawImage(images2[j], mdrawMenuItem, itemY + scrollOffset2, 0);
		itemCurPos[j << 1] = mdrawMenuItem; // current X for item
		itemCurPos[(j << 1) + 1] = itemY;

        // frames beside the focused item
        if( j == focusedItem && (drawFlags & (1 << 3)) == 0 )
		{
            // While leaving, the left frame is drawn only until the item's x reaches 172. The
            // right frame is drawn only while its right edge stays past 4.
            if( animMode != 2 || itemCurPos[j << 1] < 176 - 4 )
			{
				if( (drawFlags & (1 << 7)) == 0 || animMode != 0 )
                {
                    // left frame
                    drawFrame( ((getFrameWidth(fadeColor) / 2) + (itemCurPos[j << 1] - itemTargetPos[j << 1])),
                            itemY + ((images2[j].getHeight() >> 1) - getFrameWidth(fadeColor) / 2)
							+ scrollOffset2,
							fadeColor, g, MASK_GRAPHICS);
                }
            }
			if( animMode != 2 || (itemCurPos[j << 1] + itemHeight[j << 1]) > 0 + 4)
			{
				if( (drawFlags & (1 << 7)) == 0 || animMode != 0 )
                {
                    // right frame
                    drawFrame( (images2[j].getWidth() - 1 + (getFrameWidth(fadeValue) / 2) + (itemCurPos[j << 1] - itemTargetPos[j << 1])),
                            itemY + ((images2[j].getHeight() >> 1) - getFrameWidth(fadeColor) / 2)
							+ scrollOffset2,
							fadeValue, g, MASK_GRAPHICS);
                }
            }
        }

        if( (drawFlags & (1 << 4)) != 0 )
		{
            if( j == 0 )
			{
				return;
			}

			j--;
        }
    }

    public int handleTextInput(char[] name, final int maxLen)
	{
        Object def = null;
        // The first call, at animTime 0 in animMode 0, starts editing with a copy of name.
        // caretIndex must stay below both maxLen and the name length.
        if (animTime == 0 && animMode == 0)
        {
            // entering the input box, reset input specific variables
            inputStartTime = 0;
            caretIndex = 0;

			inputBuffer = new StringBuffer().append(name);

            // The previous activeItems is kept in savedRows and restored on both exits.
            if( activeItems != levelTimes )
			{
				resetKeys();

                savedRows = activeItems;
                activeItems = levelTimes;
			}

            return 0;
        }

        // Return values: 0 means a key was handled, -1 and 1 mean the box was left, and 128 means
        // nothing happened.
        if(keyState2 != 0)
        {
            inputStartTime = animTime;

            // number keys 0-9 cycle through their characters
            if(lastKey >= 48 && lastKey <= 57)
            {
                StringBuffer in = getString(65593 + (lastKey - 48));

                // A different digit commits the previous one by advancing the caret, except for
                // the first digit or at the last position.
                if (lastDigitKey != lastKey)
                {
                    // Move to new digit
                    if(lastDigitKey != 0 && (caretIndex < (maxLen - 1)))
						caretIndex++;

                    charIndex = 0;
                    lastDigitKey = lastKey;
                }

                inputBuffer.setCharAt(caretIndex, in.charAt(charIndex % in.length()));

                return 0;
            }
            lastDigitKey = 0;

            if((keyState2 & 0x80) != 0)
            {
                resetKeys();
                activeItems = savedRows;
                return -1;
            }
            else if((keyState2 & 0x10) != 0)
            {
                resetKeys();
                activeItems = savedRows;
                return 1;
            }
            else
            {
                // move the caret left and right
                if (caretIndex > 0 && ((keyState2 & 1) != 0))
					caretIndex--;

                if (caretIndex < maxLen - 1 && ((keyState2 & 2) != 0))
					caretIndex++;

                String charSet;
                int index;

                // step through the character set
                if ((keyState2 & 0xc) != 0)
                {
                    charSet = getString(65592).toString();
                    index = charSet.indexOf(inputBuffer.charAt(caretIndex));

                    index++;

                    // Only keyState2 == 4 steps backward. A character missing from the set gives
                    // index -1, so forward lands on 0 and backward wraps to the last entry.
                    if (keyState2 == 4) index -= 2;
                    if (index >= charSet.length()) index = 0;
                    if (index < 0) index = charSet.length() - 1;

                    inputBuffer.setCharAt(caretIndex, charSet.charAt(index));
                    return 0;
                }

            }
        }
        else
        {
            // Go to the next digit after a pause
            if (((animTime - inputStartTime) > 15)
                 && ((caretIndex < (maxLen - 1)) && (lastDigitKey != 0)))
            {
                lastDigitKey = 0;
                charIndex = 0;
                caretIndex++;
            }
        }

        return 128;
    }

    /*************************************************************
     *
     * Image Data Section
     *
     *************************************************************/
    public void releaseImages( )
    {
        for(int i=0; i<NUM_IMAGE; i++)
        {
            images2[i] = null;
        }
        // Only the menu item images are dropped; images[] is untouched.
        System.gc();

    }

    public int getImageSlotCount( )
    {
        return NUM_IMAGE;
    }

    public boolean loadNextImage( )
    {
        if( imageSlotOwner[loadIndex] >= 0 )
        {
            loadImage(loadIndex, imageSlotOwner[loadIndex]);
        }

        loadIndex++;
        // Loading happens one slot per call. loadIndex must stay below NUM_IMAGE, so it has to be
        // reset before another pass.
        return (loadIndex == NUM_IMAGE);
    }

    public void unloadImage(int byImage)
    {
		int nSlot = imageSlotOwner[byImage];
        if(nSlot >= 0)
        {
            images[nSlot] = null;
            short[][] x = frameDataX;
            short[][] y = frameDataY;
            short[][] z = frameWidths;
            short[][] w = frameHeights;
            short[][] t = frameOffsetX;
            short[][] s = frameOffsetY;

            x[nSlot] = null;
            y[nSlot] = null;
            z[nSlot] = null;
            w[nSlot] = null;
            t[nSlot] = null;
            s[nSlot] = null;


            imageSlotOwner[byImage] = -1;

            System.gc();
        }
    }

    public int getImageSlot(int byImage)
    {
        // Only owners above 0 are returned here. Otherwise the image goes to the first empty slot
        // from 1 up, or to slot 0 when none is empty.
        if(imageSlotOwner[byImage] > 0)
        {
            return imageSlotOwner[byImage];
        }

        for(int i=1; i<NUM_IMAGE; i++)
        {
            if(images[i] == null)
            {
                return loadImage(byImage, i);
            }
        }

        return loadImage(byImage, 0);
    }

    public int loadImage(int byImage, int nSlot)
    {
        // If this is already the cached image, go with it.
        if(imageSlotOwner[byImage] == (byte)nSlot && images[nSlot] != null)
        {
            return nSlot;
        }

        boolean bSuccess = false;

        // The whole clear-and-read sequence repeats until both the frame table and the image load
        // without an exception.
        while(bSuccess == false)
        {
            for(int i=0; i<NUM_IMAGE; i++)
            {
                // Any image mapped to nSlot is unmapped first, so a slot has at most one owner.
                if(imageSlotOwner[i] == nSlot)
					imageSlotOwner[i] = -1;
            }

			images[nSlot] = null;
			short[][] x = frameDataX;
            short[][] y = frameDataY;
            short[][] z = frameWidths;
            short[][] w = frameHeights;
            short[][] t = frameOffsetX;
			short[][] s = frameOffsetY;

			x[nSlot] = null;
            y[nSlot] = null;
            z[nSlot] = null;
            w[nSlot] = null;
            t[nSlot] = null;
            s[nSlot] = null;

            System.gc();

            try
            {
                InputStream is;


                int frameCount = 0;
				int index = 0;
				is = getClass().getResourceAsStream("D0");
				is.skip(0);
				for(int i=0; i<byImage; i++)
				{
					index += (is.read()|is.read()<<8);
				}

				frameCount = (is.read()|is.read()<<8);
				// skip the rest
				for(int i=0; i<(NUM_IMAGE-byImage-1)*2; i++)
				{
					is.read();
				}

				// read frame data
				is.skip(index*12);
				frameDataX[nSlot] = new short[frameCount];
				frameDataY[nSlot] = new short[frameCount];
				frameWidths[nSlot] = new short[frameCount];
				frameHeights[nSlot] = new short[frameCount];
				frameOffsetX[nSlot] = new short[frameCount];
				frameOffsetY[nSlot] = new short[frameCount];

				for(int i=0; i<frameCount; i++)
				{
					// Each field is low byte then high byte. The short cast makes values of 0x8000
					// and up negative, which is why readers mask with 0x7fff. The top bit of a
					// width is the mirror flag.
					frameDataX[nSlot][i] = (short)is.read();
					frameDataX[nSlot][i] |= (is.read()<<8);

					frameDataY[nSlot][i] = (short)is.read();
					frameDataY[nSlot][i] |= (is.read()<<8);

					frameWidths[nSlot][i] = (short)is.read();
					frameWidths[nSlot][i] |= (is.read()<<8);

					frameHeights[nSlot][i] = (short)is.read();
					frameHeights[nSlot][i] |= (is.read()<<8);

					frameOffsetX[nSlot][i] = (short)is.read();
					frameOffsetX[nSlot][i] |= (is.read()<<8);

					frameOffsetY[nSlot][i] = (short)is.read();
					frameOffsetY[nSlot][i] |= (is.read()<<8);
				}
				is.close();

                images[nSlot] = Image.createImage("/Z/BS" + byImage + ".png");

                bSuccess = true;
                // Ownership is recorded only after both reads succeed.
                imageSlotOwner[byImage] = (byte)nSlot;
            }
            catch(Exception e)
            {
                bSuccess = false;
            }

        }

        return nSlot;
    }

    public int getFrameWidth(int frame)
    {
        // A frame id packs the image id in the high 16 bits and the frame index in the low 16. For
        // example, (2 << 16) | 5 is frame 5 of image 2.
        final int byImage = frame >> 16;
        final int byIndex = frame&0xffff;
		int nSlot = imageSlotOwner[byImage];
        // An image not yet loaded goes into slot 0 and evicts whatever held it.
        if(nSlot < 0)
			nSlot = loadImage(byImage, 0);

        return frameWidths[nSlot][byIndex]&0x7fff;
    }

    public void setClip(int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    public void drawFrame(int x, int y, int frame, Graphics g, Graphics m)
	{
		final int byImage = frame >> 16;
        final int byIndex = frame&0xffff;
		int nSlot = imageSlotOwner[byImage];
        if(nSlot < 0)
			nSlot = loadImage(byImage, 0);

        int byTrans = 0;

        if( ( frameWidths[nSlot][byIndex]&0x8000) != 0 ) // mirrored frame
        {
            byTrans = 2;
        }

        // The stored offsets make x,y an anchor point rather than the top-left corner.
        x -= frameOffsetX[nSlot][byIndex];
        y -= frameOffsetY[nSlot][byIndex];

        int usedX = x;
        int usedY = y;
        int usedW = (frameWidths[nSlot][byIndex] ) & 0x7fff;
        int usedH = (frameHeights[nSlot][byIndex] ) & 0x7fff;

        // Prevent the drawing from exceeding the clipping (right+bottom)
        if( (usedX + usedW) > (clipX+clipWidth) )
			usedW = (clipX + clipWidth) - usedX;

        if( (usedY + usedH) > (clipY+clipHeight) )
			usedH = (clipY + clipHeight) - usedY;
        // Prevent the drawing from exceeding the clipping (left+top)
        if( usedX < clipX )
		{
			usedW -= (clipX - usedX);
			usedX = clipX;
		}

        if( usedY < clipY )
		{
			usedH -= (clipY - usedY);
			usedY = clipY;
		}

        // A fully clipped frame draws nothing. drawRegion rejects a width or height of zero or
        // less.
        if( usedW <= 0 || usedH <= 0)
        {
            ;
        }
        else if( byTrans != 0 )
        {
            // mirrored: take the source region from the other side of the frame
            g.drawRegion(images[nSlot],
                                frameDataX[nSlot][byIndex] + ((frameWidths[nSlot][byIndex] & 0x7fff) - (usedX - x) - usedW),
                                frameDataY[nSlot][byIndex] + (usedY - y),
                                usedW, usedH, byTrans, usedX, usedY, 0);
        }
        else
        {
		// regular drawing, clipped
		g.drawRegion(images[nSlot],
                            frameDataX[nSlot][byIndex] + (usedX - x),
                            frameDataY[nSlot][byIndex] + (usedY - y),
                            usedW, usedH, byTrans, usedX, usedY, 0);
        }
    }

    /*************************************************************
     *
     * String Data Section
     *
     *************************************************************/

    public void setLanguage(int byLang)
    {
        // Changing language drops every page and reloads each mapped group from the new language's
        // entries. The same language does nothing.
        if(continueState != byLang)
        {
            releaseStrings();
            continueState = (byte)byLang;
            reloadStrings();
        }
    }

    public int getStringSlotCount( )
    {
        return NUM_STRING;
    }

    public boolean loadNextString( )
    {
        if(continueFlags[stringLoadIndex] != (byte)(-1))
        {
            loadStrings( stringLoadIndex, continueFlags[stringLoadIndex]);
        }
        if(stringLoadIndex == 0)
        {
            if(continueFlags[0] == COMMON_STRING)
            {
                loadCommonStrings();
            }
        }
        stringLoadIndex++;
        return (stringLoadIndex == NUM_STRING);
    }

    public void releaseStrings()
    {
        if(pageTexts == null) return;

		for(int i=0; i<NUM_STRING; i++)
		{
			if(pageTexts[i] != null)
			{

				for(int j=0; j<pageTexts[i].length; j++)
				{
					pageTexts[i][j] = null;
				}
				pageTexts[i] = null;
			}
		}

        pageTexts = null;

        System.gc();
    }

    public void reloadStrings( )
    {
        for(int i=0; i<NUM_STRING; i++)
        {
            if(continueFlags[i] != (byte)(-1))
            {
                loadStrings( i, continueFlags[i]);
            }
        }
		if(continueFlags[0] == COMMON_STRING)
		{
			loadCommonStrings();
		}
    }

    public void unloadString( int byPage )
    {
        byte byPart = continueFlags[byPage];
        if( byPart != (byte)(-1) )
        {
            for(int i=0; i<pageTexts[byPart].length; i++)
            {
                pageTexts[byPart][i] = null;
            }
            pageTexts[byPart] = null;
            continueFlags[byPage] = (byte)(-1);
        }

    System.gc();

    }

    public int loadCommonStrings( )
    {
        loadStrings(COMMON_STRING, 0); // -2

        return 5;
    }

    public StringBuffer getString(int s)
	{
        // A string key packs the group in the high 16 bits and the index in the low 16.
        // continueFlags maps group to pageTexts slot, with -1 meaning not loaded. A missing group
        // is loaded into slot 0.
        final int byPart = s >> 16;
        int byPage = continueFlags[byPart];

        if(byPage < 0)
        {
            byPage = loadStrings(byPart, 0);
        }

		return (pageTexts[byPage][s&0xffff]);
    }

    public int getStringSlot(int byPart)
    {
        if(continueFlags[byPart] > 0)
        {
            return continueFlags[byPart];
        }

        for(int i=1; i<NUM_STRING; i++)
        {
            if(pageTexts == null || pageTexts[i] == null)
            {
                return loadStrings(byPart, i);
            }
        }

        return loadStrings(byPart, 0);
    }

    /**
     * byPage is the group to read and byPart is the pageTexts slot it goes into.
     */
    public int loadStrings(int byPage, int byPart)
    {
        if(pageTexts == null)
        {
            pageTexts = new StringBuffer[NUM_STRING][];
        }

        // Any group already using this slot is unmapped before the slot is refilled.
        for(int i=0; i<NUM_STRING; i++)
        {
            if(continueFlags[i] == byPart)
            {
                continueFlags[i] = (byte)(-1);
            }
        }

        if(pageTexts[byPart] != null)
        {

            for(int i=0; i<pageTexts[byPart].length; i++)
            {
                pageTexts[byPart][i] = null;
            }

            pageTexts[byPart] = null;

            System.gc();
        }
        try
        {
            InputStream is;
            int p = 1848, index = 1848;
			int nStringCount = 5;
			is = getClass().getResourceAsStream("D2");
			is.skip(13626);
			// The table here is one skipped byte, then for each group a count byte and five 3-byte
			// entries (file number, 16-bit offset), one per language. continueState must be 0..4
			// or later groups are read misaligned.
			if(byPage != COMMON_STRING)
			{
				is.read();
				for(int i=0;i<= byPage; i++)
				{
					nStringCount = is.read();
					int j;
					for(j=0; j<= continueState; j++)
					{
						p = is.read();
						index = is.read()|(is.read()<<8);
					}
					for(; j<5; j++)
					{
						is.read();
						is.read();
						is.read();
					}
				}
			}
			else
			{
				p = is.read();
			}

			is.close();

            // string data(text)
            is = getClass().getResourceAsStream(("D" + Integer.toString(p)));
			is.skip(index);

            pageTexts[byPart] = new StringBuffer[nStringCount];

			for (int i=0; i<nStringCount; i++)
            {
				// each string ends with a zero byte
				pageTexts[byPart][i] = new StringBuffer();
				// Each string is single bytes up to a zero terminator, and each byte becomes one
				// char.
				for (int b=is.read(); b!= 0; b=is.read())
				{
					pageTexts[byPart][i].append((char)b);
				}
            }

            is.close(); // close stream
        }
        catch(Exception e)
        {

        }

		// COMMON_STRING is negative, so no mapping is recorded for it.
		if(byPage >= 0)
			continueFlags[byPage] = (byte)byPart;

		return byPart;
    }

    public int[] getPalette(int byPal)
	{
        if(boardSize == null)
        {
            boardSize = new int[19][];

            try
            {
                InputStream is;
                is = getClass().getResourceAsStream("D2");
				is.skip(13675);
                int byCount;

                for(int i=0; i<19; i++)
                {
                    byCount = is.read()|(is.read()<<8);
                    boardSize[i] = new int[byCount];

                    for(int j=0; j<byCount; j++)
                    {
                        int v = is.read()|(is.read()<<8);
                        // The top 6 bits of each value move up to bit 16 and the low 10 bits stay.
                        // For example, 0x0405 becomes 0x10005, the same high/low split as frame
                        // ids.
                        boardSize[i][j] = ((v & 0xFC00) << 6)|(v & 0x03ff);
                    }
                }
				// If a read fails, the remaining tables stay null.
				is.close();
            }
            catch(Exception e)
            {

            }
        }

        return boardSize[byPal];
    }

    public BoardCanvas(GameHost midp)
    {
    	super(false);
        gameState = midp;
    }

    public void hideNotify()
    {
        paused = true;
        unloadTrack(true);

        flags &= ~1;
        phase3 = 0;

        exitRequested = true;

        blinkPhase = -1;
        hideCount++;
    }

    public void showNotify()
    {
		flags &= ~1;
		sequenceStep = 0;

        phase3 = 0;
        blinkPhase = -1;
        paused = false;

    }

}
