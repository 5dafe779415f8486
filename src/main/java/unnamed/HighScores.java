/*
 * Keeps a descending table of names and scores, a short item menu, a name-entry screen and two
 * wrapped text pages, and can upload the top scores over HTTP. The integer field state picks the
 * screen. paint draws the current state, and update reacts to the held-key flags in GameLib,
 * clears them, and moves between states. The table is held as two parallel arrays. loadScores and
 * saveScores store them as one record in the record store named "hs" plus a slot number. loadText
 * wraps a resource into the line arrays and sets the layout metrics that drawListPage uses.
 * drawButton and drawPanel draw panels from the static frame sprites, and a panel is skipped
 * unless all five sprites are set.
 */
package unnamed;

import gamelib.GameLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class HighScores
{
    /**
     * Static, so every instance shares it; each constructor call replaces it for all of them.
     */
    public static Config strings = null;
    public String[] names = null;
    /**
     * Parallel to names and kept in descending order; index i belongs to names[i].
     */
    public int[] scores = null;
    /**
     * Most recent score passed to insertScore, shown as the extra "--." row under the table.
     */
    public int score = 0;

    /**
     * Index of the first row shown in the menu, table and text pages; loadText resets it to 0.
     */
    public int scrollOffset = 0;
    
    /**
     * paint and update treat 1 as the item menu, 2 as the score table, 3 as help, 4 as name entry,
     * 5 as the upload text page, 6 as uploading and 7 as the upload error; paint draws nothing but
     * the background for any other value.
     */
    public int state = 1;
    public int textColor = 11184810;
    public int itemX = 25;
    public int startY = 10;
    public int areaHeight = 100;
    public int padding = 1;
    /**
     * Font height plus a quarter of it, so a 10-pixel font gives 10 + 2 = 12 pixels per row.
     */
    public int itemHeight;
    /**
     * In state 1 the highlighted menu row; in state 4 the index in alphabet of the last name
     * character.
     */
    public int selectedIndex = 0;
    public int highlightColor = 0;
    /**
     * Set by update while in state 1 and by loadText for the text pages; the score table reuses
     * whatever value was set last.
     */
    public int visibleRows;
    
    /**
     * Cleared at the start of every update and set again only by fire in state 1, so callers read
     * it between updates.
     */
    public boolean exitRequested = false;
    /**
     * Set when a page or the table is left, or after a successful upload; nothing here clears it
     * again.
     */
    public boolean finished = false;

    /**
     * Name being edited in state 4 and written into the table by insertScore.
     */
    public static String playerName = "";
    /**
     * Set when the name is confirmed with fire or the left soft key, cleared by isHighScore.
     */
    public static boolean nameConfirmed = false;

    private Image background = null;

	/**
	 * Top-left corner sprite; when set, it also widens button margins and moves contentBottom up.
	 */
	public static Frame frame;
	public static Frame cornerTopRight;
	public static Frame cornerBottomLeft;
	public static Frame cornerBottomRight;
	public static Frame frameTile;

	/**
	 * Characters that up and down cycle through for the last name character.
	 */
	public static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.:;-!?";
	
	/**
	 * Arrays of 250 slots filled by loadText; the counts below say how many lines belong to each
	 * page.
	 */
	public static Object[] uploadLines = null;
	public static Object[] helpLines = null;
	public static int uploadLineCount = 0;
	public static int helpLineCount = 0;
	
	/**
	 * Both bounds are set by loadText; list rows are drawn only while y is above contentBottom.
	 */
	public static int contentBottom;
	public static int contentTop;
	// Line spacing of the text pages
	public static int linesUntilText;
	
	/**
	 * Index of the last line drawn by drawListPage; fire on the help page jumps to it.
	 */
	public int lastLineIndex;
	
    /**
     * The row height is taken from BitmapFont here, so the font must already be usable when this
     * runs.
     */
    public HighScores(Image image, Config translator)
    {
        background = image;
        strings = translator;
        state = 1;
        textColor = 0xaaaaaa;
        itemX = 25;
        startY = 10;
        areaHeight = 100;
        padding = 1;
        itemHeight = BitmapFont.getHeight() + (BitmapFont.getHeight() >> 2);
        selectedIndex = 0;
        scrollOffset = 0;
        highlightColor = 0;
    }

    /**
     * The old image is released and collected before the new one is kept; with a nonzero mode the
     * faded buffer from fadeImage is kept instead of the argument.
     */
    public final void setBackground(Image image, int mode)
    {
        background = null;
        System.gc();
        if(image != null)
        	background = mode != 0 ? fadeImage(image) : image;
    }

    /**
     * Draws the image centred on the offscreen buffer and tiles /img/fade over the whole screen.
     * The loops run to <= so the right and bottom edges are covered. The return value is always
     * menuScreen.backgroundImage, not the argument. A failure is swallowed and whatever was
     * drawn is kept.
     */
    public static final Image fadeImage(Image image)
    {
        System.gc();
        try
        {
        	String name = "/img/fade";
            GameLib.menuScreen.offscreenGraphics.drawImage(image, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            Image image1;
            if((image1 = MainMenuScreen.loadImage(name)) != null)
            {
                // With a 176-pixel-wide screen and a 16-pixel tile, columns start at 0, 16, …,
                // 176, so twelve columns are drawn.
                for(int i = 0; i <= GameCanvas.screenWidth; i += image1.getWidth())
                    for(int j = 0; j <= GameCanvas.screenHeight; j += image1.getHeight())
                        GameLib.menuScreen.offscreenGraphics.drawImage(image1, i, j, Graphics.TOP | Graphics.LEFT);

            }
        }
        catch(Exception exception) { }
        return GameLib.menuScreen.backgroundImage;
    }

    /**
     * Takes the array itself, not a copy, and overwrites its last entry with the exit label; the
     * array needs at least one element.
     */
    public final void setNames(String iNames[])
    {
    	this.names = iNames;
    	int i = iNames.length - 1;
    	iNames[i] = "-exit-";
    	try
    	{
    		String name = strings.getString("exit");
    		// A missing translation leaves the fallback label in place.
    		if (name == null)
    			return;
    		iNames[i] = name;
    	}
    	catch(Exception exception) { }
    }

    /**
     * Keeps both references as given; the arrays must have the same length.
     */
    public final void setScores(String[] names, int[] scores)
    {
        this.names = names;
        this.scores = scores;
    }

    /**
     * Inserts playerName before the first entry with a strictly lower score and drops the last
     * entry. For example, with scores 50, 30, 30, 10 and a new 30, it goes in at index 3, giving
     * 50, 30, 30, 30. Ties go below existing entries, and a score lower than every entry leaves
     * the table unchanged.
     */
    public final void insertScore(int score)
    {
        this.score = score;
        for(int i = 0; i < names.length; i++)
        {
            if(scores[i] >= score)
                continue;
            // Shifts the tail down by one; the copy length leaves out the last element, so it
            // falls off.
            System.arraycopy(names, i, names, i + 1, names.length - i - 1);
            System.arraycopy(scores, i, scores, i + 1, scores.length - i - 1);
            names[i] = playerName;
            scores[i] = score;
            break;
        }

    }

    /**
     * Most states end in the shared drawButton call below, which draws nothing while s is still
     * empty.
     */
    public final void paint()
    {
        Painter.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        boolean leftSoftButton = false;
        String s = "";
        switch(state)
        {
        // Main
        case 1: 
        	if (names != null) {
                int y = startY + padding;                
                // Stops at the visible row limit or the end of names, whichever comes first.
                for(int i = scrollOffset; i < scrollOffset + visibleRows && i < names.length; i++)
                {
                    if(i == selectedIndex)
                        drawPanel(itemX - (BitmapFont.getWidth(names[i]) >> 1), y, BitmapFont.getWidth(names[i]), BitmapFont.getHeight());
                    Painter.drawText(names[i], itemX, y, 0, Graphics.TOP | Graphics.HCENTER);
                    y += itemHeight;
                }
            }
        	// The menu draws its "select" button on the right; the closing call then gets an empty
        	// label and draws nothing.
        	drawButton(false, strings.getString("select"));
        	leftSoftButton = true;
        	break;
        case 2: // view scores
        	GameCanvas.graphics.setColor(highlightColor);
        	GameCanvas.graphics.drawLine(0, contentTop - 2, GameCanvas.screenWidth, contentTop - 2);
       		Painter.drawText(strings.getString("highscores"), GameCanvas.screenWidth >> 1, 2, highlightColor, Graphics.TOP | Graphics.HCENTER);
        	
            int yScore = contentTop;
            
            if (names != null) {
            	int rank = scrollOffset;
				while (rank < scrollOffset + visibleRows && rank < names.length) {
					// Ranks are shown one-based while rank stays a zero-based index.
					Painter.drawText((rank + 1) + ". " + names[rank], 1, yScore, 0, Graphics.TOP | Graphics.LEFT);
					Painter.drawText("" + scores[rank], GameCanvas.screenWidth, yScore, 0, Graphics.TOP | Graphics.RIGHT);
					yScore += itemHeight;
					rank++;
				}
            	Painter.drawText("--. " + strings.getString("last_score"), 1, yScore, 0, Graphics.TOP | Graphics.LEFT);
                Painter.drawText("" + score, GameCanvas.screenWidth, yScore, 0, Graphics.TOP | Graphics.RIGHT);
            }
        	// The download label goes to the right button, because leftSoftButton stays false in
        	// this state.
        	if (GameLib.menuScreen.wapEnabled && scores != null && scores[0] > 0) {
        		s = strings.getString("download");
        	}
        	drawButton(true, strings.getString("quit")); 
        	break;
        case 6: // uploading
        	GameCanvas.graphics.drawLine(0, contentTop - 2, GameCanvas.screenWidth, contentTop - 2);
        	Painter.drawText(strings.getString("upload"), GameCanvas.screenWidth >> 1, 2, highlightColor, Graphics.TOP | Graphics.HCENTER);
        	Painter.drawText(strings.getString("upload") + "...", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, highlightColor, Graphics.TOP | Graphics.HCENTER);
        	drawButton(true, "");
        	break;
        case 5:
        	drawListPage();
        	return;
        case 3: // help
            drawListPage();
            return;
        case 4: // enter name
            int y = startY;
            Painter.drawText(GameController.strings.getString("ENTER_NAME"), GameCanvas.screenWidth >> 1, y, textColor, Graphics.TOP | Graphics.HCENTER);
            y += itemHeight + 4;
            // The box is sized for ten wide letters plus 10 pixels, so it holds the nine-character
            // limit set in update.
            int width = BitmapFont.getWidth("WWWWWWWWWW") + 10;
            GameCanvas.graphics.setColor(0);
            // Subtraction binds tighter than the shift, so this centres the box at (screenWidth -
            // width) / 2; the black rectangle is one pixel larger on each side and acts as an
            // outline.
            GameCanvas.graphics.fillRoundRect((GameCanvas.screenWidth - width >> 1) - 1, (y - 2) - 1, width + 2, itemHeight + 6, 8, 8);
            GameCanvas.graphics.setColor(0xd2d68b);
            GameCanvas.graphics.fillRoundRect(GameCanvas.screenWidth - width >> 1, y - 2, width, itemHeight + 4, 8, 8);
            GameCanvas.graphics.setColor(textColor);
            BitmapFont.drawText(GameCanvas.graphics, playerName, GameCanvas.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += itemHeight + 4;
            BitmapFont.drawText(GameCanvas.graphics, GameController.strings.getString("Use_arrows"), GameCanvas.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            s = strings.getString("quit");
            leftSoftButton = true;
            break;
        case 7: // upload error
        	GameCanvas.graphics.drawLine(0, contentTop - 2, GameCanvas.screenWidth, contentTop - 2);
        	Painter.drawText(strings.getString("upload"), GameCanvas.screenWidth >> 1, 2, highlightColor, Graphics.TOP | Graphics.HCENTER);
        	Painter.drawText(strings.getString("error"), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, highlightColor, Graphics.TOP | Graphics.HCENTER);
        	s = strings.getString("quit");
        	leftSoftButton = true;
        	break;
        default:
        	return;
        }
        // Komandnie knopki
        drawButton(leftSoftButton, s);
    }

    /**
     * Keys are handled in a fixed order (up, down, fire, left soft, right, left), and each flag is
     * reset once handled.
     */
    public final void update()
    {
    	if(state == 1)
    		visibleRows = (areaHeight - (padding << 1)) / itemHeight;
        exitRequested = false;
        if(state == 6)
        {
        	// The upload runs inside this call and blocks until it ends; key input is not read in
        	// this frame.
        	if (uploadScores())
        	{
        		state = 5;
        		finished = true;
        	}
        	else state = 7;
            return;
        }
        // up
        if(GameLib.upHeld)
        {
            if(state == 1)
            {
                if(selectedIndex > 0)
                {
                    selectedIndex--;
                    // Keeps the selection visible when it moves above the first shown row.
                    if(scrollOffset > selectedIndex)
                        scrollOffset = selectedIndex;
                }
            } else if((state == 2 ||state == 3 || state == 5) && scrollOffset > 0)
            {
            	scrollOffset--;
            } else if(state == 4)
            {
                selectedIndex++;
                if(selectedIndex > alphabet.length() - 1)
                    selectedIndex = 0;
                // Replaces the last character with the newly chosen one; for example, "AB" with
                // index 1 moving to 2 becomes "AC". An empty name gets its first character.
                playerName = (playerName.length() > 0 ? playerName.substring(0, playerName.length() - 1) : "") + alphabet.charAt(selectedIndex);
            }
            GameLib.upHeld = false;
        }
        // down
        if(GameLib.downHeld)
        {
            if(state == 1)
            {
                if(selectedIndex < names.length - 1)
                {
                    selectedIndex++;
                    // Scrolls once the selection passes the last visible row; with 8 rows and
                    // offset 0, selecting index 8 gives 0 + 8 - 1 < 8, so the offset becomes 1.
                    if(scrollOffset + visibleRows - 1 < selectedIndex)
                        scrollOffset++;
                }
            }
            else if(state == 2 && scrollOffset < names.length - visibleRows)
            {
            	scrollOffset++;
            }
            else if (state == 3) {
            	if (scrollOffset + visibleRows < helpLineCount)
					scrollOffset++;
            }
            else if (state == 5) {
            	if (scrollOffset + visibleRows < uploadLineCount)
					scrollOffset++;
			}            
            else if(state == 4)
            {
                selectedIndex--;
                if(selectedIndex < 0)
                    selectedIndex = alphabet.length() - 1;
                playerName = (playerName.length() > 0 ? playerName.substring(0, playerName.length() - 1) : "") + alphabet.charAt(selectedIndex);
            }
            GameLib.downHeld = false;
        }
        // fire
        if(GameLib.rightSoftHeld || GameLib.fireHeld)
        {
        	if(state == 1)
				exitRequested = true;
			else if (state == 3) {
				if (scrollOffset + visibleRows < helpLineCount) {
					// Jumps a page so the last line shown comes to the top, then clamps so the
					// page stays full. With 30 lines, 13 rows and lastLineIndex 24, the offset
					// becomes 24, then 30 - 13 = 17.
					scrollOffset = lastLineIndex;
					if (scrollOffset + visibleRows > helpLineCount)
						scrollOffset = helpLineCount - visibleRows;
				}
			}
			else if (state == 4)
			{
				// An empty name becomes a single space, so the stored name is never empty.
				if (playerName.equals(""))
					playerName = playerName + " ";
				nameConfirmed = true;
				
				state = 2;
			}
			else if (state == 5)
			{
				// Only changes state; the upload itself runs on the next update.
				state = 6;
			}
			GameLib.fireHeld = false;
			GameLib.rightSoftHeld = false;
        }
        // left soft
        if(GameLib.leftSoftHeld)
        {
        	if(state == 2 || state == 3 || state == 5)
				finished = true;
			else if (state == 4)
			{
				if (playerName.equals(""))
					playerName = playerName + " ";
				nameConfirmed = true;
				
				state = 2;
			}
			else if (state == 7) {
				// From the error screen the left soft key goes back to the upload text page.
				state = 5;
			}
			GameLib.leftSoftHeld = false;
        }
        // right
        if(GameLib.rightHeld)
        {
            if(state == 4)
            {
                // Appends the first alphabet character, up to nine characters in total.
                if(playerName.length() < 9)
                {
                    selectedIndex = 0;
                    playerName += alphabet.charAt(0);
                }
            }
            GameLib.rightHeld = false;
        }
        // left
        if(GameLib.leftHeld)
        {
            if(state == 4)
            {
                // A one-character name is reset to the first alphabet character rather than
                // emptied.
                if(playerName.length() == 1)
                {
                    selectedIndex = 0;
                    playerName ="" + alphabet.charAt(0);
                } else
                {
                    playerName = playerName.substring(0, playerName.length() - 1);
                    // Selection follows the new last character; a character missing from alphabet,
                    // such as a space, maps to index 0.
                    selectedIndex = alphabet.indexOf(playerName.charAt(playerName.length() - 1));
                    if(selectedIndex == -1)
                        selectedIndex = 0;
                }
            }
            GameLib.leftHeld = false;
        }
        GameLib.clearKeys();
    }

    /**
     * An empty store gets 20 entries of the localized "empty" label with score 0, and they are
     * saved at once. Any failure is swallowed, and a read that fails partway leaves the new arrays
     * partly filled.
     */
    public final void loadScores(int slot)
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("hs" + slot, true);
            if(recordStore.getNumRecords() == 0)
            {
                String[] newNames = new String[20];
                String s = GameController.strings.getString("empty") + " ";
                int[] newScores = new int[20];
                for(int i = 0; i < 20; i++)
                {
                    newNames[i] = s;
                    newScores[i] = 0;
                }

                setScores(newNames, newScores);
                saveScores(slot);
            } else
            {
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                // The entry count is a single byte, matching the write in saveScores, so it lies
                // between 0 and 255.
                int length = dataInputStream.read();
                names = new String[length];
                scores = new int[length];
                for(int i = 0; i < length; i++)
                {
                    names[i] = dataInputStream.readUTF();
                    scores[i] = dataInputStream.readInt();
                }

                dataInputStream.close();
            }
            recordStore.closeRecordStore();
            System.gc();
        }
        catch(Exception exception) { }
    }

    /**
     * Writes the count as one byte and then a UTF name and an int per entry; the table must stay
     * at most 255 entries long to read back the same way.
     */
    public final void saveScores(int slot)
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("hs" + slot, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.write(names.length);
            for(int i = 0; i < names.length; i++)
            {
                dataOutputStream.writeUTF(names[i]);
                dataOutputStream.writeInt(scores[i]);
            }
            byte[] data = byteArrayOutputStream.toByteArray();
            // Record 1 is overwritten when present; otherwise addRecord creates it, and it becomes
            // record 1 in an empty store.
            if(recordStore.getNumRecords() != 0)
            {
                recordStore.setRecord(1, data, 0, data.length);
            } else
            {
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
            dataOutputStream.close();
        }
        catch(Exception exception) { }
    }

    /**
     * Each key has its own store named "option" plus the key, holding one int in record 1.
     */
    public static void saveOption(String key, int value)
    {
        try
        {
            String recordName = "option" + key;
            RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(value);
            byte[] data = byteArrayOutputStream.toByteArray();

            if(recordStore.getNumRecords() != 0)
            {
                recordStore.setRecord(1, data, 0, data.length);
            } else
            {
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
            dataOutputStream.close();
        }
        catch(Exception exception) { }
    }

    /**
     * Returns defaultValue when the store has no record or any step throws; opening with create
     * set to true leaves an empty store behind on a first read.
     */
    public static int loadOption(String key, int defaultValue)
    {
        int value = defaultValue;
        try
        {
            String recordName = "option" + key;
            RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
            if(recordStore.getNumRecords() != 0)
            {
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                value = dataInputStream.readInt();
                dataInputStream.close();
            }
            recordStore.closeRecordStore();
            System.gc();
        }
        catch(Exception exception) { }

        return value;
    }
    
    
    /**
     * The resource is a sequence of UTF strings, each followed by a line break in the text. The
     * text is wrapped to the screen width and stored in the page picked by the current state, so
     * state must be 3 or 5 before the call.
     */
    public final void loadText(String path) {
		String text = "";
		Object[] vectorLines = new Object[250];
		String line = null;
		int numLines = 0;
		StringBuffer stringBuffer = new StringBuffer();
		DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream(path));
		try {
			// readUTF signals the end of the stream by throwing, which this catch absorbs, so the
			// loop ends there rather than on null.
			while ((line = inputStream.readUTF()) != null) {
				stringBuffer.append(line);
				stringBuffer.append('\n');
			}
		} catch (Exception exception) {
		}
		try {
			inputStream.close();
		} catch (Exception exception) {
		}
		text = stringBuffer.toString();
		try {
			int substringStart = 0;
			int substringEnd = 0;
			String substring;
			// numLines counts every produced line, including blank ones, but only the first 250
			// are stored.
			for (; substringStart < text.length() && numLines <= vectorLines.length; numLines++) {
				substringEnd = substringStart;
				while (substringEnd < text.length()) {
					// Grows the line until it is wider than screenWidth - 9 pixels, then steps back to
					// the last end that fit.
					if (BitmapFont.getWidth(text.substring(substringStart, substringEnd)) > GameCanvas.screenWidth - 9) {
						substringEnd--;
						break;
					}
					substringEnd++;
				}
				substring = "";
				int maxSubstringEnd = substringEnd;
				// Stop at a line break inside the part that fits; the text ends in one, so the scan
				// stays inside it when the rest of the text fits
				substringEnd = substringStart;
				while (substringEnd < maxSubstringEnd) {
					substringEnd++;
					if (text.charAt(substringEnd) == '\n')
						break;
				}
				if (substringEnd == maxSubstringEnd) {
					// Wrap at a space or after a dash, comma or period
					if (maxSubstringEnd < text.length()) {
						// Walks back from the widest fit to a space, or stops just after a dash,
						// comma or period.
						while (substringEnd - 1 > substringStart && text.charAt(substringEnd) != ' ') {
							if (text.charAt(substringEnd) == '-' || text.charAt(substringEnd) == ','
									|| text.charAt(substringEnd) == '.') {
								substringEnd++;
								break;
							}
							substringEnd--;
						}
					}
					// No break point was found, so the line is cut one character short and a
					// hyphen is added, keeping the hyphen within the width.
					if (substringEnd - 1 == substringStart) {
						substringEnd = maxSubstringEnd - 1;
						substring = "-";
					}
				}
				if (numLines < vectorLines.length)
					vectorLines[numLines] = text.substring(substringStart, substringEnd) + substring;
				// Consumes the break that ended this line, so only further breaks become blank
				// lines.
				if (substringEnd < text.length() && (text.charAt(substringEnd) == '\n')) {
					substringEnd++;
				}
				// Skip spaces; every further line break adds a blank line
				for (substringStart = substringEnd; substringStart < text.length(); substringStart++) {
					if (text.charAt(substringStart) == '\n') {
						numLines++;
						if(numLines < vectorLines.length)
							vectorLines[numLines] = " ";
					} else if (text.charAt(substringStart) != ' ') {
						break;
					}
				}
			}
		} catch (Exception e) {
		}

		// Any other state throws the wrapped lines away but still sets the metrics below.
		if (state == 5) {
			uploadLineCount = numLines;
			uploadLines = vectorLines;
		} else if (state == 3) {
			helpLineCount = numLines;
			helpLines = vectorLines;
		}

	    // With width and height 208, font height 10 and no frame: contentBottom = 208 - 10 - 5 =
	    // 193, contentTop = 15, pitch 13, visibleRows = 178 / 13 = 13.
	    int availableHeight = frame != null ? GameCanvas.screenHeight - BitmapFont.getHeight() : GameCanvas.screenHeight;
	    int contentBottomHeight = frame != null ? frame.height : BitmapFont.getHeight();
	    contentBottom = availableHeight - contentBottomHeight - 5;

	    // Calculate content top
	    contentTop = BitmapFont.getHeight() + 5;

	    // Calculate line spacing and number of visible lines
	    linesUntilText = BitmapFont.getHeight() + 3;
	    int visibleHeight = contentBottom - contentTop;
	    this.visibleRows = visibleHeight / linesUntilText;
		scrollOffset = 0;
	}

    /**
     * Draws the title, then the lines from scrollOffset. It stops at visibleRows, the line count
     * or contentBottom, whichever comes first, and records the last index drawn.
     */
    private void drawListPage() {
   		int rows = 0;
   		Object[] lines;
		if (state == 5) {
			lines = uploadLines;
			rows = uploadLineCount;
		} else {
			lines = helpLines;
			rows = helpLineCount;
		}
		int scroll = scrollOffset;
		GameCanvas.graphics.setColor(highlightColor);
   		GameCanvas.graphics.drawLine(0, contentTop - 2, GameCanvas.screenWidth, contentTop - 2);
	    Painter.drawText(state == 5 ? strings.getString("upload") :  strings.getString("help"), GameCanvas.screenWidth >> 1, 2, highlightColor, Graphics.TOP | Graphics.HCENTER);

		int y = contentTop;
		
		int i = scroll;
		while (i - scroll < visibleRows && i < rows && y < contentBottom) {
			lastLineIndex = i;
			if (lines[i] != null && lines[i].toString() != null)
				Painter.drawText((String) lines[i], 2, y, textColor, Graphics.TOP | Graphics.LEFT);
			y += linesUntilText;
			i++;
		}
			// Scroll bar
			try {
				int lineNum = rows;
				int lineCount = visibleRows;
				int height = contentBottom - contentTop;
					// The slider height is proportional to the visible share; with 30 lines, 13
					// rows and a height of 178, it is 13 * 178 / 30 = 77. At offset 17 it sits at
					// (178 - 77) * 17 / 17 - 2 = 99.
					int sliderHeight = (lineCount * height) / lineNum;
					int sliderY = (((height - sliderHeight) * scroll)/ (lineNum - lineCount)) - 2;
					GameCanvas.graphics.setColor(0xd2d68b);
					GameCanvas.graphics.fillRect(GameCanvas.screenWidth - 4, sliderY + contentTop, 3, sliderHeight - 1);
					GameCanvas.graphics.setColor(0);
					GameCanvas.graphics.drawRect(GameCanvas.screenWidth - 5, sliderY + contentTop, 4, sliderHeight - 2);
				}
			catch (Exception e) { }
			drawButton(true, strings.getString("quit"));
			if(state == 3) drawButton(false, strings.getString("down"));
		// The right button reads "agree" here, and fire on this page starts the upload.
		if (state == 5) drawButton(false, strings.getString("agree"));
	}
	
	/**
	 * Returns true when newScore does not get into the table: it is not above the last entry, so a
	 * tie does not qualify, and the pending fire and soft-key presses are dropped. Otherwise it
	 * fills in the localized default name, points selectedIndex at its last character, switches to
	 * name entry and returns false.
	 */
	public final boolean isHighScore(int newScore)
    {
        loadScores(1);
        nameConfirmed = false;
        if(scores[scores.length - 1] >= newScore)
        {
            GameLib.fireHeld = false;
            GameLib.rightSoftHeld = false;
            GameLib.leftSoftHeld  = false;
            return true;
        } else
        {
            playerName = GameController.strings.getString("ANONIMUS");
            selectedIndex = alphabet.indexOf(playerName.charAt(playerName.length() - 1));
            if(selectedIndex == -1)
                selectedIndex = 0;
            state = 4;
            return false;
        }
    }
    
    /**
     * Returns false when WAP is disabled or the request throws; otherwise it returns the result of
     * platformRequest for the lower-cased URL.
     */
    public static final boolean openDownloadLink()
    {
        if(!GameLib.menuScreen.wapEnabled) return false;
        try
        {
            return GameLib.instance.platformRequest(GameLib.menuScreen.wapUrl.toLowerCase());
        }
        catch(Exception exception)
        {
            return false;
        }
    }
    
 	/**
 	 * The button sits at the bottom-left or bottom-right corner. An empty label draws nothing, and
 	 * margins grow with the frame size when a frame sprite is set.
 	 */
 	public static void drawButton(boolean left, String name) {
 	    // Determine height margin and width margin based on frame presence
 	    int heightMargin = frame != null ? BitmapFont.getHeight() + (frame.height >> 1) : BitmapFont.getHeight() + 4;
 	    int widthMargin = frame != null ? frame.width >> 1 : 4;
 	    
 	    // Check if name is empty
 	    if (name.length() == 0) {
 	        return;
 	    }

 	    // Draw the panel based on position
 	    if (left) {
 	    	// The panel starts at -widthMargin, so its left frame edge is off screen and only the
 	    	// text margin shows.
 	    	drawPanel(-widthMargin, GameCanvas.screenHeight - heightMargin, 
 	                  BitmapFont.getWidth(name) + (widthMargin << 1), BitmapFont.getHeight());
 	        // Draw text aligned to the left
 	        Painter.drawText(name, widthMargin, GameCanvas.screenHeight - heightMargin, 0, Graphics.TOP | Graphics.LEFT);
 	    } else {
 	    	drawPanel(GameCanvas.screenWidth - BitmapFont.getWidth(name) - widthMargin, GameCanvas.screenHeight - heightMargin, 
 	                  BitmapFont.getWidth(name) + (widthMargin << 1), BitmapFont.getHeight());
 	        // Draw text aligned to the right
 	        Painter.drawText(name, GameCanvas.screenWidth - widthMargin, GameCanvas.screenHeight - heightMargin, 0, Graphics.TOP | Graphics.RIGHT);
 	    }
 	}
 	
    /**
     * Grows the rectangle by half a frame on each side and makes it at least two frames in each
     * direction. For a 40×10 text with 8×8 frames, it becomes 48×18 at x - 4, y - 4.
     */
    private static void drawPanel(int x, int y, int width, int height) {
        if (cornerTopRight == null || frame == null || cornerBottomRight == null || cornerBottomLeft == null || frameTile == null) {
        	return;
        }

        int halfFrameHeight = frame.height >> 1;
        int halfFrameWidth = frame.width >> 1;

        x -= halfFrameWidth;
        width += halfFrameWidth << 1;
        y -= halfFrameHeight;
        height += halfFrameHeight << 1;

        if (height < frame.height << 1) {
            height = frame.height << 1;
        }
        if (width < frame.width << 1) {
            width = frame.width << 1;
        }

        int clipX = GameCanvas.graphics.getClipX();
        int clipY = GameCanvas.graphics.getClipY();
        int clipWidth = GameCanvas.graphics.getClipWidth();
        int clipHeight = GameCanvas.graphics.getClipHeight();
        
        // Tiles are clipped to the area 2 pixels inside the edges so they do not spill under the
        // corners; the previous clip is restored afterwards.
        GameCanvas.graphics.clipRect(x + 2, y + 2, width - 4, height - 4);

        for (int py = y + 2; py <= y + height - 2 ; py += frameTile.height) {
            for (int px = x + 2; px <= x + width - 2; px += frameTile.width) {
                Painter.placeSprite(frameTile, px, py, Graphics.TOP | Graphics.LEFT);
            }
        }

        GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawRect(x + 2, y + 2, width - 4, height - 4);

        // The corners are drawn last so they cover the outline and the ends of the tiles.
        Painter.placeSprite(frame, x, y, Graphics.TOP | Graphics.LEFT);
        Painter.placeSprite(cornerBottomLeft, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        Painter.placeSprite(cornerTopRight, x + width, y, Graphics.TOP | Graphics.RIGHT);
        Painter.placeSprite(cornerBottomRight, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
    }  
	
	/**
	 * Sends up to three entries, taken from the top, that have positive scores and names not
	 * already sent, as n0/s0, n1/s1 and so on, stopping at the first non-positive score. On a 200
	 * reply, the table is replaced by the lines the server returns and saved to slot 1. It returns
	 * true for any 200 reply, even if parsing stops early.
	 */
	private static boolean uploadScores() {
		String url = "http://scores.example/sweet_invaders/upload.php?";
		String scoreName = "", score = "";
		int tops = 3;
		String topNames[] = new String[tops];
		int topScores[] = new int[tops];
		boolean contains = false;
		HighScores map = GameLib.menuScreen.highScoreMenu;
		// i starts at -1 and is advanced inside the condition, so a skipped duplicate still moves
		// on to the next entry.
		for (int i = -1, c = 0; c < tops && ++i < map.scores.length && map.scores[i] > 0;) {
			contains = false;
			// In case there are several identical scores
			for (int j = 0; j < c; j++) {
				if (topNames[j] != null
						&& map.names[i].equals(topNames[j])) {
					contains = true;
					break;
				}
			}
			if (contains) {
				contains = false;
				continue;
			}
			// Index 0 is always the first entry sent, so every later pair gets a leading "&".
			if (i != 0)
				url += "&";
			topNames[c] = map.names[i];
			topScores[c] = map.scores[i];

			scoreName = "n" + c + "=" + map.names[i];
			score = "&" + "s" + c + "=" + map.scores[i];
			url += scoreName + score;
			c++;
		}
		HttpConnection conn = null;
		InputStream in = null;
		boolean success = false;
		try {
			conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			conn.setRequestMethod(HttpConnection.POST);

			conn.setRequestProperty("Content-Type", "text/xml");
			conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Accept-Language", "en");
			conn.setRequestProperty("Accept-Charset", "utf-8; q=0.8");
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Connection", "close");

			in = conn.openInputStream();
			if (conn.getResponseCode() == 200) {
				success = true;
				DataInputStream inDis = new DataInputStream(in);
				String input;
				int i = -1;
				int ai;
				int sub = "-*-".length();
				String sp = "-*-";
				try {
					while ((input = Config.readLine(inDis, false)) != null) {
						// Lines without the separator are skipped, but still advance the index
						if (!(((ai = input.indexOf(sp)) > -1) & (++i < map.scores.length)))
							continue;
						try {
							// Each line is "name", the separator, then a decimal score, written
							// into the table at index i.
							map.scores[i] = Integer.parseInt(input.substring(ai + sub, input.length()), 10);
							map.names[i] = input.substring(0, ai);
						} catch (Exception e) { 
							// A line that fails to parse stops reading, and the rest of the table
							// keeps its old entries.
							i = -1;
							break;
						}
					}
					// Clear the entries the server did not send
					if (i >= 0) {
						while (++i < map.scores.length) {
							map.scores[i] = 0;
							map.names[i] = GameController.strings.getString("empty") + " ";
						}
					}
				} catch (Exception e) { }
				map.saveScores(1);
				inDis.close();
				System.gc();
			}
		} catch (Exception e) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) { }
			in = null;
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) { }
			conn = null;
		}
		return success;
	}
}
