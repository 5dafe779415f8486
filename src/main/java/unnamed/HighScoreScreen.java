/*
 * Runs a menu list, a high-score table, name entry, two scrolling text pages and a score upload as
 * one screen. The integer state decides what paint draws and how update reacts to the GameLib key
 * flags; update clears every flag it reads. Scores are kept as parallel names and scores arrays in
 * descending order and are stored in a record store per table number. loadText wraps a resource
 * into lines that paintTextPage scrolls. Soft-key labels and framed panels use static animation
 * and sprite fields shared by all instances.
 */
package unnamed;

import gamelib.GameLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class HighScoreScreen {
	/**
	 * Shared text lookup; each constructor call replaces it for every instance.
	 */
	public static TextTable texts;

	/**
	 * Parallel to scores by index; in the menu state the last slot holds the exit label set by
	 * setNames.
	 */
	public String[] names;

	public int[] scores;

	public int newScore;

	/**
	 * 1 menu list, 2 score table, 3 and 5 text pages, 4 name entry, 6 upload in progress, 7 upload
	 * failed.
	 */
	public int state;

	public int listX;

	public int listY;

	public int height;

	public int padding;

	public int textColor;

	public int highlightColor;

	/**
	 * Highlighted row in the menu state, or the charSet index of the character being edited in
	 * name entry.
	 */
	public int selected;

	public int rowHeight;

	/**
	 * First row drawn in the list, table and text-page states.
	 */
	public int scrollIndex;

	/**
	 * Rows that fit on screen; update sets it in state 1 and loadText sets it for text pages.
	 */
	public int visibleRows;

	/**
	 * True only for the update call in which fire or select was pressed in state 1, because update
	 * clears it first.
	 */
	public boolean exitRequested;

	/**
	 * Set by back in states 2, 3 and 5 and by a successful upload; nothing in this class clears
	 * it.
	 */
	public boolean uploadRequested;

	/**
	 * The name being typed, shared statically so insertScore can copy it into the table.
	 */
	public static String nameInput = "";

	public static boolean nameConfirmed;

	private Image background;

	/**
	 * Panel frame sprites; drawPanel needs all five, and a non-null cornerTopLeft also changes the
	 * soft-key and text-page margins.
	 */
	public static SpriteFrame cornerTopLeft;

	public static SpriteFrame cornerTopRight;

	public static SpriteFrame cornerBottomLeft;

	public static SpriteFrame cornerBottomRight;

	public static SpriteFrame fillTile;

	/**
	 * Up and down step through this string with wrap-around, so its order is the order the letters
	 * appear.
	 */
	public static String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.:;-!?";

	private static long popupTime;

	/**
	 * Soft-key animation phase: 0 slide in, 1 hold, 2 slide out, 3 hidden until a key press.
	 */
	private static int popupPhase = 0;

	/**
	 * Pixels the first and second soft keys are pushed off screen; 0 means fully visible.
	 */
	public static int textOffsetA = 0;

	public static int textOffsetB = 0;

	/**
	 * Labels drawn last; drawSoftKey restarts the animation when a different label arrives.
	 */
	public static String firstSoftKey = "";

	public static String secondSoftKey = "";

	/**
	 * Highlight motion in the menu: 0 resting, 2 moving up, 3 moving down.
	 */
	private static int scrollMode = 0;

	/**
	 * Y of the menu highlight panel; 0 is taken to mean not yet placed, so the next paint snaps it
	 * to the selected row.
	 */
	private static int scrollY;

	private static long scrollTime;

	/**
	 * Extra size of the pulsing highlight; it counts up to pauseLimit and back to 0 in steps of
	 * scrollDir.
	 */
	private static int pauseTicks = 0;

	private static int scrollDir = 1;

	private static int pauseLimit = 8;

	/**
	 * Wrapped lines in fixed 250-slot arrays; the matching count fields give how many lines were
	 * produced.
	 */
	public static Object[] uploadPages;

	public static Object[] helpPages;

	public static int uploadPageCount;

	public static int helpPageCount;

	/**
	 * Text-page layout values computed by loadText and used by paintTextPage.
	 */
	public static int lineHeight;

	public static int contentTop;

	public static int contentBottom;

	/**
	 * Index of the last line paintTextPage drew; fire in state 3 jumps the scroll there.
	 */
	public int lastIndex;

	/**
	 * Starts in the menu state. rowHeight is the font height plus a quarter, e.g. 12 + 3 = 15.
	 * pauseLimit is half the font height, so with a 12 px font the highlight grows by at most 6 px
	 * per side.
	 */
	public HighScoreScreen(final Image background, final TextTable texts) {
		this.background = background;
		HighScoreScreen.texts = texts;
		this.state = 1;
		this.textColor = 11184810;
		this.listX = 25;
		this.listY = 10;
		this.height = 100;
		this.padding = 1;
		this.rowHeight = TextMetrics.getHeight() + (TextMetrics.getHeight() >> 2);
		this.selected = 0;
		this.scrollIndex = 0;
		this.highlightColor = 0;
		HighScoreScreen.pauseLimit = TextMetrics.getHeight() >> 1;
	}

	public final void setBackground(final Image image, final int color) {
		// The old image is released and collected before a new full-screen buffer is filled.
		this.background = null;
		System.gc();
		// A null image leaves no background, color 0 uses the image as is, and any other color
		// goes through overlayImage.
		if (image != null) {
			if (color != 0) {
				this.background = overlayImage(image, color);
			} else {
				this.background = image;
			}
		}
	}

	// Draws the image centred on the back buffer and covers it with a translucent colour layer.
	public static final Image overlayImage(final Image image, final int color) {
		System.gc();
		final int n;
		// Every pixel gets the same ARGB value, so drawRGB with processAlpha true blends one
		// uniform tint whose strength is the colour's alpha byte.
		final int[] array = new int[n = GameApp.screenWidth * GameApp.screenHeight];
		for (int j = 0; j < n; ++j) {
			array[j] = color;
		}
		try {
			// Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
			GameLib.app.bufferGraphics.drawImage(image, GameApp.screenWidth >> 1, GameApp.screenHeight >> 1, 3);
			GameLib.app.bufferGraphics.drawRGB(array, 0, GameApp.screenWidth, 0, 0, GameApp.screenWidth, GameApp.screenHeight, true);
		} catch (Exception ex) {
		}
		// Returns the app's buffer image itself, not a new Image.
		return GameLib.app.bufferImage;
	}

	public final void setNames(final String[] names) {
		// Keeps the caller's array and overwrites its last slot; the placeholder stays if the
		// lookup returns null or throws.
		this.names = names;
		names[names.length - 1] = "-exit-";
		try {
			final String exitText;
			if ((exitText = HighScoreScreen.texts.get("exit")) == null) {
				return;
			}
			names[names.length - 1] = exitText;
		} catch (Exception ex) {
		}
	}

	public final void setEntries(final String[] names, final int[] scores) {
		this.names = names;
		this.scores = scores;
	}

	/**
	 * Finds the first score strictly below newScore, shifts the tail down one slot (the last entry
	 * falls off) and inserts nameInput there. Example: scores [50,30,10] with 30 gives i=2 and
	 * [50,30,30], so ties rank below existing entries. A score no higher than any entry changes
	 * nothing.
	 */
	public final void insertScore(final int newScore) {
		this.newScore = newScore;
		int i = 0;
		while (i < this.names.length) {
			if (this.scores[i] < newScore) {
				System.arraycopy(this.names, i, this.names, i + 1, this.names.length - i - 1);
				System.arraycopy(this.scores, i, this.scores, i + 1, this.scores.length - i - 1);
				this.names[i] = HighScoreScreen.nameInput;
				this.scores[i] = newScore;
				break;
			}
			++i;
		}
	}

	public final void paint() {
		// The background is drawn first in every state; each case then draws its content and
		// chooses the label for the first or second soft key.
		Renderer.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
		boolean isFirst;
		String label;
		switch (this.state) {
			case 1: {
				if (this.names != null) {
					// Target y of the selected row relative to the first visible row, e.g. listY
					// 10 + padding 1 + rowHeight 15 × 2 = 41.
					final int n = this.listY + this.padding + this.rowHeight * (this.selected - this.scrollIndex);
					if (HighScoreScreen.scrollY == 0) {
						HighScoreScreen.scrollMode = 0;
						HighScoreScreen.scrollY = n;
						HighScoreScreen.scrollTime = System.currentTimeMillis();
						HighScoreScreen.pauseTicks = 0;
						HighScoreScreen.scrollDir = 1;
					}
					// After two seconds at rest, starting the pulse makes the highlight breathe
					// until the count returns to 0.
					if (System.currentTimeMillis() - HighScoreScreen.scrollTime > 2000L && HighScoreScreen.pauseTicks == 0) {
						++HighScoreScreen.pauseTicks;
					}
					if (HighScoreScreen.pauseTicks > 0) {
						HighScoreScreen.pauseTicks += HighScoreScreen.scrollDir;
						// The direction flips at both ends. Reaching 0 stops the pulse and
						// restarts the two-second wait, so the pattern is 1..limit..0 followed by
						// a pause.
						if (HighScoreScreen.pauseTicks <= 0 || HighScoreScreen.pauseTicks >= HighScoreScreen.pauseLimit) {
							HighScoreScreen.scrollDir *= -1;
						}
						if (HighScoreScreen.pauseTicks > HighScoreScreen.pauseLimit) {
							HighScoreScreen.pauseTicks = HighScoreScreen.pauseLimit;
						}
						if (HighScoreScreen.pauseTicks <= 0) {
							HighScoreScreen.pauseTicks = 0;
							HighScoreScreen.scrollTime = System.currentTimeMillis();
						}
					}
					// Moves the panel 5 px per frame toward the target and snaps to it when it
					// would overshoot.
					if (HighScoreScreen.scrollMode == 2) {
						HighScoreScreen.scrollY -= 5;
						if (HighScoreScreen.scrollY <= n) {
							HighScoreScreen.scrollY = n;
							HighScoreScreen.scrollMode = 0;
						}
					} else if (HighScoreScreen.scrollMode == 3) {
						HighScoreScreen.scrollY += 5;
						if (HighScoreScreen.scrollY >= n) {
							HighScoreScreen.scrollY = n;
							HighScoreScreen.scrollMode = 0;
						}
					} else {
						// Begins a slide toward a new target and also starts a pulse, so the panel
						// swells while it moves.
						if (HighScoreScreen.scrollY < n) {
							HighScoreScreen.scrollMode = 3;
							HighScoreScreen.scrollDir = 1;
							++HighScoreScreen.pauseTicks;
						} else if (HighScoreScreen.scrollY > n) {
							HighScoreScreen.scrollMode = 2;
							HighScoreScreen.scrollDir = 1;
							++HighScoreScreen.pauseTicks;
						}
					}
					// The panel is centred on listX around the selected name and widened by
					// pauseTicks on each side; its height grows by half of pauseTicks.
					drawPanel(this.listX - (TextMetrics.stringWidth(this.names[this.selected]) >> 1) - HighScoreScreen.pauseTicks, HighScoreScreen.scrollY - (HighScoreScreen.pauseTicks >> 2), TextMetrics.stringWidth(this.names[this.selected]) + (HighScoreScreen.pauseTicks << 1), TextMetrics.getHeight() + (HighScoreScreen.pauseTicks >> 1));
					int listY = this.listY + this.padding;
					for (int n2 = this.scrollIndex; n2 < this.scrollIndex + this.visibleRows && n2 < this.names.length; ++n2) {
						Renderer.drawString(this.names[n2], this.listX, listY, 0, Graphics.HCENTER | Graphics.TOP);
						listY += this.rowHeight;
					}
				}
				drawSoftKey(false, HighScoreScreen.texts.get("select"));
				isFirst = true;
				label = "";
				break;
			}
			case 2: {
				Display.graphics.setColor(this.highlightColor);
				Display.graphics.drawLine(0, HighScoreScreen.contentTop - 2, Display.width, HighScoreScreen.contentTop - 2);
				Renderer.drawString(HighScoreScreen.texts.get("highscores"), Display.width >> 1, 2, this.highlightColor, Graphics.HCENTER | Graphics.TOP);
				int listY2 = HighScoreScreen.contentTop;
				if (this.names != null) {
					for (int n4 = this.scrollIndex; n4 < this.scrollIndex + this.visibleRows && n4 < this.names.length; ++n4) {
						// Rank numbers are 1-based, names are left-aligned and scores are
						// right-aligned to the screen edge.
						Renderer.drawString(String.valueOf(String.valueOf(new StringBuffer().append(n4 + 1).append(". ").append(this.names[n4]))), 1, listY2, 0, Graphics.LEFT | Graphics.TOP);
						Renderer.drawString("".concat(String.valueOf(String.valueOf(this.scores[n4]))), Display.width, listY2, 0, Graphics.RIGHT | Graphics.TOP);
						listY2 += this.rowHeight;
					}
					// An extra row after the visible entries shows the score passed to
					// insertScore.
					Renderer.drawString("--. ".concat(String.valueOf(String.valueOf(HighScoreScreen.texts.get("last_score")))), 1, listY2, 0, Graphics.LEFT | Graphics.TOP);
					Renderer.drawString("".concat(String.valueOf(String.valueOf(this.newScore))), Display.width, listY2, 0, Graphics.RIGHT | Graphics.TOP);
				}
				drawSoftKey(true, HighScoreScreen.texts.get("quit"));
				// The download label appears only when online mode is on and the top score is
				// positive.
				if (GameLib.app.onlineEnabled && this.scores != null && this.scores[0] > 0) {
					isFirst = false;
					label = HighScoreScreen.texts.get("download");
					break;
				}
				isFirst = false;
				label = "";
				break;
			}
			case 3: {
				this.paintTextPage();
				return;
			}
			case 4: {
				final int n5 = this.listY;
				Renderer.drawString(GameApp.texts.get("ENTER_NAME"), Display.width >> 1, n5, this.textColor, Graphics.HCENTER | Graphics.TOP);
				final int n6 = n5 + (this.rowHeight + 4);
				// The input box is sized to ten W characters plus 10 px, so it fits the longest
				// name the right key allows.
				final int n7 = TextMetrics.stringWidth("WWWWWWWWWW") + 10;
				Display.graphics.setColor(0);
				// A black rounded rectangle one pixel larger on each side is drawn first, so the
				// filled box gets a dark outline.
				Display.graphics.fillRoundRect((Display.width - n7 >> 1) - 1, n6 - 2 - 1, n7 + 2, this.rowHeight + 6, 8, 8);
				Display.graphics.setColor(13817483);
				Display.graphics.fillRoundRect(Display.width - n7 >> 1, n6 - 2, n7, this.rowHeight + 4, 8, 8);
				Display.graphics.setColor(this.textColor);
				// Name entry has no cursor graphic; up and down edit the last character of
				// nameInput directly.
				TextMetrics.drawText(Display.graphics, HighScoreScreen.nameInput, Display.width >> 1, n6, Graphics.HCENTER | Graphics.TOP);
				final int n8 = n6 + (this.rowHeight + 4);
				TextMetrics.drawText(Display.graphics, GameApp.texts.get("Use_arrows"), Display.width >> 1, n8, Graphics.HCENTER | Graphics.TOP);
				drawSoftKey(true, HighScoreScreen.texts.get("quit"));
				isFirst = false;
				label = "";
				break;
			}
			case 5: {
				this.paintTextPage();
				return;
			}
			case 6: {
				Display.graphics.drawLine(0, HighScoreScreen.contentTop - 2, Display.width, HighScoreScreen.contentTop - 2);
				Renderer.drawString(HighScoreScreen.texts.get("upload"), Display.width >> 1, 2, this.highlightColor, Graphics.HCENTER | Graphics.TOP);
				Renderer.drawString(String.valueOf(String.valueOf(HighScoreScreen.texts.get("upload"))).concat("..."), Display.width >> 1, Display.height >> 1, this.highlightColor, Graphics.HCENTER | Graphics.TOP);
				drawSoftKey(true, "");
				isFirst = false;
				label = "";
				break;
			}
			case 7: {
				Display.graphics.drawLine(0, HighScoreScreen.contentTop - 2, Display.width, HighScoreScreen.contentTop - 2);
				Renderer.drawString(HighScoreScreen.texts.get("upload"), Display.width >> 1, 2, this.highlightColor, Graphics.HCENTER | Graphics.TOP);
				Renderer.drawString(HighScoreScreen.texts.get("error"), Display.width >> 1, Display.height >> 1, this.highlightColor, Graphics.HCENTER | Graphics.TOP);
				drawSoftKey(true, HighScoreScreen.texts.get("quit"));
				isFirst = false;
				label = "";
				break;
			}
			default:
				return;
		}
		drawSoftKey(isFirst, label);
	}

	public final void update() {
		if (this.state == 1) {
			// Only the menu state derives visibleRows from its box: (100 − 2) / 15 = 6 rows with
			// the default size.
			this.visibleRows = (this.height - (this.padding << 1)) / this.rowHeight;
		}
		this.exitRequested = false;
		// The upload runs inside this call and blocks until the HTTP exchange ends; key input is
		// ignored on this frame.
		if (this.state == 6) {
			if (uploadScores()) {
				this.state = 5;
				this.uploadRequested = true;
			} else {
				this.state = 7;
			}
			return;
		}
		if (GameLib.keyUp) {
			if (this.state == 1) {
				if (this.selected > 0) {
					--this.selected;
					// Moving above the first visible row scrolls the window up with the selection.
					if (this.scrollIndex > this.selected) {
						this.scrollIndex = this.selected;
					}
				}
			} else if (this.state == 2 || this.state == 3 || this.state == 5) {
				if (this.scrollIndex > 0) {
					--this.scrollIndex;
				}
			} else if (this.state == 4) {
				// Up advances through charSet with wrap-around and replaces the last character of
				// nameInput with the new one, so the name length stays the same.
				++this.selected;
				if (this.selected > HighScoreScreen.charSet.length() - 1) {
					this.selected = 0;
				}
				HighScoreScreen.nameInput = (HighScoreScreen.nameInput.length() > 0 ? String.valueOf(String.valueOf(HighScoreScreen.nameInput.substring(0, HighScoreScreen.nameInput.length() - 1))) : "");
				HighScoreScreen.nameInput = String.valueOf(String.valueOf(HighScoreScreen.nameInput)).concat(String.valueOf(String.valueOf(HighScoreScreen.charSet.charAt(this.selected))));
			}
			GameLib.keyUp = false;
		}
		if (GameLib.keyDown) {
			if (this.state == 1) {
				if (this.selected < this.names.length - 1) {
					++this.selected;
					// Keeps the selection inside the window: once it passes the last visible row,
					// the window scrolls down by one.
					if (this.scrollIndex + this.visibleRows - 1 < this.selected) {
						++this.scrollIndex;
					}
				}
			} else if (this.state == 2) {
				// The table stops when its last row reaches the bottom of the window; text pages
				// stop when their last line does.
				if (this.scrollIndex < this.names.length - this.visibleRows) {
					++this.scrollIndex;
				}
			} else if (this.state == 3) {
				if (this.scrollIndex + this.visibleRows < HighScoreScreen.helpPageCount) {
					++this.scrollIndex;
				}
			} else if (this.state == 5) {
				if (this.scrollIndex + this.visibleRows < HighScoreScreen.uploadPageCount) {
					++this.scrollIndex;
				}
			} else if (this.state == 4) {
				--this.selected;
				if (this.selected < 0) {
					this.selected = HighScoreScreen.charSet.length() - 1;
				}
				HighScoreScreen.nameInput = (HighScoreScreen.nameInput.length() > 0 ? String.valueOf(String.valueOf(HighScoreScreen.nameInput.substring(0, HighScoreScreen.nameInput.length() - 1))) : "");
				HighScoreScreen.nameInput = String.valueOf(String.valueOf(HighScoreScreen.nameInput)).concat(String.valueOf(String.valueOf(HighScoreScreen.charSet.charAt(this.selected))));
			}
			GameLib.keyDown = false;
		}
		if (GameLib.keyFire || GameLib.keySelect) {
			if (this.state == 1) {
				this.exitRequested = true;
			} else if (this.state == 3) {
				// Fire pages forward by jumping to the last line painted. Example: 30 lines, 10
				// visible, lastIndex 24 gives 24, which is clamped to 20. Nothing happens once the
				// end is already shown.
				if (this.scrollIndex + this.visibleRows < HighScoreScreen.helpPageCount) {
					this.scrollIndex = this.lastIndex;
					if (this.scrollIndex + this.visibleRows > HighScoreScreen.helpPageCount) {
						this.scrollIndex = HighScoreScreen.helpPageCount - this.visibleRows;
					}
				}
			} else if (this.state == 4) {
				// An empty name becomes a single space, so the table never gets an empty string;
				// both fire and back confirm the name and switch to the table.
				if (HighScoreScreen.nameInput.equals("")) {
					HighScoreScreen.nameInput = String.valueOf(String.valueOf(HighScoreScreen.nameInput)).concat(" ");
				}
				HighScoreScreen.nameConfirmed = true;
				this.state = 2;
			} else if (this.state == 5) {
				this.state = 6;
			}
			GameLib.keySelect = false;
			GameLib.keyFire = false;
		}
		if (GameLib.keyBack) {
			if (this.state == 2 || this.state == 3 || this.state == 5) {
				this.uploadRequested = true;
			} else if (this.state == 4) {
				if (HighScoreScreen.nameInput.equals("")) {
					HighScoreScreen.nameInput = String.valueOf(String.valueOf(HighScoreScreen.nameInput)).concat(" ");
				}
				HighScoreScreen.nameConfirmed = true;
				this.state = 2;
			} else if (this.state == 7) {
				this.state = 5;
			}
			GameLib.keyBack = false;
		}
		if (GameLib.keyRight) {
			// Right appends charSet's first character and resets the editing index, which caps
			// names at nine characters.
			if (this.state == 4 && HighScoreScreen.nameInput.length() < 9) {
				this.selected = 0;
				HighScoreScreen.nameInput = String.valueOf(String.valueOf(HighScoreScreen.nameInput)).concat(String.valueOf(String.valueOf(HighScoreScreen.charSet.charAt(0))));
			}
			GameLib.keyRight = false;
		}
		if (GameLib.keyLeft) {
			if (this.state == 4) {
				// A one-character name is reset to charSet's first character instead of being
				// emptied. Otherwise the last character is removed and editing resumes on the new
				// last character; a character not in charSet maps to index 0.
				if (HighScoreScreen.nameInput.length() == 1) {
					this.selected = 0;
					HighScoreScreen.nameInput = "".concat(String.valueOf(String.valueOf(HighScoreScreen.charSet.charAt(0))));
				} else {
					HighScoreScreen.nameInput = HighScoreScreen.nameInput.substring(0, HighScoreScreen.nameInput.length() - 1);
					this.selected = HighScoreScreen.charSet.indexOf(HighScoreScreen.nameInput.charAt(HighScoreScreen.nameInput.length() - 1));
					if (this.selected == -1) {
						this.selected = 0;
					}
				}
			}
			GameLib.keyLeft = false;
		}
		// Any remaining key flags are cleared here, so a press affects only the update call that
		// sees it.
		GameLib.clearKeys();
	}

	/**
	 * Reads table n from the record store named "hs" plus n. On first use it creates and saves 20
	 * empty entries with score 0; errors are ignored and leave whatever arrays were already
	 * assigned.
	 */
	public final void loadScores(final int n) {
		try {
			RecordStore open;
			if ((open = RecordStore.openRecordStore("hs".concat(String.valueOf(String.valueOf(n))), true)).getNumRecords() == 0) {
				final String[] names = new String[20];
				final String string = String.valueOf(String.valueOf(GameApp.texts.get("empty"))).concat(" ");
				final int[] scores = new int[20];
				for (int j = 0; j < 20; ++j) {
					names[j] = string;
					scores[j] = 0;
				}
				this.setEntries(names, scores);
				this.saveScores(n);
			} else {
				final DataInputStream dataInputStream;
				// The count is a single byte followed by count pairs of UTF name and int score,
				// the format saveScores writes.
				final int count = (dataInputStream = new DataInputStream(new ByteArrayInputStream(open.getRecord(1)))).read();
				this.names = new String[count];
				this.scores = new int[count];
				for (int k = 0; k < count; ++k) {
					this.names[k] = dataInputStream.readUTF();
					this.scores[k] = dataInputStream.readInt();
				}
				dataInputStream.close();
			}
			open.closeRecordStore();
			System.gc();
		} catch (Exception ex) {
		}
	}

	public final void saveScores(final int n) {
		try {
			// Record 1 holds the whole table, overwritten in place once it exists. The count is
			// written with write(), which keeps only the low 8 bits, so tables must stay under 256
			// entries to read back correctly.
			final RecordStore open = RecordStore.openRecordStore("hs".concat(String.valueOf(String.valueOf(n))), true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream;
			(dataOutputStream = new DataOutputStream(byteArrayOutputStream)).write(this.names.length);
			for (int i = 0; i < this.names.length; ++i) {
				dataOutputStream.writeUTF(this.names[i]);
				dataOutputStream.writeInt(this.scores[i]);
			}
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			if (open.getNumRecords() != 0) {
				open.setRecord(1, byteArray, 0, byteArray.length);
			} else {
				open.addRecord(byteArray, 0, byteArray.length);
			}
			open.closeRecordStore();
			dataOutputStream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Stores one int as record 1 of the store named "option" plus s, adding the record on first
	 * save.
	 */
	public static void saveOption(final String s, final int n) {
		try {
			final RecordStore open = RecordStore.openRecordStore("option".concat(String.valueOf(String.valueOf(s))), true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream;
			(dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeInt(n);
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			if (open.getNumRecords() != 0) {
				open.setRecord(1, byteArray, 0, byteArray.length);
			} else {
				open.addRecord(byteArray, 0, byteArray.length);
			}
			open.closeRecordStore();
			dataOutputStream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns the default n when the store is new and empty or when any step throws.
	 */
	public static int loadOption(final String s, final int n) {
		int n2 = n;
		try {
			RecordStore open;
			if ((open = RecordStore.openRecordStore("option".concat(String.valueOf(String.valueOf(s))), true)).getNumRecords() != 0) {
				final DataInputStream dataInputStream;
				n2 = (dataInputStream = new DataInputStream(new ByteArrayInputStream(open.getRecord(1)))).readInt();
				dataInputStream.close();
			}
			open.closeRecordStore();
			System.gc();
		} catch (Exception ex) {
		}
		return n2;
	}

	// Reads a text resource and wraps it into lines that fit the screen width.
	public final void loadText(final String s) {
		final StringBuffer sb = new StringBuffer();
		// Concatenates successive UTF strings from the resource with a newline after each one;
		// readUTF does not return null, so the loop ends when it throws at end of stream and the
		// catch swallows that.
		final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(s));
		try {
			String utf;
			while ((utf = dataInputStream.readUTF()) != null) {
				sb.append(utf);
				sb.append('\n');
			}
		} catch (Exception ex) {
		}
		try {
			dataInputStream.close();
		} catch (Exception ex) {
		}
		final String string = sb.toString();
		// At most 250 lines are stored, but lineCount keeps counting one past that, and it becomes
		// the page count.
		final Object[] array = new Object[250];
		int lineCount = 0;
		try {
			int start = 0;
			for (; start < string.length() && lineCount <= array.length; ++lineCount) {
				int end;
				// Grows the candidate line one character at a time until it is wider than the
				// screen minus 9 px, then steps back one character; limit is that longest fitting
				// end.
				for (end = start; end < string.length(); ++end) {
					if (TextMetrics.stringWidth(string.substring(start, end)) > Display.width - 9) {
						--end;
						break;
					}
				}
				String suffix = "";
				final int limit = end;
				end = start;
				// Stops early at the first newline after start, so a hard line break ends the line
				// before the width limit.
				do {
					if (end >= limit) {
						break;
					}
					++end;
				} while (string.charAt(end) != '\n');
				if (end == limit) {
					// When the width limit cut inside the text, it backs up to a space, or to just
					// after a '-', ',' or '.', so words are not split.
					if (limit < string.length()) {
						// step back to a space or just after a '-', ',' or '.'
						for (; end - 1 > start && string.charAt(end) != ' '; --end) {
							if (string.charAt(end) == '-' || string.charAt(end) == ',' || string.charAt(end) == '.') {
								++end;
								break;
							}
						}
					}
					// No break point was found (a single long word), so it hard-breaks at limit −
					// 1 and marks the split with a hyphen.
					if (end - 1 == start) {
						end = limit - 1;
						suffix = "-";
					}
				}
				if (lineCount < array.length) {
					array[lineCount] = new String(String.valueOf(String.valueOf(string.substring(start, end))).concat(String.valueOf(String.valueOf(suffix))));
				}
				// Consumes the newline that ended the line, then skips leading spaces of the next
				// line. Each further newline in that run stores a " " placeholder, which keeps
				// blank lines visible.
				if (end < string.length() && string.charAt(end) == '\n') {
					++end;
				}
				for (start = end; start < string.length(); ++start) {
					if (string.charAt(start) == '\n') {
						++lineCount;
						if (lineCount < array.length) {
							array[lineCount] = new String(" ");
						}
					} else if (string.charAt(start) != ' ') {
						break;
					}
				}
			}
		} catch (Exception ex) {
		}
		// The result goes to the upload or help store depending on the current state, so state
		// must be set to 5 or 3 before this is called.
		if (this.state == 5) {
			HighScoreScreen.uploadPageCount = lineCount;
			HighScoreScreen.uploadPages = array;
		} else if (this.state == 3) {
			HighScoreScreen.helpPageCount = lineCount;
			HighScoreScreen.helpPages = array;
		}
		int available;
		int margin;
		// With panel sprites, the bottom margin leaves room for the framed soft keys. Example
		// without sprites: height 320 and font 12 give contentBottom 303, contentTop 17,
		// lineHeight 15 and (303 − 17) / 15 = 19 visible rows.
		if (HighScoreScreen.cornerTopLeft != null) {
			available = Display.height - TextMetrics.getHeight();
			margin = HighScoreScreen.cornerTopLeft.height;
		} else {
			available = Display.height;
			margin = TextMetrics.getHeight();
		}
		HighScoreScreen.contentBottom = available - margin - 5;
		HighScoreScreen.contentTop = TextMetrics.getHeight() + 5;
		HighScoreScreen.lineHeight = TextMetrics.getHeight() + 3;
		this.visibleRows = (HighScoreScreen.contentBottom - HighScoreScreen.contentTop) / HighScoreScreen.lineHeight;
		this.scrollIndex = 0;
	}

	/**
	 * Draws the title, the visible wrapped lines, a proportional scroll bar and the soft keys for
	 * whichever text store matches the state.
	 */
	private void paintTextPage() {
		Object[] array;
		int count;
		if (this.state == 5) {
			array = HighScoreScreen.uploadPages;
			count = HighScoreScreen.uploadPageCount;
		} else {
			array = HighScoreScreen.helpPages;
			count = HighScoreScreen.helpPageCount;
		}
		final int n = count;
		Display.graphics.setColor(this.highlightColor);
		Display.graphics.drawLine(0, HighScoreScreen.contentTop - 2, Display.width, HighScoreScreen.contentTop - 2);
		Renderer.drawString((this.state == 5) ? HighScoreScreen.texts.get("upload") : HighScoreScreen.texts.get("help"), Display.width >> 1, 2, this.highlightColor, Graphics.HCENTER | Graphics.TOP);
		int n2 = HighScoreScreen.contentTop;
		// Stops at visibleRows, at the line count or at the bottom edge; null slots draw nothing
		// but still take up a row.
		for (int i = this.scrollIndex; i - this.scrollIndex < this.visibleRows && i < n && n2 < HighScoreScreen.contentBottom; ++i) {
			this.lastIndex = i;
			if (array[i] != null) {
				if (array[i].toString() == null) {
					continue;
				}
				Renderer.drawString((String)array[i], 2, n2, this.textColor, Graphics.TOP | Graphics.LEFT);
			}
			n2 += HighScoreScreen.lineHeight;
		}
		try {
			// Thumb length is track × visible / total, and its offset is proportional to
			// scrollIndex over the scrollable range. Example: track 286, 19 of 38 lines gives a
			// 143 px thumb, and scrollIndex 19 places it at 143 − 2 = 141. If the line count
			// equals visibleRows, the division by zero throws and the catch skips the bar.
			final int n3 = HighScoreScreen.contentBottom - HighScoreScreen.contentTop;
			final int n4 = n3 * this.visibleRows / n;
			final int barY = (n3 - n4) * this.scrollIndex / (n - this.visibleRows) - 2;
			Display.graphics.setColor(13817483);
			Display.graphics.fillRect(Display.width - 4, barY + HighScoreScreen.contentTop, 3, n4 - 1);
			Display.graphics.setColor(0);
			Display.graphics.drawRect(Display.width - 5, barY + HighScoreScreen.contentTop, 4, n4 - 2);
		} catch (Exception ex) {
		}
		drawSoftKey(true, HighScoreScreen.texts.get("quit"));
		// The second key hints at paging with fire in the help state, and at confirmation in the
		// upload state.
		if (this.state == 3) {
			drawSoftKey(false, HighScoreScreen.texts.get("down"));
		} else {
			if (this.state == 5) {
				drawSoftKey(false, HighScoreScreen.texts.get("agree"));
			}
		}
	}

	/**
	 * Loads table 1 and checks newScore against its last entry. It returns true when the score is
	 * not above that entry (and clears pending confirm and back presses). Otherwise it pre-fills a
	 * default name, enters name entry and returns false.
	 */
	public final boolean prepareNameEntry(final int n) {
		this.loadScores(1);
		HighScoreScreen.nameConfirmed = false;
		if (this.scores[this.scores.length - 1] >= n) {
			GameLib.keySelect = false;
			GameLib.keyFire = false;
			GameLib.keyBack = false;
			return true;
		}
		HighScoreScreen.nameInput = GameApp.texts.get("ANONIMUS");
		this.state = 4;
		return false;
	}

	/**
	 * Returns false when online mode is off or the request throws; otherwise it passes on
	 * platformRequest's result, which in MIDP is true when the MIDlet must exit before the request
	 * can be handled.
	 */
	public static final boolean openDownloadPage() {
		if (!GameLib.app.onlineEnabled) {
			return false;
		}
		try {
			return ((MIDlet)GameLib.midlet).platformRequest(GameLib.app.downloadUrl.toLowerCase());
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Animates and draws one soft-key label at the bottom left (first) or bottom right (second).
	 * Both keys share one phase, and each call moves only its own offset, so both keys must be
	 * drawn every frame for phase 0 to finish.
	 */
	public static void drawSoftKey(final boolean first, final String label) {
		int bottomOffset = TextMetrics.getHeight() + 4;
		int margin = 10;
		int slide = 13;
		// The margins follow the corner sprite size, e.g. sprite width 20 gives margin 10 and
		// slide (30 >> 1) − 2 = 13, the same as the defaults.
		if (HighScoreScreen.cornerTopLeft != null) {
			bottomOffset = TextMetrics.getHeight() + (HighScoreScreen.cornerTopLeft.height >> 1);
			margin = HighScoreScreen.cornerTopLeft.width >> 1;
			slide = (margin * 3 >> 1) - 2;
		}
		if (first) {
			// A new label restarts the slide-in from its full width plus slide plus 3, e.g. 40 +
			// 13 + 3 = 56 px, which takes 19 calls at 3 px each.
			if (!label.equals(HighScoreScreen.firstSoftKey)) {
				HighScoreScreen.firstSoftKey = label;
				HighScoreScreen.popupPhase = 0;
				HighScoreScreen.textOffsetA = TextMetrics.stringWidth(HighScoreScreen.firstSoftKey) + slide + 3;
				HighScoreScreen.textOffsetB = TextMetrics.stringWidth(HighScoreScreen.secondSoftKey) + slide + 3;
			}
		} else if (!label.equals(HighScoreScreen.secondSoftKey)) {
			HighScoreScreen.secondSoftKey = label;
			HighScoreScreen.popupPhase = 0;
			HighScoreScreen.textOffsetA = TextMetrics.stringWidth(HighScoreScreen.firstSoftKey) + slide + 3;
			HighScoreScreen.textOffsetB = TextMetrics.stringWidth(HighScoreScreen.secondSoftKey) + slide + 3;
		}
		switch (HighScoreScreen.popupPhase) {
			case 0: {
				if (first) {
					HighScoreScreen.textOffsetA -= 3;
				} else {
					HighScoreScreen.textOffsetB -= 3;
				}
				if (HighScoreScreen.textOffsetA < 0) {
					HighScoreScreen.textOffsetA = 0;
				}
				if (HighScoreScreen.textOffsetB < 0) {
					HighScoreScreen.textOffsetB = 0;
				}
				// Once both labels are fully in view, they hold for one second before sliding out.
				if (HighScoreScreen.textOffsetA == 0 && HighScoreScreen.textOffsetB == 0) {
					HighScoreScreen.popupPhase = 1;
					HighScoreScreen.popupTime = System.currentTimeMillis();
				}
				break;
			}
			case 1: {
				if (System.currentTimeMillis() - HighScoreScreen.popupTime > 1000L) {
					HighScoreScreen.popupPhase = 2;
					HighScoreScreen.popupTime = System.currentTimeMillis();
				}
				break;
			}
			// Sliding out moves 1 px per call and stops at label width plus slide, leaving the key
			// mostly off screen.
			case 2: {
				if (first) {
					++HighScoreScreen.textOffsetA;
				} else {
					++HighScoreScreen.textOffsetB;
				}
				if (HighScoreScreen.textOffsetA >= TextMetrics.stringWidth(HighScoreScreen.firstSoftKey) + slide) {
					HighScoreScreen.textOffsetA = TextMetrics.stringWidth(HighScoreScreen.firstSoftKey) + slide;
				}
				if (HighScoreScreen.textOffsetB >= TextMetrics.stringWidth(HighScoreScreen.secondSoftKey) + slide) {
					HighScoreScreen.textOffsetB = TextMetrics.stringWidth(HighScoreScreen.secondSoftKey) + slide;
				}
				// A key press after the phase began, according to KeyHandler.lastKeyTime, brings
				// the labels back in.
				if (KeyHandler.lastKeyTime > HighScoreScreen.popupTime) {
					HighScoreScreen.popupPhase = 0;
					break;
				}
				if (HighScoreScreen.textOffsetA == TextMetrics.stringWidth(HighScoreScreen.firstSoftKey) + slide && HighScoreScreen.textOffsetB == TextMetrics.stringWidth(HighScoreScreen.secondSoftKey) + slide) {
					HighScoreScreen.popupPhase = 3;
					HighScoreScreen.popupTime = System.currentTimeMillis();
				}
				break;
			}
			case 3: {
				if (KeyHandler.lastKeyTime > HighScoreScreen.popupTime) {
					HighScoreScreen.popupPhase = 0;
				}
				break;
			}
			default:
				break;
		}
		// An empty label still advances the animation but draws nothing.
		if (label.length() == 0) {
			return;
		}
		if (first) {
			// The first key's panel starts off the left edge, and its offset moves it further
			// left. The second key's panel is mirrored from the right edge.
			drawPanel(-margin - HighScoreScreen.textOffsetA, Display.height - bottomOffset, TextMetrics.stringWidth(label) + (margin << 1), TextMetrics.getHeight());
			Renderer.drawString(label, margin - HighScoreScreen.textOffsetA, Display.height - bottomOffset, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			drawPanel(Display.width - TextMetrics.stringWidth(label) - margin + HighScoreScreen.textOffsetB, Display.height - bottomOffset, TextMetrics.stringWidth(label) + (margin << 1), TextMetrics.getHeight());
			Renderer.drawString(label, Display.width - margin + HighScoreScreen.textOffsetB, Display.height - bottomOffset, 0, Graphics.TOP | Graphics.RIGHT);
		}
	}

	// Draws a framed panel tiled with the fill sprite; does nothing until all sprites are set.
	private static void drawPanel(final int x, final int y, final int w, final int h) {
		if (HighScoreScreen.cornerTopRight != null && HighScoreScreen.cornerTopLeft != null && HighScoreScreen.cornerBottomRight != null && HighScoreScreen.cornerBottomLeft != null && HighScoreScreen.fillTile != null) {
			// The panel grows by half a corner on every side and is never smaller than two corners
			// in each direction, so the four corner frames never overlap.
			final int halfHeight = HighScoreScreen.cornerTopLeft.height >> 1;
			final int halfWidth = HighScoreScreen.cornerTopLeft.width >> 1;
			final int left = x - halfWidth;
			int width = w + (halfWidth << 1);
			final int top = y - halfHeight;
			int panelHeight = h + (halfHeight << 1);
			if (panelHeight < HighScoreScreen.cornerTopLeft.height << 1) {
				panelHeight = HighScoreScreen.cornerTopLeft.height << 1;
			}
			if (width < HighScoreScreen.cornerTopLeft.width << 1) {
				width = HighScoreScreen.cornerTopLeft.width << 1;
			}
			final int clipX = Display.graphics.getClipX();
			final int clipY = Display.graphics.getClipY();
			final int clipWidth = Display.graphics.getClipWidth();
			final int clipHeight = Display.graphics.getClipHeight();
			// Fill tiles are clipped to the area inside the 2 px border. The original clip is
			// saved and restored, because clipRect only narrows it.
			Display.graphics.clipRect(left + 2, top + 2, width - 4, panelHeight - 4);
			int stepY = 2;
			int tileY;
			// The first row and column step 2 px in from the edge, and later steps use the tile
			// size. A tile is started only while its top-left corner lies inside the panel, and
			// the clip trims any overflow.
			for (int rowY = top; (tileY = rowY + stepY) <= top + panelHeight - 2; rowY = tileY, stepY = HighScoreScreen.fillTile.height) {
				int stepX = 2;
				int tileX;
				for (int colX = left; (tileX = colX + stepX) <= left + width - 2; colX = tileX, stepX = HighScoreScreen.fillTile.width) {
					Renderer.drawFrame(HighScoreScreen.fillTile, tileX, tileY, Graphics.TOP | Graphics.LEFT);
				}
			}
			Display.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			Display.graphics.setColor(0);
			Display.graphics.drawRect(left + 2, top + 2, width - 4, panelHeight - 4);
			Renderer.drawFrame(HighScoreScreen.cornerTopLeft, left, top, Graphics.TOP | Graphics.LEFT);
			Renderer.drawFrame(HighScoreScreen.cornerBottomLeft, left, top + panelHeight, Graphics.BOTTOM | Graphics.LEFT);
			Renderer.drawFrame(HighScoreScreen.cornerTopRight, left + width, top, Graphics.TOP | Graphics.RIGHT);
			Renderer.drawFrame(HighScoreScreen.cornerBottomRight, left + width, top + panelHeight, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Sends up to three of the highest positive scores with distinct names from the app's table 1,
	 * then replaces that table with the rows the server returns. It returns true whenever the
	 * response code is 200, even if parsing stops early.
	 */
	private static boolean uploadScores() {
		String s = "http://highscores.example/upload.php?";
		final String[] array = new String[3];
		final int[] array2 = new int[3];
		boolean duplicate = false;
		final HighScoreScreen table = GameLib.app.highScores;
		int n = -1;
		int i = 0;
		// n walks the table and i counts entries sent; the walk ends at the first score that is
		// zero or below, or at the end of the table.
		while (i < 3) {
			++n;
			if (n >= table.scores.length || table.scores[n] <= 0) {
				break;
			}
			// A name already sent is skipped. Example: Ann 90, Ann 80, Bob 70 gives
			// n0=Ann&s0=90&n1=Bob&s1=70.
			for (int j = 0; j < i; ++j) {
				if (array[j] != null && table.names[n].equals(array[j])) {
					duplicate = true;
					break;
				}
			}
			if (duplicate) {
				duplicate = false;
				continue;
			}
			// The first valid entry is always index 0, so every later entry is preceded by '&'.
			if (n != 0) {
				s = String.valueOf(String.valueOf(s)).concat("&");
			}
			array[i] = table.names[n];
			array2[i] = table.scores[n];
			s = String.valueOf(String.valueOf(s)).concat(String.valueOf(String.valueOf(String.valueOf(String.valueOf(new StringBuffer().append("n").append(i).append("=").append(table.names[n]).append("&s").append(i).append("=").append(table.scores[n]))))));
			++i;
		}
		HttpConnection httpConnection = null;
		InputStream inputStream = null;
		boolean success = false;
		try {
			// Mode 3 is Connector.READ_WRITE, and the timeout flag lets the connection throw on
			// timeout. All data travels in the query string; no body is written.
			httpConnection = (HttpConnection)Connector.open(s, 3, true);
			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Type", "text/xml");
			httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			httpConnection.setRequestProperty("Accept-Language", "en");
			httpConnection.setRequestProperty("Accept-Charset", "utf-8; q=0.8");
			httpConnection.setRequestProperty("Accept", "*/*");
			httpConnection.setRequestProperty("Connection", "close");
			inputStream = ((InputConnection)httpConnection).openInputStream();
			if (httpConnection.getResponseCode() == 200) {
				success = true;
				final DataInputStream dataInputStream = new DataInputStream(inputStream);
				int row = -1;
				final String separator = "-*-";
				try {
					String line;
					// each response line holds "name-*-score" for the next table row
					while ((line = TextTable.readLine(dataInputStream, false)) != null) {
						int splitAt;
						// The non-short-circuit & advances row on every line, so a line without
						// the separator skips a row and leaves that row unchanged. Lines beyond
						// the table size are ignored.
						if (!((splitAt = line.indexOf(separator)) > -1 & ++row < table.scores.length)) {
							continue;
						}
						try {
							table.scores[row] = Integer.parseInt(line.substring(splitAt + separator.length(), line.length()), 10);
							table.names[row] = line.substring(0, splitAt);
							continue;
						} catch (Exception ex2) {
							// An unparsable score ends parsing with row −1. Rows already
							// overwritten stay as they are, and the rest are not cleared.
							row = -1;
						}
						break;
					}
					// Rows after the last one received are reset to score 0 with the empty label,
					// e.g. a three-line reply clears rows 3 to 19.
					if (row >= 0) {
						for (int n4 = row + 1; n4 < table.scores.length; ++n4) {
							table.scores[n4] = 0;
							table.names[n4] = String.valueOf(String.valueOf(GameApp.texts.get("empty"))).concat(" ");
						}
					}
				} catch (Exception ex3) {
				}
				// The updated table is saved as table 1 whether or not parsing finished.
				table.saveScores(1);
				dataInputStream.close();
				System.gc();
			}
		} catch (Exception ex4) {
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (httpConnection != null) {
					((Connection)httpConnection).close();
				}
			} catch (Exception ex5) {
			}
		}
		return success;
	}
}
