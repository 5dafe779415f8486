package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameController {
	public Entity scene;			
	public static SpriteSheet sprites;	
	public static Config strings;		
	public static SoundPlayer sound;	

	public static boolean paused = true;	// True while the game is paused
	public static boolean disposed = false; // When true, reset and formation moves are skipped
	public static int state = 0;			// 0=playing, 1=game over message, 2=game over message done
	public long stateTime = 0;				// Time the game over message was first drawn

	// Final score passed with the game over transition
	public static int finalScore = 0;

			
	public String pauseText;	// Blinking text shown while paused
	public String gameOverText; // "GAME OVER" text
	public String pauseTitle;	// "Pause" title
	public String quitText;		// "Quit" option text

	public static int screenWidth;
	public static int screenHeight;

	
	private static boolean blinkOn = false;		// Blink state for pause text
	private static long blinkStart = 0;			// Time the pause started

	public static PlayerShip ship;

	public GameController(SpriteSheet ss, Config cfg, SoundPlayer sp) {
		scene = new Stage();
		sprites = ss;
		strings = cfg;
		sound = sp;
		pauseText = cfg.getString("pause");
		gameOverText = cfg.getString("game_over");
		pauseTitle = cfg.getString("Pause");
		quitText = cfg.getString("quit");
		disposed = false;
		scene.attach(this);
	}

	// Advances game logic
	public final void update() {
		if (isPaused()) {
			// The pause text is on for 500 ms and off for 500 ms, counted from blinkStart, which
			// pause() sets.
			long elapsed = System.currentTimeMillis() - blinkStart;
			blinkOn = (elapsed / 500L) % 2 == 0;
		}
		scene.update();
	}

	// Draws the game state
	public final void render() {
		// State 1 shows the game-over text for 2000 ms from the first render in that state and
		// draws nothing else. It then moves to state 2, so consumeTransition() returns true
		// exactly once.
		if (state == 1) {
			if (stateTime == 0) {
				stateTime = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() - stateTime < 2000) {
				Painter.drawText(gameOverText, screenWidth >> 1, screenHeight >> 1, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			state = 2;
			return;
		}

		scene.render();

		if (isPaused()) {
			// Game paused: show blinking text
			if (blinkOn) {
				Painter.drawText(pauseText, screenWidth >> 1, screenHeight >> 1, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
			}
			HighScores.drawButton(true, pauseTitle);
			HighScores.drawButton(false, quitText);
		}
	}

	// Reinitialize entire game state to initial values
	public final void startGame() {
		// Once disposed, startGame() leaves every field as it is.
		if (disposed) {
			return;
		}
		state = 0;
		stateTime = 0;
		paused = false;
		finalScore = 0;
		scene.reset();
		paused = false;
	}

	// Pause the game and stop the sound
	public static final void pause() {
		sound.stopCurrent();
		paused = true;
		// Each pause restarts the blink cycle with the text visible.
		blinkStart = System.currentTimeMillis();
	}

	// Pauses the game when the canvas is hidden
	public final void onPause() {
		pause();
	}

	// Forwards to the stage's ship
	public final void refillLives() {
		((Stage)scene).ship.refillLives();
	}

	// Forwards to the stage's ship
	public final void suspendToMenu() {
		((Stage)scene).ship.releaseImage();
	}

	// Forwards to the stage's ship
	public final void continueGame() {
		((Stage)scene).ship.reloadImage();
	}

	public static final void resume() {
		paused = false;
	}

	public static final boolean isDisposed() {
		return disposed;
	}

	public static final boolean isPaused() {
		return paused;
	}

	public static final void showGameOver(int score) {
		// render() stamps the start of the game-over display only while stateTime is 0.
		state = 1;
		finalScore = score;
	}

	// Consume state transition (returns true once after the game over message has been shown)
	public static final boolean consumeTransition() {
		if (state == 2) {
			state = 0;
			return true;
		}
		return false;
	}

	public static Config getStrings() {
		return strings;
	}

	public static void setShip(PlayerShip ship) {
		GameController.ship = ship;
	}

	public static void onKey(int key) {
		// setShip() must have been called first, since ship is not null-checked here.
		ship.onKey(key);
	}
}
