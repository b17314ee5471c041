/*
 * Runs one of four fixed shortcuts chosen by the action number: copy and paste as Control chords,
 * and Enter and Escape as single taps followed by a 10 ms pause.
 */
package models;

import java.awt.AWTException;
import java.awt.event.KeyEvent;

import utils.ROBOT;

public class GenericAction	{
	
	private int action;
	
	private final static int COPY = 1;
	
	private final static int PASTE = 2;
	
	private final static int ENTER = 3;
	
	private final static int ESC = 4;
	
	public void executeAction() throws AWTException	{
		
		// Any other value, including the default 0, does nothing.
		switch (action)	{
	
		case COPY:
			ROBOT.execWithControl(KeyEvent.VK_C);
			break;
		
		case PASTE:
			ROBOT.execWithControl(KeyEvent.VK_V);
			break;
			
		case ENTER:
			ROBOT.doType(KeyEvent.VK_ENTER);
			ROBOT.input().delay(10);
			break;
		
		case ESC:
			ROBOT.doType(KeyEvent.VK_ESCAPE);
			ROBOT.input().delay(10);
			break;
			
		}
		
	}

	public int getAction() {
		return action;
	}

}
