package unnamed;

import gamelib.GameLib;

import javax.microedition.lcdui.Canvas;

public final class KeyHandler {

	// pressing these keys in a row triggers GameLib.instance.onKeySequence()
	public static int[] keySequence = {Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM9};
	private static int sequenceIndex = 0;
	
	public static long lastKeyTime;

	public static final void onKeyChanged(int keyCode, boolean isPressed, Canvas canvas) {
		
		if (!isPressed) {
			// Releasing any key clears every direction and soft key flag, not only the released
			// one. firePressed and anyKeyPressed are left as they are.
			GameLib.upRightPressed = GameLib.upLeftPressed = GameLib.downLeftPressed = GameLib.downRightPressed = GameLib.downPressed = GameLib.rightPressed = GameLib.leftPressed = GameLib.upPressed = GameLib.rightSoftPressed = GameLib.leftSoftPressed = false;
		}
		if (isPressed) {
			lastKeyTime = System.currentTimeMillis();
			// Only presses move the sequence. A wrong key restarts it at index 0 without being
			// tested as the first key, so 6,6,2,9 does not trigger.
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
			// This is only ever set here. Clearing it is left to other code.
			GameLib.anyKeyPressed = true;
		}

		// Soft keys and select are tested before any digit or game action, so they take priority.
		if (keyCode == GameLib.leftSoftKey || keyCode == GameLib.leftSoftKeyAlt) {
			
			GameLib.leftSoftPressed = isPressed;
			
		} else if (keyCode == GameLib.rightSoftKey || keyCode == GameLib.rightSoftKeyAlt) {
			
			GameLib.rightSoftPressed = isPressed;
			
		} else if (keyCode == GameLib.selectKey) {
			
			GameLib.firePressed = isPressed;
			
		} else {

			// Digits are tested before game actions, so 2/4/6/8/5 move by their number whatever
			// action the device maps them to.
			int keyAction = canvas.getGameAction(keyCode);
			
			if (keyCode == Canvas.KEY_NUM2) {
				
				GameLib.upPressed = isPressed;
				
			} else if (keyCode == Canvas.KEY_NUM4) {
				
				GameLib.leftPressed = isPressed;
				
			} else if (keyCode == Canvas.KEY_NUM6) {
				
				GameLib.rightPressed = isPressed;
				
			} else if (keyCode == Canvas.KEY_NUM0) {
				
				// key 0 is ignored
				
			} else if (keyCode == Canvas.KEY_NUM8) {
				
				GameLib.downPressed = isPressed;
				
			} else if (keyCode == Canvas.KEY_NUM5) {
				
				GameLib.firePressed = isPressed;
				
			} else if (keyCode == Canvas.KEY_NUM3) {
				
				GameLib.upRightPressed = isPressed;
				
			} else if (keyCode == Canvas.KEY_NUM1) {
				
				GameLib.upLeftPressed = isPressed;
				
			} else if (keyCode == Canvas.KEY_NUM7) {
				
				GameLib.downLeftPressed = isPressed;
				
			} else if (keyCode == Canvas.KEY_NUM9) {
				
				GameLib.downRightPressed = isPressed;
				
			} else if (keyAction == Canvas.UP) {
				
				GameLib.upPressed = isPressed;
				
			} else if (keyAction == Canvas.LEFT) {
				
				GameLib.leftPressed = isPressed;
				
			} else if (keyAction == Canvas.RIGHT) {
				
				GameLib.rightPressed = isPressed;
				
			} else if (keyAction == Canvas.DOWN) {
				
				GameLib.downPressed = isPressed;
				
			} else if (keyAction == Canvas.FIRE) {
				
				GameLib.firePressed = isPressed;
				
			}
		}

	}
}
