package unnamed;

import gamelib.GameLib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Status display panel: shows score, level indicator, lives remaining, and "press key to continue" prompt
public final class ScorePanel extends Entity {
	private Image image;				// Background sheet image (level-based selection)
	public boolean visible = true;		// When true, display is rendered normally; when false, shows flashing prompt
	private long flashDuration = 1500L;	// Wait on the level screen before a key is accepted
	private long lastFlashTime;			// Time the level screen was shown
	private long pauseStart;			// Time the pause started
	private boolean paused = false;		// True while the game is paused on the level screen
	private boolean flashOn = false;	// Toggle for flashing text visibility
	private boolean started = false;	// True once the wait has passed and the sound was stopped

	public static int maxLives = 9;		// Cap on lives
	public static int startLives = 3;	// Starting lives at game launch

	public int lives = startLives;		// Current lives remaining
	private Frame lifeSprite;			// Life icon sprite
	private Point lifePosition;			// Life icon display position
	private int lifeSpriteWidth;		// Life icon width
	public int displayedLevels = 0;		// Level badges to show (0-8)
	public int level = 0;				// Current level number (increments per stage)
	public boolean newLevel = false;	// Set when a new level starts

	public static int extraLifeStep = 5000;	// Score threshold for awarding extra life
	private Frame levelSprite;			// Level badge sprite
	private Point levelPosition;		// Level badge display position
	private int levelSpriteWidth;		// Level badge sprite width
	private int levelSpacing;			// Spacing between level badges
	public int score = 0;				// Current player score
	public Point scorePosition;			// Score text display position

	public ScorePanel(Entity parent) {
		super(parent);
	}

	// Initialize status panel, load static sprites and positions
	public final boolean attach(GameController controller) {
		super.attach(controller);
		image = null;
		// The panel is 7/8 of the screen wide, starting 1/8 in; a 240 px screen gives 210 px at x
		// 30.
		setBounds(0, 0, 7 * (GameController.screenWidth >> 3), GameController.screenHeight / 10);
		try {
			moveTo(GameController.screenWidth >> 3, 0);
		} catch (ArithmeticException e) {
		}
		if (!loadLifeSprite()) return false;
		if (!loadLevelSprite()) return false;
		if (!loadScorePosition()) return false;
		active = true;
		return true;
	}

	// Per-frame update: handle state transitions, input detection, and level resets
	public final void update() {
		long elapsed;
		// Everything in update() runs only on the between-levels screen.
		if (!visible) {
			if (GameController.isPaused()) {
				// Game paused
				if (paused) {
					return;
				}
				paused = true;
				GameController.sound.stopCurrent();
				pauseStart = System.currentTimeMillis();
				return;
			}
			if (paused) {
				// Resume from pause
				flashDuration += System.currentTimeMillis() - pauseStart;
				GameController.sound.playClip(0, -1);
				paused = false;
			}
			// Check if insufficient time has passed to avoid accidental keypress
			if ((elapsed = System.currentTimeMillis() - lastFlashTime) < flashDuration) {
				GameLib.clearKeys();
				return;
			}
			// The first pass after the wait stops the current sound once. Later passes restart
			// clip 0 whenever nothing is playing.
			if (!started) {
				started = !started;
				GameController.sound.stopCurrent();
			} else if (!GameController.sound.isPlaying()) {
				GameController.sound.playClip(0, -1);
			}
			if (GameController.isPaused()) {
				return;
			}
			// Update flashing indicator
			flashOn = (elapsed / 500L) % 2 == 1L;
			if (GameLib.anyKeyHeld) {
				// Player pressed a key: start the next level
				levelUp();
				newLevel = true;
				GameController.ship.active = true;
				((Stage)parent).formation.resetRows(true);
				((Stage)parent).formation.active = true;
				GameLib.clearKeys();
			}
		}
	}

	// Render status panel
	public final void render() {
		if (active) {
			drawStatus();
			if (visible) {
				// Draw the status line while playing
				drawLives();
				drawLevels();
				drawScore();
			}
		}
	}

	// Reset score, lives, and level counters to initial state
	public final void reset() {
		resetLives();
		resetCounters();
		resetScore();
	}

	// Trigger game-over transition
	private void reportScore() {
		GameController.showGameOver(score);
	}

	// Release image reference for GC
	public final void releaseImage() {
		image = null;
		System.gc();
	}

	// Load level-based image and apply appropriate fade effect
	public final void reloadImage() {
		releaseImage();
		if (visible) {
			// When active: load and apply fade
			image = HighScores.fadeImage(MainMenuScreen.loadImage(MainMenuScreen.imagePath + ((level - 1) % 8 + 1)));
		} else {
			// When inactive: load image without fade filter
			image = MainMenuScreen.loadImage(MainMenuScreen.imagePath + ((level - 1) % 8 + 1));
		}
		System.gc();
	}

	// Render background image and "press key" prompt
	private void drawStatus() {
		try {
			Painter.drawImage(image, GameController.screenWidth >> 1, GameController.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			if (visible) {
				return;
			}
			if (System.currentTimeMillis() - lastFlashTime < flashDuration) {
				return;
			}
			if (GameController.isPaused()) {
				return;
			}
			// Show flashing "press key" prompt during inactive state
			if (flashOn) {
				Painter.drawText(GameController.strings.getString("Press_key"), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
			}
		} catch (Exception e) {
		}
	}

	// Take a life and return the count before it; game over on 0 lives
	public final int loseLife() {
		return takeLife();
	}

	// Start the next level and enable the player
	public final void advanceLevel() {
		levelUp();
		newLevel = true;
		GameController.ship.active = true;
	}

	// Show the between-levels screen and wait for a key
	public final void showLevelScreen() {
		try {
			if (GameLib.menuScreen.galleryCount < level) {
				// Update high level record
				GameLib.menuScreen.galleryCount = level;
				HighScores.saveOption("HighLevel", GameLib.menuScreen.galleryCount);
			}
			visible = false;
			reloadImage();
			GameController.ship.active = false;
			((Stage)parent).formation.resetRows(true);
			((Stage)parent).formation.active = false;
			((Stage)parent).ship.cannon.render();
			GameController.sound.stopCurrent();
			started = false;
			paused = false;
			flashDuration = 1500L;
			GameLib.clearKeys();
			lastFlashTime = System.currentTimeMillis();
		} catch (Exception e) {
		}
	}

	// Add points to current score
	public final void addScore(int points) {
		addPoints(points);
	}

	// Load static life-display sprite and position
	private boolean loadLifeSprite() {
		lifeSprite = SpriteSheet.getFrame("life");
		lifeSpriteWidth = lifeSprite.width;
		// Lives sit four fifths across the panel; a 210 px width gives 168.
		lifePosition = new Point((super.bounds.width << 2) / 5 + getPosition().posX, getPosition().posY);
		return true;
	}

	// Render lives remaining as "Xn" where n = current life count
	private void drawLives() {
		Painter.placeSprite(lifeSprite, lifePosition.posX, lifePosition.posY);
		Painter.drawText("X" + String.valueOf(lives), lifePosition.posX + lifeSpriteWidth, lifePosition.posY, 0, Graphics.TOP | Graphics.LEFT);
	}

	// Increment lives up to max cap
	private void incrementLives() {
		if (lives < maxLives) {
			lives++;
		}
	}

	// Decrement lives and return previous count; trigger game-end on 0 lives
	private int takeLife() {
		int previous = lives;
		// At 0 lives the count stays 0, the game-over transition starts with the score, and 0 is
		// returned.
		if (lives > 0) {
			lives--;
		} else {
			reportScore();
		}
		return previous;
	}

	// Reset lives to start-of-game value
	private void resetLives() {
		lives = startLives;
	}

	// Load static level-badge sprite and position
	private boolean loadLevelSprite() {
		levelSprite = SpriteSheet.getFrame("level");
		levelSpriteWidth = levelSprite.width;
		// Badges are spaced by an eighth of their width.
		levelSpacing = levelSpriteWidth >> 3;
		levelPosition = new Point((super.bounds.width << 1) / 5 + getPosition().posX, getPosition().posY);
		return true;
	}

	// Render horizontal row of up to 8 level badges
	private void drawLevels() {
		for (int i = 0; i < displayedLevels; i++) {
			Painter.placeSprite(levelSprite, levelPosition.posX + i * (levelSpriteWidth + levelSpacing), levelPosition.posY);
		}
	}

	// Advance to the next level: add a badge (up to 8) and reload the background
	private void levelUp() {
		if (GameController.sound.isPlaying()) {
			GameController.sound.stopCurrent();
		}
		// Badges stop at 8. After that, extraLifeStep rises by 500 per level only once level is 16
		// or more, for example 5000 to 5500.
		if (displayedLevels < 8) {
			displayedLevels++;
		} else if (level >= 16) {
			// After 16 levels: increase extra-life threshold
			extraLifeStep += 500;
		}
		level++;
		visible = true;
		reloadImage();
	}

	// Reset level indicators and counters
	private void resetCounters() {
		displayedLevels = 0;
		level = 0;
		extraLifeStep = 5000;
	}

	// Load score display position
	private boolean loadScorePosition() {
		scorePosition = new Point(getPosition().posX, getPosition().posY);
		return true;
	}

	// Render score as 6-digit zero-padded number (e.g., "000350")
	private void drawScore() {
		String scoreStr = Integer.toString(score);
		// Scores shorter than six digits are padded; longer ones show in full.
		while (scoreStr.length() < 6) {
			scoreStr = "0" + scoreStr;
		}
		Painter.drawText(scoreStr, 2, scorePosition.posY, 0xff0000, Graphics.TOP | Graphics.LEFT);
	}

	// Reset score counter
	private void resetScore() {
		score = 0;
	}

	// Add points; additions of 999999 or more are ignored
	private void addPoints(int points) {
		// A life is awarded when the score passes a multiple of extraLifeStep; 4900 + 200 passes
		// 5000. A single call awards at most one life, even if it crosses several multiples.
		if (points < 999999 && score / extraLifeStep < (score += points) / extraLifeStep) {
			// Extra life awarded when score crosses threshold multiple
			incrementLives();
		}
	}
}
