/*
 * Runs one list screen of the game. Each item is a three-slot Object array (display data, type
 * Integer, source) kept in a Vector and drawn as rows over prebuilt backdrop images; entry items
 * get a keypad text editor, and menu and status items get framed multi-row lists. The static
 * loaders build the shared backdrop, frame and shadow images. init must set the fonts before any
 * screen is constructed or any item is added, because those paths render through them. Each frame,
 * render or draw dispatches on the state: moving the selection, editing text, or waiting once
 * resultIndex is set. render also slides a new screen in over the previous one through the static
 * nextScreen and shownScreen pair, and the frame counters and text cursor are static, so all
 * screens share them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextEntryScreen implements GameData, ImageKeys
{
	/**
	 * Item types given to addItem and setItem and stored as an Integer in slot 1 of each item.
	 * Only TEXT and TEXT_ENTRY items can take the selection.
	 */
	public final static int LIST_ITEM_TEXT		= 1;
	public final static int LIST_ITEM_IMAGE		= 0;
	public final static int LIST_ITEM_TEXT_ENTRY	= 2;	
	public final static int LIST_ITEM_MENU_ENTRY	= 3;
	public final static int LIST_ITEM_STATUS_ENTRY	= 4;	
	
	/**
	 * Alignment read from slot 1 of a row prop in framed lists. Left starts text at x 9, center
	 * centers it in the 320-pixel width, and right ends it at x 313.
	 */
	public final static int LIST_ITEM_ALIGN_LEFT	= 0;
	public final static int LIST_ITEM_ALIGN_CENTER	= 1;
	public final static int LIST_ITEM_ALIGN_RIGHT	= 2;

	/**
	 * WAIT makes both render and draw return early, so no input is read and no counters advance
	 * until reset, addItem or beginInput sets another state.
	 */
	private final static int STATE_MOVE_SELECTION		= 1;
	private final static int STATE_FINISH			= 2;
	private final static int STATE_INPUT_TEXT		= 3;	
	private final static int STATE_WAIT			= 4;

	
	/**
	 * Slot indices inside an item array; slot 1 holds the type Integer. For menu and status items,
	 * slot 0 holds the built images and slot 2 the source props.
	 */
	private final static int ITEM_DATA		= 0;
	private final static int ITEM_TEXT		= 2;
	
	
	public static Image transitionImage;
	public static BitmapFont font;
	public static BitmapFont altFont;
	/**
	 * Index into items of the highlighted row. addItem sets it to -1 until a move action picks a
	 * row, and confirming requires it to be 0 or more.
	 */
	public int selectedItem;
	/**
	 * Selection that the next reset restores; reset then sets it to -1 so it is used once.
	 */
	public int pendingIndex;
	/**
	 * Right edge of the visible part of this screen while it slides in, stepping from -16 up to
	 * the full width of 320.
	 */
	public int slideOffset;
	
	/** Draws the button hint in the bottom right corner */
	public boolean showOverlay = true;
	/**
	 * Stays -1 while the screen is active and receives selectedItem when a choice or a text is
	 * confirmed.
	 */
	public int resultIndex = -1;
	/**
	 * Set by loadLayout to the y just below the frame top under the header.
	 */
	public static int contentTop;
	
	private int state;

	/**
	 * Source band for drawSweep and its output buffer of the same length. Both are set by
	 * loadAssets, so drawSweep cannot run before it.
	 */
	private static int[] sourcePixels;
	private static int[] fadePixels;
	
	private static Image title;
	private static Image cursorImage;
	/**
	 * Scratch buffer of 316 x 26 pixels that the three buildBackdrop calls share; it exists only
	 * inside loadLayout.
	 */
	private static int[] tempPixels;
	/**
	 * Vertical offset that centers one font line in a 26-pixel row, set by init.
	 */
	private static int textOffsetY;
	private static int cursorWidth;
	private static int headerHeight;
	
	/**
	 * The index of each code is also the row of BitmapFont.keypadLetters it cycles through and the
	 * digit it enters when held.
	 */
	private static int[] digitKeys = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
	/**
	 * Index into digitKeys of the key whose letters are being cycled, or -1 when the next press
	 * starts a new character.
	 */
	private static int repeatIndex = -1;
	private static int repeatStep;	
	/**
	 * Insertion point in the edited text, counted in characters. It is static, so all screens
	 * share it.
	 */
	private static int cursorPos;
	/**
	 * Value of elapsed at the last key release or edit. Gaps of more than 1000 from it end letter
	 * cycling or trigger held-digit entry.
	 */
	private static int lastTick;
	/**
	 * nextScreen is the last screen whose render ran. shownScreen is the screen being slid away
	 * from, and becomes the current screen once its slide completes.
	 */
	private static TextEntryScreen nextScreen;
	private static TextEntryScreen shownScreen;
	/**
	 * Static, so shared by every screen; elapsed drives the 500-unit blink of the cursor and
	 * marker.
	 */
	private static int frameCount;
	private static int elapsed;
	/**
	 * Left edge of the visible part while this screen is the outgoing one in a slide, or -1 when
	 * slideOffset sets the clip instead.
	 */
	private int clipX = -1;
	private Vector items = new Vector();	
	public static boolean loaded;
	/**
	 * When set by beginInput, the first editing key clears the text before acting.
	 */
	private boolean resetText;
	private Image heading;
	/**
	 * Counter text drawn under the header, built by setCounter.
	 */
	private Image overlayImage;

//-----------------------------------------------------------------------------
// methods

	public TextEntryScreen(String text)
	{
		Image[] images;
		if((images = font.render(text, false)) != null){
			heading = images[0];
		}
		
		// The counters are static, so creating any screen restarts the blink timing for all
		// screens.
		frameCount = elapsed = 0;
		state = STATE_MOVE_SELECTION;
	}
	
	/**
	 * Cosine ramp of alphas: 0 at index 0, 127 at 8, 255 at 16, falling back to 2 at 31. drawSweep
	 * indexes it across a 32-pixel band.
	 */
	private final static int[] fadeTable = new int[32];

	public final static void loadAssets() throws Exception
	{
		// The table must exist before drawSweep reads it. fadePixels matches sourcePixels in size,
		// so drawSweep can write at the same offsets.
		initFadeTable();
		sourcePixels = (int[])ResourceLoader.loadResource(6, 0);
		fadePixels = new int[sourcePixels.length];
		transitionImage = (Image)ResourceLoader.loadResource(7, 0);
		loaded = true;
	}

	public final static void loadLayout() throws Exception
	{
			
		ResourceLoader.request(8, 1);
		ResourceLoader.request(9, 1);

		// Shared by the three buildBackdrop calls below. Each call rewrites every column of all 26
		// rows, so nothing from the previous backdrop remains.
		tempPixels = new int[316 * 26];
		ResourceLoader.putImage(ImageKeys.ITEM_BACK, buildBackdrop(10, 11, 12));
		ResourceLoader.putImage(ImageKeys.PLAIN_ITEM_BACK, buildBackdrop(13, 14, 15));
		ResourceLoader.putImage(ImageKeys.SELECTED_ITEM_BACK, buildBackdrop(16, 17, 18));
		// After this, buildBackdrop can no longer run, since it writes into tempPixels.
		tempPixels = null;
	
		ResourceLoader.loadResource(19, 2);
		ResourceLoader.loadResource(20, 2);
		
		{
			final int imageWidth = 316;
			final int gradRows = 18;
			
			int[] topHalf = new int[(imageWidth * gradRows)];
			int[] bottomHalf = new int[(imageWidth * gradRows)];
			int[] sourceBack = (int[])ResourceLoader.loadResource(21, 0);
			// Pixel arrays loaded with type 0 carry their row width in the last element, as
			// buildBackdrop also assumes.
			int sourceWidth = sourceBack[sourceBack.length-1];

			int[] band = (int[])ResourceLoader.loadResource(22, 0);

			// Copies the left edge piece, sourceWidth columns wide, into each of the 18 rows of
			// the top frame.
			for(int y = gradRows;y-- > 0;){
				int srcRow = y * sourceWidth;
				int dstRow = y * imageWidth;
				for(int x = sourceWidth;x-- > 0;) topHalf[dstRow + x] = sourceBack[srcRow + x];
			}

			for(int y = gradRows;y-- > 0;){
				int topRow = y * imageWidth;

				// Mirrors the left edge onto the right end of the same row, so column x and column
				// 315 - x match.
				for(int x = sourceWidth;x-- > 0;){
					int rightX = imageWidth - 1 - x;
					topHalf[topRow + rightX] = topHalf[topRow + x];
				}
				
				// The middle of each row takes that row's colour from band, and rows beyond the
				// band's length get a fixed colour.
				if(y < band.length){
					int v = band[y];
					for(int x = sourceWidth;x < imageWidth - sourceWidth;x++) topHalf[topRow + x] = v;
				}
				else {
					for(int x = sourceWidth;x < imageWidth - sourceWidth;x++) topHalf[topRow + x] = 0x7F2E4C60;
				
				}

				// The bottom half is the top half rotated by 180 degrees
				for(int x = imageWidth;x-- > 0;){
					bottomHalf[bottomHalf.length-(topRow + x)-1] = topHalf[topRow + x];
				}
			}

			ResourceLoader.putImage(ImageKeys.FRAME_TOP, Image.createRGBImage(topHalf, imageWidth, gradRows, true));
			ResourceLoader.putImage(ImageKeys.FRAME_BOTTOM, Image.createRGBImage(bottomHalf, imageWidth, gradRows, true));
		}
		
		{
			// Uses the whole array length as the edge width. With a 10-pixel edge, columns 0 to 9
			// and 306 to 315 come from it (mirrored) and 10 to 305 get the fill colour.
			int[] iBack = (int[])ResourceLoader.loadResource(23, 0);
			int lineWidth = iBack.length;
			int[] lines = new int[316];

			for(int x = lineWidth;x-- > 0;){
				lines[x] = iBack[x];
				lines[316-1 - x] = iBack[x];
			}
			
			for(int x = lineWidth;x < 316 - lineWidth;x++){
				lines[x] = 0x7F2E4C60;
			}
			
			ResourceLoader.putImage(ImageKeys.FRAME_LINE, Image.createRGBImage(lines, 316, 1, true));
		}
		
		// Height of the header image, used for where list items and the footer frame start.
		headerHeight = ((Image)ResourceLoader.loadResource(24, 2)).getHeight();


		{
			// Builds a 15 x 240 strip whose alpha is 0 at both edges and rises to (255 * 7) / 8 =
			// 223 in column 7. slideIn draws it along the moving edge.
			int width = 15;

			int[] grad = new int[width * 240];
			for(int i = 8;i-- > 0;){
				int color = 0x5a738c | ((255 * i) / 8) << 24;
				for(int y = 240;y-- > 0;){
					grad[(y * width) + i] = color;
					grad[(y * width) + width - 1 - i] = color;
				}
			}
				
			ResourceLoader.putImage(ImageKeys.SLIDE_SHADOW, Image.createRGBImage(grad, width, 240, true));
		}
		
		// Header top at 45, plus the header height, a 2-pixel gap and the 18-pixel frame top. A
		// 30-pixel header gives 95.
		contentTop = 45 + ResourceLoader.getImage(24).getHeight() + 2 + 18;
	}


	public final static void init(BitmapFont bf, BitmapFont abf, String title1)
	{
		font = bf;
		altFont = abf;		
		// Cursor is 2 pixels wide and one font line tall. Rows 2 up to baseHeight - 2 are set to
		// -1, and the top two rows and the last row stay transparent; with baseHeight 16, rows 2
		// to 14 are drawn.
		int[] pixels = new int[2 * font.baseHeight];
		for (int i = font.baseHeight-2; i > 1; i--)
		{
			pixels[i << 1] = -1;
			pixels[(i << 1)+1] = -1;
		}

		cursorImage = Image.createRGBImage(pixels, 2, font.baseHeight, true);
		// With baseHeight 16, (26 - 16) / 2 = 5.
		textOffsetY = (26 - font.baseHeight) / 2;

		cursorWidth = cursorImage.getWidth();	

		title = font.render(title1, true)[1];
	}

	/**
	 * Assembles a 316 x 26 row backdrop in tempPixels: the line piece at the left, the pattern
	 * piece at the right end, and between them one colour per row taken from the side array.
	 */
	private static Image buildBackdrop(int imageId1, int imageId2, int imageId3) throws Exception
	{
		int width = 316;
		int[] iSelectSide = (int[])ResourceLoader.loadResource(imageId1, 0);
		int[] iPatternSelect = (int[])ResourceLoader.loadResource(imageId2, 0);
		int[] iLineSelect = (int[])ResourceLoader.loadResource(imageId3, 0);
		
		// Both widths come from the last array element, the convention of type-0 resources.
		int patternWidth = iPatternSelect[iPatternSelect.length - 1];
		int lineWidth = iLineSelect[iLineSelect.length - 1];
		
		for(int y = 26;y-- > 0;){		
			int dstRow = y * width;
			int srcRow = y * lineWidth;

			for(int x = lineWidth;x-- > 0;) tempPixels[dstRow + x] = iLineSelect[srcRow + x];
			
			for(int x = width - patternWidth;x-- > lineWidth;) tempPixels[dstRow + x] = iSelectSide[y];
			
			// Moves the write position to the column where the right-hand pattern starts, 316 -
			// patternWidth.
			dstRow += width - patternWidth;				

			srcRow = y * patternWidth;
			for(int x = patternWidth;x-- > 0;) tempPixels[dstRow + x] = iPatternSelect[srcRow + x];
		}
		
		return Image.createRGBImage(tempPixels, width, 26, true);
	}

	/**
	 * Per-frame entry for the sliding version; frameTime is added to the shared elapsed counter.
	 * draw is the same cycle without the slide.
	 */
	public final void render(Graphics gr, int frameTime)
	{
		switch(state)
		{

//-----------------------------------------------------------------------------
// STATE_MOVE_SELECTION

		case STATE_MOVE_SELECTION:
		{
			// Drawing comes before input, so a selection change first shows on the next frame.
			slideIn(gr);
			moveSelection();
			break;
		}

//-----------------------------------------------------------------------------
// STATE_FINISH

		case STATE_FINISH:
		{
			finish();
			break;
		}
		
//-----------------------------------------------------------------------------
// STATE_INPUT_TEXT

		case STATE_INPUT_TEXT:
		{
			slideIn(gr);
			handleTextInput();
			break;
		}
		
		case STATE_WAIT:
		{
			// Skips the overlay and the counters, so blinking freezes while waiting.
			return;
		}		
		}
	
		if(showOverlay) gr.drawImage(ResourceLoader.getImage(20), 320, 240, Graphics.BOTTOM | Graphics.RIGHT);
		
		frameCount++;

		elapsed += frameTime;
	}
	
	/**
	 * Applies one frame of keypad editing to the selected entry item, then rebuilds its display
	 * data as the text left and right of cursorPos.
	 */
	private void handleTextInput()
	{		
		Object[] item = (Object[])items.elementAt(selectedItem);
		String text = (String)item[ITEM_TEXT];		
		boolean textChanged = false;			

	//reset on input
		if(GameCanvas.keyDown && (GameCanvas.keyAction != 8 ||  GameCanvas.keyCode == 53))
		{
			if(resetText)
			{
				text = "";
				item[ITEM_TEXT] = text;
				cursorPos = 0;
				resetText = false;
				textChanged = true;
			}
		}
		
		// A key release restarts the hold timer, so a hold is measured from the latest press.
		if (GameCanvas.keyUp) lastTick = elapsed;
	//Digit keys cycle through their characters
		for(int k = digitKeys.length; k-- > 0;)
		{
			int keyCode = digitKeys[k];
			
			if((keyCode == GameCanvas.keyCode) && GameCanvas.keyDown)
			{
				// The same key again advances to its next letter, wrapping, and replaces the
				// character before the cursor.
				if(repeatIndex == k)
				{
					repeatStep = ((repeatStep + 1) % BitmapFont.keypadLetters[k].length);

					if(cursorPos > 0)
					{
						item[ITEM_TEXT] = text.substring(0, cursorPos - 1) + BitmapFont.keypadLetters[k][repeatStep] + text.substring(cursorPos, text.length());
					}
					textChanged = true;
				}
				else if(text.length() <= 8)
				{
					repeatStep = 0;
					repeatIndex = k;

					// Key index 0 is refused at the start of the text. break also ends the key
					// scan for this frame, though repeatIndex already points at it.
					if (GameCanvas.keyCode == 48 && cursorPos == 0) break;
					item[ITEM_TEXT] = text.substring(0, cursorPos) + BitmapFont.keypadLetters[k][repeatStep] + text.substring(cursorPos, text.length());
					cursorPos++;
					textChanged = true;
				}				
			}

		// Holding a key enters its digit
			if((keyCode == GameCanvas.keyCode) && GameCanvas.keyTapped && (elapsed-lastTick > 1000) && repeatIndex == k)
			{
				if (cursorPos == 0)
				{
					item[ITEM_TEXT] = k + text;
					cursorPos ++;
				}
				else item[ITEM_TEXT] = text.substring(0, cursorPos - 1) + k + text.substring(cursorPos, text.length());
				textChanged = true;
				GameCanvas.clearKeys();
			}			
			
		}

		// After 1000 with no key down, cycling ends, so the next press of the same key inserts a
		// new character.
		if (!GameCanvas.keyDown && (elapsed - lastTick) > 1000)
		{
			repeatIndex = -1;
			lastTick = elapsed;
		}
		// Key code 8 deletes the character before the cursor and then strips leading spaces from
		// the text.
		if(GameCanvas.keyDown && GameCanvas.keyCode == 8 && (text.length() > 0) && (cursorPos > 0))
		{
			item[ITEM_TEXT] = text.substring(0, cursorPos - 1) + text.substring(cursorPos, text.length());
			while ( ((String) item[ITEM_TEXT]).startsWith(" ") ) item[ITEM_TEXT] = ((String) item[ITEM_TEXT]).substring(1);
			cursorPos--;
			repeatIndex = -1;
			lastTick = elapsed;
			textChanged = true;
		}
		
		// Cursor moves and confirm are handled only when no edit happened this frame.
		if(!textChanged)
		{
			switch(GameCanvas.keyAction)
			{
				case 2:
				{
					// Code 52 is one of digitKeys, so that key edits text instead of moving the
					// cursor.
					if(GameCanvas.keyDown && GameCanvas.keyCode != 52)
					{						
						if(cursorPos > 0)
						{
							cursorPos--;
						}
						repeatIndex = -1;
						textChanged = true;
					}
					break;
				}
				
				case 5:
				{
					// Code 54 is one of digitKeys and is likewise left to typing.
					if(GameCanvas.keyDown && GameCanvas.keyCode != 54)
					{
						if(cursorPos < ((String)item[ITEM_TEXT]).length())
						{
							cursorPos++;
						}
						repeatIndex = -1;
						textChanged = true;
					}
					break;
				}
				
				case 8:
				{					
					// Confirm trims the text; if the trimmed text is empty, the editor stays open.
					if(GameCanvas.keyDown && GameCanvas.keyCode != 53)
					{
						item[ITEM_TEXT] = ((String)item[ITEM_TEXT]).trim();
						if ( ((String)item[ITEM_TEXT]).length() == 0) break;
						// Resets the display data to the whole text left of an empty right part,
						// the form drawItems uses outside editing.
						item[ITEM_DATA] = createSplitItem((String)item[ITEM_TEXT])[0];
						frameCount = elapsed = 0;
						resultIndex = selectedItem;
						state = STATE_WAIT;
					}				
				
					break;
				}
			}
		}

		if (textChanged)
		{

			// Split at cursorPos; drawItems places the cursor between the two index arrays.
			String text1 = (String)item[ITEM_TEXT];
			item[ITEM_DATA] = (new int[][]{ font.toIndices(text1.substring(0, cursorPos)),font.toIndices(text1.substring(cursorPos, text1.length())) } );
			lastTick = elapsed;
		}		
	}


	/**
	 * Only sets the result and waits; the caller reads resultIndex.
	 */
	private void finish()
	{
		resultIndex = selectedItem;
		state = STATE_WAIT;
	}

	/**
	 * On a screen's first frame, makes the previous nextScreen the outgoing screen. It then
	 * advances the slide 16 pixels per frame, drawing the outgoing screen right of slideOffset and
	 * this one left of it, and finally draws the header and transitionImage over both.
	 */
	private void slideIn(Graphics gr)
	{
		if(nextScreen != this)
		{
			if(shownScreen != null)
			{
				// The screen being replaced goes back to slideOffset clipping, for when it is
				// shown again.
				shownScreen.clipX = -1;
			}
			
			shownScreen = nextScreen;
			nextScreen  = this;
			// Starts at -16 so that the first step below yields 0.
			slideOffset = -16;
		}

		if(shownScreen != this)
		{
			clipX = -1;
			
			// From 0 it takes 20 frames of 16 pixels to reach 320; the frame after that marks this
			// screen as shown.
			if(slideOffset < 320)
			{
				slideOffset += 16;

				if(shownScreen != null)
				{	
					// The outgoing screen is clipped to the area right of the edge, never left of
					// x 0.
					shownScreen.clipX = slideOffset < 0 ? 0 : slideOffset;
					shownScreen.drawItems(gr);
				}
			}
			else
			{
				shownScreen = this;
			}
		}
		else
		{
			// Once the slide is done, the whole screen is visible each frame.
			slideOffset = 320;
		}	

		// At offset 0 none of this screen is visible yet, so drawing is skipped.
		if(slideOffset > 0)
		{
			drawItems(gr);
		}

		// The chrome below is drawn unclipped, over both screens.
		gr.setClip(0, 0, 320, 240);
		{
			if(slideOffset < 320)
			{
				// The 15-pixel shadow starts 7 pixels left of the edge, so it straddles it.
				gr.drawImage(ResourceLoader.getImage(ImageKeys.SLIDE_SHADOW), slideOffset - 7, 0, Graphics.TOP | Graphics.LEFT);
			}
			
			gr.drawImage(ResourceLoader.getImage(24), 0, 45, Graphics.TOP | Graphics.LEFT);
			
			gr.drawImage(transitionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}			
		
	}

	/**
	 * Draws the heading and all items top to bottom inside this screen's slide clip, advancing
	 * drawY by each item's height, and then the counter overlay.
	 */
	private void drawItems(Graphics gr)
	{
		
	//Set clip based on slideOffset
		{
			if(clipX >= 0) gr.setClip(clipX, 0, 320 - clipX, 240);
			else gr.setClip(0, 0, slideOffset, 240);
		}

	//Heading image on the right
		if(heading != null)
		{
			// Centers one font line vertically within the header image.
			int viewOffsetY = (ResourceLoader.getImage(24).getHeight() - font.baseHeight) / 2;

			gr.drawImage(heading, 313 - heading.getWidth(), 45  + viewOffsetY, Graphics.TOP | Graphics.LEFT);
		}

		// Items start 2 pixels below the header.
		int drawY = 45 + (headerHeight + 2);
	
	//Draw all list items
		for(int i = 0;i < items.size();i++)
		{
			Object[] item = (Object[])items.elementAt(i);
			int itemType = ((Integer)item[1]).intValue();
			
		//Plain image
			if(itemType == LIST_ITEM_IMAGE)
			{
				Image image = (Image)item[ITEM_DATA];

				gr.drawImage(ResourceLoader.getImage(ImageKeys.PLAIN_ITEM_BACK), 2, drawY, Graphics.TOP | Graphics.LEFT);
				if (image != null) gr.drawImage(image, 9, drawY + textOffsetY, Graphics.TOP | Graphics.LEFT);
				// Each row is a 26-pixel backdrop plus a 2-pixel gap.
				drawY += 28;
			}
			else if(itemType == LIST_ITEM_TEXT)
			{
				Image[] pair = (Image[])item[ITEM_DATA];
					
			//Regular item
				if(i != selectedItem)
				{
					gr.drawImage(ResourceLoader.getImage(ImageKeys.ITEM_BACK), 2, drawY, Graphics.TOP | Graphics.LEFT);
					if (pair != null) gr.drawImage(pair[1], 9, drawY + textOffsetY, Graphics.TOP | Graphics.LEFT);
					drawY += 28;
				}
			//Selected item
				else
				{
					gr.drawImage(ResourceLoader.getImage(ImageKeys.SELECTED_ITEM_BACK), 2, drawY, Graphics.TOP | Graphics.LEFT);

					// The marker shows for the first 250 of every 500 of elapsed time.
					if((elapsed % 500) < 250)
					{
						gr.drawImage(ResourceLoader.getImage(19), 288, drawY + 4, Graphics.TOP | Graphics.LEFT);
					}
					
					// Selected text rows draw image 0 of the rendered pair; unselected rows draw
					// image 1.
					if (pair != null) gr.drawImage(pair[0], 9, drawY + textOffsetY, Graphics.TOP | Graphics.LEFT);
					drawY += 28;
				}
			}
		//Text input item
			else if(itemType == LIST_ITEM_TEXT_ENTRY)
			{
				int[][] pair = (int[][])item[ITEM_DATA];
			
			//Selected item
				gr.drawImage(ResourceLoader.getImage(ImageKeys.SELECTED_ITEM_BACK), 2, drawY, Graphics.TOP | Graphics.LEFT);
			
				// Entry items always use the selected backdrop and the blinking marker.
				if((elapsed % 500) < 250)
				{
					gr.drawImage(ResourceLoader.getImage(19), 288, drawY + 4, Graphics.TOP | Graphics.LEFT);
				}

				if (state == STATE_INPUT_TEXT)
				{
	//Set input text clip
					if(clipX >= 0) gr.setClip(clipX, 0, 320 - clipX, 240);
					else gr.setClip(0, 0, slideOffset, 240);
					//Left text
					int textX = 9;
					if(pair[0] != null)
					{
						font.draw(gr, pair[0], textX, drawY + textOffsetY);
						// The first entry of the left index array is taken as its drawn width.
						textX += pair[0][0];
					}
					else
					{
						// An empty left part still moves the cursor one font spacing in.
						textX += font.spacing;
					}
				
				//Cursor
					if((elapsed % 500) < 250)
					{
						// The cursor is hidden while a key's letters are being cycled.
						if(repeatIndex < 0)
						{
							gr.drawImage(cursorImage, textX, drawY + textOffsetY, Graphics.TOP | Graphics.LEFT);
						}
					}	
					
					textX += cursorWidth;

				//Right text
					if(pair[1] != null)
					{
						font.draw(gr, pair[1], textX, drawY + textOffsetY);
					}
				}
				//Not editing: only the text is drawn
				else if (pair != null) font.draw(gr, pair[0], 9, drawY + textOffsetY);
				drawY += 28;
			}
		//Framed list of entries
		else if (itemType == LIST_ITEM_MENU_ENTRY || itemType == LIST_ITEM_STATUS_ENTRY)
		{
			
			// Menu lists get an 18-pixel frame top; status lists draw the full-height footer frame
			// instead, and no per-row fill is drawn for them.
			if (itemType == LIST_ITEM_MENU_ENTRY)
			    gr.drawImage(ResourceLoader.getImage(ImageKeys.FRAME_TOP), 2, drawY, Graphics.TOP | Graphics.LEFT);
			else drawFooter(gr);
			drawY += 18;

			// Slot 2 holds the source props and slot 0 the images built from them by buildItem,
			// index for index.
			Object[] items = (Object[])item[ITEM_TEXT];
			Object[] images = (Object[])item[ITEM_DATA];
			Object[] props;

			// Rows whose images are null are skipped; this is the case when a kind-0 render fails.
			for (int j = 0; j < items.length; j++)
			if (images[j] != null)
			{
				props = (Object[])items[j];
				int align = ((Integer)props[1]).intValue();
				int kind = ((Integer)props[0]).intValue();
				Image separator = ResourceLoader.getImage(ImageKeys.FRAME_LINE);

				// Kind 3: two labels, one at the left and one right-aligned at 313, on one font
				// line.
				if (kind == 3)
				{
					Image[] pair = (Image[])images[j];

					if (itemType == LIST_ITEM_MENU_ENTRY)
					for (int z = font.baseHeight; z-- > 0;)
						gr.drawImage(separator, 2, drawY + z, Graphics.TOP | Graphics.LEFT);

					gr.drawImage(pair[0], 9, drawY, Graphics.TOP | Graphics.LEFT);
					gr.drawImage(pair[1], 313 - pair[1].getWidth(), drawY, Graphics.TOP | Graphics.LEFT);
					drawY += font.baseHeight;
				}
				else if (kind != 4 && kind != 5)
				{
					// Kind-2 images get one pixel of padding above and below: drawY moves down one
					// here, the image is drawn one lower, and the fill extends one row up.
					if (kind == 2) drawY++;

					Image txt = (Image)images[j];
					
					int x = 9;
					if (align == LIST_ITEM_ALIGN_CENTER)
					x = (320 - txt.getWidth()) / 2;
					
					else if (align == LIST_ITEM_ALIGN_RIGHT)
					x = 313 - txt.getWidth();
					
					// Kind 2 uses the image's own height, kind 0 the main font line and kind 1 the
					// alt font line.
					int h = kind == 2 ? txt.getHeight() :
					(kind == 0 ? font.baseHeight : altFont.baseHeight);

					if (itemType == LIST_ITEM_MENU_ENTRY)
					{
						for (int z = h; z-- > 0;)
							gr.drawImage(separator, 2, drawY + z, Graphics.TOP | Graphics.LEFT);
					
						if (kind == 2) gr.drawImage(separator, 2, drawY - 1, Graphics.TOP | Graphics.LEFT);
					}
					
					gr.drawImage(txt, x, kind == 2 ? (drawY + 1) : drawY, Graphics.TOP | Graphics.LEFT);

					drawY += h;

				}
				else
				{
					// Kinds 4 and 5: an optional prefix, a label, the dot filler, and a
					// right-aligned value.
					Image[] pair = (Image[])images[j];

					if (itemType == LIST_ITEM_MENU_ENTRY)
					for (int z = altFont.baseHeight; z-- > 0;)
						gr.drawImage(separator, 2, drawY + z, Graphics.TOP | Graphics.LEFT);

					int x = 9;
					// Prefixes narrower than 12 pixels are right-aligned to x 21, giving a fixed
					// 12-pixel column after x 9. Wider prefixes push the label right by their own
					// width.
					if (pair[0] != null)
					if (pair[0].getWidth() < 12)
					{
						gr.drawImage(pair[0], (21 - pair[0].getWidth()), drawY, Graphics.TOP | Graphics.LEFT);
						x += 12;
					}
					else
					{
						gr.drawImage(pair[0], x, drawY, Graphics.TOP | Graphics.LEFT);
						x += pair[0].getWidth();
					}
					gr.drawImage(pair[1], x, drawY, Graphics.TOP | Graphics.LEFT);
					x += pair[1].getWidth();
					if (pair[3] != null) gr.drawImage(pair[3], x, drawY, Graphics.TOP | Graphics.LEFT);

					gr.drawImage(pair[2], 313 - pair[2].getWidth(), drawY, Graphics.TOP | Graphics.LEFT);

					drawY += altFont.baseHeight;
				}
			}
			
			if (itemType == LIST_ITEM_MENU_ENTRY)
			gr.drawImage(ResourceLoader.getImage(ImageKeys.FRAME_BOTTOM), 2, drawY, Graphics.TOP | Graphics.LEFT);
			
			// 18 pixels of frame bottom plus a 2-pixel gap before the next item.
			drawY += 20;
		}

		}
		
		// Anchored at its bottom right, at x 306 and the bottom of the frame top.
		if (overlayImage != null)
		{		 
			int offsetY = 45 + headerHeight + 18;
			gr.drawImage(overlayImage,  306, offsetY, Graphics.BOTTOM | Graphics.RIGHT);			
		}
	}

	/**
	 * Renders "id/values" with altFont; for example, 3 and 10 give "3/10".
	 */
	public final void setCounter(int id, int values)
	{
		overlayImage = (altFont.render(new StringBuffer().append(id).append("/").append(values).toString(), false)[0]);
	}

	/**
	 * Makes the screen active again after a result. The selection is kept unless pendingIndex is 0
	 * or more.
	 */
	public final void reset()
	{
		frameCount = elapsed = 0;
		resultIndex = -1;		
		state = STATE_MOVE_SELECTION;
		if (pendingIndex >= 0) {
			selectedItem = pendingIndex;
			pendingIndex = -1;
		}		
	}

	/**
	 * Stores the rendered image pair, which drawItems picks from by selection.
	 */
	private final static Object[] createTextItem(String text)
	{
		Object[] newItem = new Object[3];
		newItem[ITEM_DATA] = font.render(text, true);
		newItem[1] = new Integer(LIST_ITEM_TEXT);
		newItem[ITEM_TEXT] = text;
		return newItem;
	}

	/**
	 * The image is text rendered with the main font, pair[1], or null if rendering fails, and
	 * drawItems skips null images.
	 */
	private final static Object[] createImageItem(String imageName)
	{
		Object[] newItem = new Object[3];
		Image[] pair;
		if((pair = font.render(imageName, true)) != null) newItem[ITEM_DATA] = pair[1];
		
		newItem[1] = new Integer(LIST_ITEM_IMAGE);
		newItem[ITEM_TEXT] = imageName;
		return newItem;
	}

	/**
	 * Puts the whole text left of an empty right part, which places the cursor at the end.
	 */
	private static Object[] createSplitItem(String s)
	{		
		return new Object[]{new int[][]{font.toIndices(s.substring(0, s.length())), font.toIndices(s.substring(s.length(), s.length()))}, new Integer(LIST_ITEM_TEXT_ENTRY), s};
	}

	/**
	 * Turns a list of props built by makeItem into a menu or status item: images in slot 0, the
	 * type in slot 1 and the untouched source in slot 2, index for index. drawItems reads the kind
	 * and alignment from the source and the images from slot 0.
	 */
	private static Object[] buildItem(Object source, int markerType)
	{
		int j;
		Object[] sourceItem = (Object[])source;
		Object[] items = new Object[sourceItem.length];
				
		for(j=0; j<sourceItem.length; j++)
		{
			Object[] prop = (Object[])sourceItem[j];
			Image[] pair = null;
			int firstItem = ((Integer)prop[0]).intValue();
			if (firstItem == 0)
			{
				// A failed render leaves this row's image null, and drawItems skips it.
				if((pair = font.render((String)prop[ITEM_TEXT], true)) == null) continue;
				items[j] = pair[1];
			}
			else if (firstItem == 1)
			{
				// There is no null check here, unlike kind 0.
				pair = altFont.render((String)prop[ITEM_TEXT], true);				
				items[j] = pair[0];
			}
			else if (firstItem == 2) items[j] = (Image)prop[ITEM_TEXT];
			else if (firstItem == 3)
			{
				pair = new Image[2];
				Image[] pairA = (Image[])null;
				Image[] pairB = (Image[])null;
				String[] entries = (String[])prop[2];
				
				if((pairA = font.render(entries[0], true)) != null) pair[0] = pairA[1];
				if((pairB = font.render(entries[1], true)) != null) pair[1] = pairB[1];
				
				items[j] = pair;
			}
			else if (firstItem == 4)
			{
				pair = new Image[4];
				String[] entries = (String[])prop[2];
				pair[0] = altFont.image(entries[0], 0xFFFF00);
				pair[1] = altFont.image(entries[1], 0xFFFF00);
				pair[2] = altFont.image(entries[2], 0xFFFF00);
				
				if (pair[0] != null)
				{
					// Fill the gap between the labels with dots
					int sw = 304 - pair[2].getWidth() - pair[1].getWidth();
					if (pair[0] != null)
					if (pair[0].getWidth() > 12) sw -= pair[0].getWidth();
					else sw -= 12;

					int aw = altFont.measure( "." );
					
					String s = "";
					// A negative or short gap gives zero iterations, so the filler is empty.
					for (int c = sw / aw; c-- > 0;)
						s += "."; 
						
					pair[3] = altFont.image(s, 0xFFFF00);
				}
				
				items[j] = pair;
			}
			else if (firstItem == 5)
			{
				pair = new Image[4];
				Image[] pairA = (Image[])null;
				Image[] pairB = (Image[])null;
				Image[] pairC = (Image[])null;
				String[] entries = (String[])prop[2];
				
				if((pairA = altFont.render(entries[0], false)) != null) pair[0] = pairA[0];
				if((pairB = altFont.render(entries[1], false)) != null) pair[1] = pairB[0];
				if((pairC = altFont.render(entries[2], false)) != null) pair[2] = pairC[0];
				
				if (pair[0] != null)
				{
					// Fill the gap between the labels with dots
					int sw = 304 - pair[2].getWidth() - pair[1].getWidth();
					if (pair[0] != null)
					if (pair[0].getWidth() > 12) sw -= pair[0].getWidth();
					else sw -= 12;

					int aw = altFont.measure( "." );
					
					String s = "";
					for (int c = sw / aw; c-- > 0;)
						s += "."; 
						
					Image[] pairD = (Image[])null;
					if((pairD = altFont.render(s, false)) != null) pair[3] = pairD[0];
				}
				
				items[j] = pair;
			}
		}		
		return new Object[]{ items, new Integer(markerType), source };
	}

	/**
	 * Appends an item and restarts selection at -1, so the first forward move selects the first
	 * selectable item.
	 */
	public final void addItem(int listType, Object obj)
	{
		if(listType == LIST_ITEM_TEXT) items.addElement(TextEntryScreen.createTextItem((String)obj));
		else if(listType == LIST_ITEM_IMAGE) items.addElement(TextEntryScreen.createImageItem((String)obj));
		else if(listType == LIST_ITEM_TEXT_ENTRY) items.addElement(TextEntryScreen.createSplitItem((String)obj));
		else if(listType == LIST_ITEM_MENU_ENTRY || listType == LIST_ITEM_STATUS_ENTRY)
		items.addElement(TextEntryScreen.buildItem(obj, listType));

		frameCount = elapsed = 0;
		state = STATE_MOVE_SELECTION;
		selectedItem = -1;
	}

	/**
	 * Handles selection input. Action 6 moves to the next TEXT or TEXT_ENTRY item, and action 1 to
	 * the previous one, both wrapping around the list; action 8 confirms. If no item is
	 * selectable, the selection is unchanged.
	 */
	private void moveSelection()
	{
		switch(GameCanvas.keyAction)
		{
		case 6:
			if (GameCanvas.keyDown)
			{
				int itemType = 0;
				for (int i = selectedItem + 1; i < items.size();i++)
				{
					if ((itemType = ((Integer)((Object[])items.elementAt(i))[1]).intValue()) != LIST_ITEM_IMAGE && itemType != LIST_ITEM_MENU_ENTRY && itemType != LIST_ITEM_STATUS_ENTRY)
					{
						selectedItem = i;
						frameCount = elapsed = 0;
						return;
					}
				}

				// Wraps around to the first selectable item from the top.
				for (int i = -1; ++i < items.size();)
				{
					if ((itemType = ((Integer)((Object[])items.elementAt(i))[1]).intValue()) != LIST_ITEM_IMAGE && itemType != LIST_ITEM_MENU_ENTRY && itemType != LIST_ITEM_STATUS_ENTRY)
					{
						selectedItem = i;
						frameCount = elapsed = 0;
						break;
					}
				}
				
				return;
			}
			break;
			
		case 8:
		{
			// Confirming is ignored while nothing is selected.
			if (GameCanvas.keyDown && selectedItem >= 0)
			{
			    frameCount = elapsed = 0;
			    resultIndex = selectedItem;
			    state = STATE_WAIT;
			}
			break;
		}
		
		case 1:
		{
	    	if(GameCanvas.keyDown)
	    	{
				int itemType = 0;
                // Starting at selectedItem - 1; with -1 selected, this loop finds nothing and the
                // wrap below starts from the end.
                for (int i = selectedItem; --i >= 0;)
				{
                    if ((itemType = ((Integer)((Object[])items.elementAt(i))[1]).intValue()) != LIST_ITEM_IMAGE && itemType != LIST_ITEM_MENU_ENTRY && itemType != LIST_ITEM_STATUS_ENTRY)
					{
                        selectedItem = i;
                        frameCount = elapsed = 0;
                        return;
                    }
                }

                for (int i = items.size(); --i >= 0;)
				{
                    if ((itemType = ((Integer)((Object[])items.elementAt(i))[1]).intValue()) != LIST_ITEM_IMAGE && itemType != LIST_ITEM_MENU_ENTRY && itemType != LIST_ITEM_STATUS_ENTRY)
					{
                        selectedItem = i;
                        frameCount = elapsed = 0;
                        return;
                    }
				}

			}				
			break;
		}
		}
		
	}

	/**
	 * Replaces an item in place and keeps the state and selection, restarting only the timers.
	 */
	public final void setItem(int index, int listType, Object obj)
	{
		if(listType == LIST_ITEM_TEXT) items.setElementAt(TextEntryScreen.createTextItem((String)obj), index);
		else if(listType == LIST_ITEM_IMAGE) items.setElementAt(TextEntryScreen.createImageItem((String)obj), index);
		else if(listType == LIST_ITEM_TEXT_ENTRY) items.setElementAt(TextEntryScreen.createSplitItem((String)obj), index);
		else if(listType == LIST_ITEM_MENU_ENTRY || listType == LIST_ITEM_STATUS_ENTRY)
		items.setElementAt(TextEntryScreen.buildItem(obj, listType), index);
		
		frameCount = elapsed = 0;
	}


    /**
     * Builds a prop for buildItem: kind, alignment, then the payload (text, image, or String
     * array, depending on kind).
     */
    public final static Object[] makeItem(int p1, int p2, Object p3){
        Object[] o = new Object[3];

        o[0] = new Integer(p1);
        o[1] = new Integer(p2);
        o[2] = p3;

	return o;
    }
	
	/**
	 * Opens the selected item for editing with the cursor at the end. The selected item must hold
	 * a String in slot 2.
	 */
	public final void beginInput(boolean textBeginsEmpty)
	{
		Object[] item = ((Object[])items.elementAt(selectedItem));
		String text = (String)item[ITEM_TEXT];
		
		cursorPos = text.length();
		repeatIndex = -1;
		
		item[ITEM_DATA] = new int[][]{font.toIndices(text.substring(0, cursorPos)), font.toIndices(text.substring(cursorPos, text.length()))};
		
		state = STATE_INPUT_TEXT;
		// If true, the first editing key clears the existing text.
		resetText = textBeginsEmpty;
	}

	/**
	 * Returns slot 2 cast to String. For menu or status items it holds the props array, and the
	 * cast throws ClassCastException.
	 */
	public final String getText(int p1){
		Object[] item = ((Object[])items.elementAt(p1));

		return((String)item[ITEM_TEXT]);
	}

	public final void setHeading(String text){
		heading = font.render(text, false)[0];
	}	

	/**
	 * Maps 32 steps onto (cos((i - 16) * PI / 16) + 1) / 2, scaled to 0 to 255.
	 */
	private static void initFadeTable()

	{
		for(int i = fadeTable.length;i-- > 0;){
			float p = ((float)Math.cos((i - 16) * (Math.PI / 16.0)) + 1.0f) / 2.0f;

			fadeTable[i] = (int)(p * 255.0f);
		}
	}

	/**
	 * Draws a 32-pixel-wide soft band of sourcePixels sweeping left to right across a 15-row strip
	 * at y 32. The band leans one column per two rows, and each pixel's alpha is capped by
	 * fadeTable.
	 */
	public final static void drawSweep(Graphics gr, float progress)
	{
		// progress 0 gives 2, 1 gives 354, and 0.5 gives 178. At 0.5 on row 0, the band covers x
		// 147 to 178 with full alpha at x 162.
		int softRowShift = (int)((16 + (320 * ((progress * 1.1f) - 0.05f))) + 2);

		for(int y = 15;y-- > 0;){
			int softLine;
			int row1 = y * 320;

			for(int x = 320;x-- > 0;){
				// softLine is the pixel's position inside the band; outside 0 to 31 the pixel is
				// transparent.
				if((softLine = (softRowShift - x) - (y >> 1)) >= 0 && softLine < 32){
					// Keeps the lower of the source alpha and the table alpha.
					int alpha = ((sourcePixels[row1 + x] >> 24) & 0xff) > fadeTable[softLine] ? fadeTable[softLine] : ((sourcePixels[row1 + x] >> 24) & 0xff);
					fadePixels[row1 + x] = (sourcePixels[row1 + x] & 0xffffff) | (alpha << 24);
				}
				else{
					fadePixels[row1 + x] = 0;
				}
			}
		}

		// The background is redrawn inside the strip so that the previous band does not remain
		// under the new one.
		gr.setClip(0, 32, 320, 15);
		gr.drawImage(transitionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		gr.drawRGB(fadePixels, 0, 320, 0, 32, 320, 15, true);
		gr.setClip(0, 0, 320, 240);

	}


	/**
	 * Draws the transition background and sweep, and with fullScreen a frame filled down to y 220
	 * with the title centered in it. Clearing nextScreen and shownScreen makes the next list
	 * screen slide in over nothing.
	 */
	public final static void drawScreen(Graphics gr, float progress, boolean fullScreen)
	{
		nextScreen = shownScreen = null;
		gr.drawImage(transitionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		TextEntryScreen.drawSweep(gr, progress);

		if(fullScreen)
		{
			int x = 2;

		//Frame top
			gr.drawImage(ResourceLoader.getImage(ImageKeys.FRAME_TOP), x, 49, Graphics.TOP | Graphics.LEFT);
			Image itemBack = ResourceLoader.getImage(ImageKeys.FRAME_LINE);

		//Frame body
			for(int h = 153;h-- > 0;)
			{
				gr.drawImage(itemBack, x, 67 + h, Graphics.TOP | Graphics.LEFT);
			}
			
			// The title is centered in the 191 pixels from 49 down to the bottom of the screen.
			gr.drawImage(title, (320 - title.getWidth()) / 2, 49 + (191 - title.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			gr.drawImage(ResourceLoader.getImage(ImageKeys.FRAME_BOTTOM), x, 220, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Status lists use a frame from the item start down to the fixed bottom at y 220.
	 */
	private final static void drawFooter(Graphics gr)
	{
		int y = 45 + headerHeight + (2 * 1);
		gr.drawImage(ResourceLoader.getImage(ImageKeys.FRAME_TOP), 2, y, Graphics.TOP | Graphics.LEFT);

		// The body ends at y + 18 + height = 220, exactly where the frame bottom is drawn.
		int height = (240 - y - 2-(18 * 2));
		Image itemBack = ResourceLoader.getImage(ImageKeys.FRAME_LINE);
		for(int h = height;h-- > 0;)
		{	
			gr.drawImage(itemBack, 2, y + 18 + h, Graphics.TOP | Graphics.LEFT);
		}

		gr.drawImage(ResourceLoader.getImage(ImageKeys.FRAME_BOTTOM), 2, 220, Graphics.TOP | Graphics.LEFT);
		
	}
	
	/**
	 * Same cycle as render but without sliding: the screen is shown at full width at once and
	 * elapsed advances by GameCanvas.frameOffset[0].
	 */
	public final void draw(Graphics gr)
	{
		switch(state)
		{

//-----------------------------------------------------------------------------
// STATE_MOVE_SELECTION

		case STATE_MOVE_SELECTION:
		{
			slideOffset = 320;
			clipX = -1;
			drawItems(gr);
			gr.drawImage(ResourceLoader.getImage(24), 0, 45, Graphics.TOP | Graphics.LEFT);
			gr.drawImage(transitionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			moveSelection();
			break;
		}

//-----------------------------------------------------------------------------
// STATE_FINISH

		case STATE_FINISH:
		{
			finish();
			break;
		}

//-----------------------------------------------------------------------------
// STATE_INPUT_TEXT

		case STATE_INPUT_TEXT:
		{
			slideOffset = 320;
			clipX = -1;
			drawItems(gr);
			gr.drawImage(ResourceLoader.getImage(24), 0, 45, Graphics.TOP | Graphics.LEFT);
			gr.drawImage(transitionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			handleTextInput();
			break;
		}

//-----------------------------------------------------------------------------
// STATE_WAIT

		case STATE_WAIT:
		{
			return;
		}

		}

		if(showOverlay) gr.drawImage(ResourceLoader.getImage(20), 320, 240, Graphics.BOTTOM | Graphics.RIGHT);
		
		frameCount++;

		elapsed += GameCanvas.frameOffset[0];
	}
	
}
