/*
 * Turns canvas key presses and releases into the static held flags on GameLib, which other code
 * reads by polling. It also watches presses for the keySequence combo and calls
 * GameLib.instance.onKeySequence() when the combo is complete. sequenceIndex and lastKeyTime carry
 * state between calls. For each event, soft keys and the menu key are checked first, then the
 * numeric keys, then the canvas game action.
 */
package unnamed;

import gamelib.GameLib;

import javax.microedition.lcdui.Canvas;

public final class KeyHandler {

	// pressing these keys in a row triggers GameLib.instance.onKeySequence()
	public static int[] keySequence = {Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM9};
	/**
	 * This is the position of the next expected key in keySequence, and only presses move it. Any
	 * wrong key sends it back to 0, even if that key is the first key of the combo. So 6,6,2,9
	 * never fires: the second 6 resets the index, and 2 then fails to match index 0.
	 */
	private static int sequenceIndex = 0;
	
	/**
	 * This is in milliseconds from System.currentTimeMillis(), and only presses set it.
	 */
	public static long lastKeyTime;

	public static final void onKeyChanged(int keyCode, boolean isPressed, Canvas canvas) {
		
		if (!isPressed) {
			// Releasing any key clears every direction and soft key flag, not only the released
			// one. fireHeld and anyKeyHeld are left as they are.
			GameLib.key3Held = GameLib.key1Held = GameLib.key7Held = GameLib.key9Held = GameLib.downHeld = GameLib.rightHeld = GameLib.leftHeld = GameLib.upHeld = GameLib.rightSoftHeld = GameLib.leftSoftHeld = false;
		}
		if (isPressed) {
			lastKeyTime = System.currentTimeMillis();
			if (keySequence[sequenceIndex] == keyCode) {
				sequenceIndex++;
				if (sequenceIndex == keySequence.length) {
					sequenceIndex = 0;
					GameLib.instance.onKeySequence();
				}
			} else {
				sequenceIndex = 0;
			}
		}

		if (isPressed) {
			// Nothing in this method clears the flag, so it stays true after the key is released.
			GameLib.anyKeyHeld = true;
		}

		// The menu key is tested ahead of the number keys, so if its code equals a numeric code,
		// it drives fireHeld rather than that number's flag.
		if (keyCode == GameLib.leftSoftKeyCode || keyCode == GameLib.leftSoftKeyAltCode) {
			
			GameLib.leftSoftHeld = isPressed;
			
		} else if (keyCode == GameLib.rightSoftKeyCode || keyCode == GameLib.rightSoftKeyAltCode) {
			
			GameLib.rightSoftHeld = isPressed;
			
		} else if (keyCode == GameLib.menuKeyCode) {
			
			GameLib.fireHeld = isPressed;
			
		} else {

			// The game action is used only when none of the number keys matched. Keys 2, 4, 6, 8
			// and 5 therefore map the same way on every device.
			int keyAction = canvas.getGameAction(keyCode);
			
			if (keyCode == Canvas.KEY_NUM2) {
				
				GameLib.upHeld = isPressed;
				
			} else if (keyCode == Canvas.KEY_NUM4) {
				
				GameLib.leftHeld = isPressed;
				
			} else if (keyCode == Canvas.KEY_NUM6) {
				
				GameLib.rightHeld = isPressed;
				
			} else if (keyCode == Canvas.KEY_NUM0) {
				
				// key 0 is ignored
				
			} else if (keyCode == Canvas.KEY_NUM8) {
				
				GameLib.downHeld = isPressed;
				
			} else if (keyCode == Canvas.KEY_NUM5) {
				
				// Key 5, the menu key and the FIRE action all drive the same fireHeld flag.
				GameLib.fireHeld = isPressed;
				
			} else if (keyCode == Canvas.KEY_NUM3) {
				
				GameLib.key3Held = isPressed;
				
			} else if (keyCode == Canvas.KEY_NUM1) {
				
				GameLib.key1Held = isPressed;
				
			} else if (keyCode == Canvas.KEY_NUM7) {
				
				GameLib.key7Held = isPressed;
				
			} else if (keyCode == Canvas.KEY_NUM9) {
				
				GameLib.key9Held = isPressed;
				
			} else if (keyAction == Canvas.UP) {
				
				GameLib.upHeld = isPressed;
				
			} else if (keyAction == Canvas.LEFT) {
				
				GameLib.leftHeld = isPressed;
				
			} else if (keyAction == Canvas.RIGHT) {
				
				GameLib.rightHeld = isPressed;
				
			} else if (keyAction == Canvas.DOWN) {
				
				GameLib.downHeld = isPressed;
				
			} else if (keyAction == Canvas.FIRE) {
				
				GameLib.fireHeld = isPressed;
				
			}
		}

	}
}
