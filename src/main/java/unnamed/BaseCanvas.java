/*
 * Full-screen Canvas base that rejects Commands and resolves a fixed set of negative key codes
 * itself, handing every other code to Canvas.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public abstract class BaseCanvas extends Canvas {

	protected BaseCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * Both command methods throw IllegalStateException, so subclasses must take all input through
	 * key events.
	 */
	public void addCommand(Command c) {
		throw new IllegalStateException();
	}

	public void setCommandListener(CommandListener l) {
		throw new IllegalStateException();
	}

	/**
	 * Codes -1 to -4 become UP, DOWN, LEFT and RIGHT, and -6, -7, -10 and -11 become 0; a result
	 * of -1 from any path throws IllegalArgumentException.
	 */
	public int getGameAction(int keyCode) {
		int gameAction;
		switch (keyCode) {
			case -11:
				gameAction = 0;
				break;
			case -10:
				gameAction = 0;
				break;
			case -7:
				gameAction = 0;
				break;
			case -6:
				gameAction = 0;
				break;
			case -4:
				gameAction = Canvas.RIGHT;
				break;
			case -3:
				gameAction = Canvas.LEFT;
				break;
			case -2:
				gameAction = Canvas.DOWN;
				break;
			case -1:
				gameAction = Canvas.UP;
				break;
			default:
				gameAction = super.getGameAction(keyCode);
				break;
		}
		if (gameAction == -1) throw new IllegalArgumentException();
		return gameAction;
	}

	public String getKeyName(int keyCode) {
		String keyName;
		switch (keyCode) {
			case -11:
				keyName = "Back";
				break;
			case -10:
				keyName = "Send";
				break;
			case -6:
			case -7:
				keyName = "-";
				break;
			default:
				keyName = super.getKeyName(keyCode);
				break;
		}
		return keyName;
	}
}
