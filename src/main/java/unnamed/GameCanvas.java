package unnamed;

import gamelib.GameLib;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that owns the full-screen Graphics and passes key, paint and visibility events into the
 * game.
 */
public final class GameCanvas
  extends Canvas
{
 public static int screenWidth, screenHeight;
 
  public GameCanvas() {
	  setFullScreenMode(true);
  }
  
  public final void repaintNow() {
    repaint();
    // Blocks until the queued paint has run, so a frame is fully drawn when repaintNow returns.
    serviceRepaints();
  }
	
 public static Graphics graphics;
    
	public final void paint(final Graphics g) {
	  // The Graphics is published through both statics before drawing so that menuScreen.render()
	  // can reach it. It is only meant for use inside this paint call.
	  GameCanvas.graphics = g;
	  SpriteSheet.graphics = g;
	  
	  if (GameLib.menuScreen != null)
		GameLib.menuScreen.render();
	  
	  try {
        g.setColor(200, 0, 0);
	  }
	  catch (Exception e) {
		e.printStackTrace();
	  }
	}
		
	public final void keyPressed(final int keyCode) {
	  KeyHandler.onKeyChanged(keyCode, true, this);
	}
	
	public final void keyReleased(final int keyCode) {
	  if (GameLib.menuScreen.state == 255)
	    KeyHandler.onKeyChanged(keyCode, false, this);
	}
	
	public final void hideNotify() {
	  GameLib.paused = true;
	  
	  if (GameLib.menuScreen != null) {
		GameLib.menuScreen.onPause();
	  }
	}
	
	public final void showNotify() {
	  GameLib.paused = false;
	}
}
