/*
 * Drives the player's ship through its spawn, play, explosion and respawn states, using the flags
 * levelIntro, exploding, dying and active. attach loads the frames, registers the ship with
 * GameController and its Stage, and creates its Cannon. update times the death sequence and waits
 * for a key to respawn, while render draws whichever banner, prompt, explosion frame or ship fits
 * the current flags. stop starts a death, and spawnAtStart ends it by spending a life and showing
 * the level banner for one second before the formation moves again. The panel field must be set
 * before update, render or onKey run, since they read it without a null check.
 */
package unnamed;

import gamelib.GameLib;

import javax.microedition.lcdui.Graphics;

public final class PlayerShip
  extends Entity {
  public int maxFrameHeight
    = 0;
  private int maxFrameWidth
    = 0;
  private int fireFrameIndex
    = 0;
  private boolean soundPlayed
    = false;
  private Frame[] shipFrames, explosionFrames, fireFrames;
  private int explosionIndex = 1;
  public boolean exploding = false, dying = false, levelIntro = false;
  public String readyText, levelText;
  public long lastFrameTime;
  public Cannon cannon;
  private boolean blinkOn = false;
  public long introStartTime = 0;
  public ScorePanel panel = null;

  public PlayerShip(final Entity parent) {
    super(parent);
  }

public final boolean attach(final GameController game) {
  super.attach(game);
  
  shipFrames = new Frame[1];
  shipFrames[0] = SpriteSheet.getFrame("ship");

  explosionFrames = new Frame[4];
  for (int i = 0; i < explosionFrames.length; explosionFrames[i] = SpriteSheet.getFrame("exp-ship_" + (i + 1)), i++);
  
  fireFrames = new Frame[3];
  for (int i = 0; i < fireFrames.length; i++) {
    fireFrames[i] = SpriteSheet.getFrame("ship-fire_" + (i + 1));

    if (explosionFrames[i] != null) {
      if (fireFrames[i].height > maxFrameHeight)
        maxFrameHeight = fireFrames[i].height;
      if (fireFrames[i].width > maxFrameWidth)
        maxFrameWidth = fireFrames[i].width;
    }
  }
  
  // The ship's bounds are the size of its single ship frame, which render and spawnAtStart use to
  // centre sprites.
  setBounds(0, 0,
    shipFrames[0].width, shipFrames[0].height);
  // A NullPointerException here, such as from a null parent, makes attach return false before the
  // strings and cannon are set up.
  try {
	  this.getParent().getScreen();
	  GameController.setShip(this);
	  ((Stage)this.getParent()).addEntity(this);
  }
  catch (NullPointerException e) {	
	  return false;
  }
  
  readyText = GameController.getStrings().getString("ready");
  levelText = GameController.getStrings().getString("level");
  
  // The cannon is updated and rendered before the ship each frame, even while the ship is
  // exploding or waiting to respawn.
  cannon = new Cannon(this);
  cannon.attach(game);
  
  return true;
}

public final void refillLives() {
  panel.lives = ScorePanel.maxLives;
}
  
public final void releaseImage() {
  panel.releaseImage();
}

public final void reloadImage() {
  panel.reloadImage();
}

public final void update() {
		cannon.update();
		
		if (active) {
	  
	  
	  // Death sequence started by stop(). The clip plays once, then one explosion frame advances
	  // every 200 ms from index 0 to the last frame (about 600 ms for 4 frames). After that the
	  // ship goes inactive and the formation is halted.
	  if (exploding) {
		if (!soundPlayed) {
			GameController.sound.playClip(3, 1);
			soundPlayed = true;
		}
		
		if (explosionIndex < explosionFrames.length - 1)
		{
			if (System.currentTimeMillis() - lastFrameTime > 200) {
				++explosionIndex;
				lastFrameTime = System.currentTimeMillis();
			}
		}
		else {
			active = false;
			exploding = false;
			lastFrameTime = System.currentTimeMillis();
			GameLib.clearKeys();
			try
			  {
				((Stage)this.getParent()).formation.halted = true;
			  }
			catch (NullPointerException e) {	
			}
		}
		
		return ;
	  }
  }
  else if (dying) {
	// This branch runs once the explosion has finished and the ship is inactive but still dying,
	// and it waits for a key to respawn.
	if (GameController.isPaused())
	  return;
	long now = System.currentTimeMillis();
	// The blink phase flips every 500 ms after the explosion ended, so 0–499 ms is on, 500–999 ms
	// is off, then on again.
	blinkOn = (((now - lastFrameTime) / 500) % 2) == 0;
	
	if (!GameLib.anyKeyHeld)
	  return;
	
	((Stage)this.getParent()).formation.setPaused(false);
	 spawnAtStart();
  }

}

public final void render() {
	  cannon.render();
	  
	  // The intro banner stays up for 1000 ms, counted from the first frame that draws it, with
	  // introStartTime set to 0 meaning the timer has not started.
	  if (levelIntro) {
		if (GameController.isPaused())
		  return;
		
	  Painter.drawText(readyText, GameController.screenWidth >> 1,
	    GameController.screenHeight >> 1, 0xff0000, Graphics.TOP | Graphics.HCENTER);
	  Painter.drawText(levelText + " " + panel.level,
	    GameController.screenWidth >> 1,
	    (GameController.screenHeight >> 1) + BitmapFont.getHeight(),
	    0xff0000, Graphics.TOP | Graphics.HCENTER);
	  
	  if (introStartTime == 0)
	    introStartTime = System.currentTimeMillis();
	  // Until 1000 ms have passed nothing more happens; after that the timer is cleared and the
	  // formation is released.
	  if (System.currentTimeMillis() -
	    introStartTime < 1000) {
	  }
	  else {
	    introStartTime = 0;
	    levelIntro = false;
	  
	    ((Stage)this.getParent()).formation.halted = false;
	  }

	  return;
	}
	else if (panel.newLevel) {
		
		if (GameController.isPaused())
		  return;

	    Painter.drawText(readyText, GameController.screenWidth >> 1,
		  GameController.screenHeight >> 1, 0xff0000, Graphics.TOP | Graphics.HCENTER);
		Painter.drawText(levelText + " " + panel.level,
		  GameController.screenWidth >> 1,
		  (GameController.screenHeight >> 1) + BitmapFont.getHeight(),
		  0xff0000, Graphics.TOP | Graphics.HCENTER);

		// The first frame stops any sound. A later frame plays clip 4 once, using soundPlayed as a
		// played-once flag.
		if (introStartTime == 0) {
		  introStartTime = System.currentTimeMillis();
          GameController.sound.stopCurrent();
          soundPlayed = false;
		}
		else if (!soundPlayed) {
		  {
			GameController.sound.playClip(4, 1);
			soundPlayed = true;
		  }
		}
	  
	  if (System.currentTimeMillis() -
        introStartTime < 1000) {
	  }
	  else {
	    introStartTime = 0;
	  
	    panel.newLevel = false;
	    ((Stage)this.getParent()).formation.halted = false;
	  }

	  return;
	}
	 else if (!active) {
	  if (!dying)
		return;
	  if (GameController.isPaused())
		return;
	  if (!blinkOn)
		return;
	  
	  Painter.drawText(GameController.strings.getString("Press_key"),
        GameCanvas.screenWidth >> 1, GameCanvas.screenHeight, 0x000000,
        Graphics.BOTTOM | Graphics.HCENTER);
		return;
	}
	 
	  if (exploding) {
		  // The explosion frame is anchored bottom-centre on the middle of the ship's lower edge,
		  // so frames of different sizes stay lined up.
		  Painter.placeSprite(explosionFrames[explosionIndex],
		          getPosition().posX + (super.bounds.width >> 1),
		          getPosition().posY + super.bounds.height, Graphics.BOTTOM | Graphics.HCENTER); return ;
	  }
	  if (dying)
		return;
		  
	  
	  // spawnAtStart sets explosionIndex to shipFrames.length - 1, which is 0, so this indexes the
	  // single ship frame.
	  Painter.placeSprite(
	        shipFrames[explosionIndex],
	          getPosition().posX, getPosition().posY);
		  
	  // The flame is centred under the ship, for example with ship width 16 and maxFrameWidth 6 it
	  // is drawn at posX + 8 - 3 - 1 = posX + 4, one pixel below the ship.
	  Painter.placeSprite(fireFrames[fireFrameIndex++],
	          getPosition().posX + (super.bounds.width >> 1) -
	          (maxFrameWidth >> 1) - 1,
	          getPosition().posY + super.bounds.height + 1);
	  // The flame frame advances once per render call and wraps, cycling 0, 1, 2.
	  if (fireFrameIndex >= fireFrames.length)
	    fireFrameIndex = 0;
	}

public final void reset() {
  cannon.reset();
  spawnAtStart();
}

private void spawnAtStart() {
  // With no lives left the ship does not respawn and keeps its current flags.
  if (loseLife() == 0)
    return;
  this.levelIntro = true;
  dying = false;
  explosionIndex = shipFrames.length - 1;
  active = true;
  try {
	  Rect bo = super.bounds;
	    // The ship is placed centred horizontally and lifted by maxFrameHeight so the flame fits
	    // above the bottom edge, for example screenWidth 176 and width 16 give x = 80.
	    moveTo((GameController.screenWidth >> 1) - (bo.width >> 1),
	      GameController.screenHeight - bo.height -
	      maxFrameHeight);

  }
  catch (ArithmeticException e) {
	 
  } 
}

public final void stop()
  {
	// The dying guard makes repeated hits do nothing until spawnAtStart clears dying.
	if (!dying) {
    GameController.sound.stopCurrent();
    soundPlayed = false;
    exploding = true;
	  dying = true;
	  explosionIndex = 0;
	  lastFrameTime = System.currentTimeMillis();
    }
    
  }

private void moveLeft() {
  moveBy(-2);
}

private void moveRight() {
  moveBy(2);
}

/**
 * Each handled key event moves the ship 2 pixels, keeping its vertical position.
 */
private final void moveBy(int i) {
  Point pos = getPosition();
  try {
    moveTo(pos.posX + i,
      pos.posY);
  }
  catch (ArithmeticException e) {
	  
  } 
}

private void fire() {
  cannon.fire();
}

public final void onKey(final int i)
  {
	// Input is ignored during banners, while the ship is inactive or dying, and while
	// the game is paused.
	if (panel.newLevel)
	  return;

	     if (levelIntro) {
	          return;
	     }
	     if (!active) {
	        return;
	     }
	     if (GameController.isPaused()) {
	        return;
	     }
	     
	    if (dying) return;
	    
	    // Key codes 1, 2 and 5 mean left, right and fire, and any other code is ignored.
	    switch(i) {
	      case 1:{
	        moveLeft();

	        return ;
	      }
	      case 2:{
	        moveRight();

	        return ;
	      }
	      case 5:{
	        fire();

	        return ;
	      }
	      default:{
	           return ;
	      }
	    }
	   
	  }

/**
 * Called only from spawnAtStart, so each respawn, including the first one from reset, spends a
 * life.
 */
private int loseLife() {
  // A null panel counts as zero lives.
  if (panel != null)
    return panel.loseLife();
  return 0;
}
}
