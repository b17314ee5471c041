package models;

import java.awt.AWTException;
import java.awt.event.KeyEvent;

import utils.ROBOT;

public class Browser	{
	
	private int action;
	
	private String url;
	
	private final static int OPEN_PAGE = 1;
	
	private final static int BACK = 2;
	
	private final static int FORWARD = 3;
	
	private final static int RELOAD = 4;
	
	private final static int NEW_TAB = 5;
	
	private final static int CLOSE_TAB = 6;
	
	/**
	 * Opening goes through ROBOT.openWebPage; the other actions are the browser's usual shortcuts,
	 * sent to the focused window. Any other action value does nothing.
	 */
	public void executeAction() throws AWTException	{
		
		switch (action)	{
		
		case OPEN_PAGE:
			ROBOT.openWebPage(url);
			break;
	
		case BACK:
			ROBOT.execWithAlt(KeyEvent.VK_LEFT);
			break;
		
		case FORWARD:
			ROBOT.execWithAlt(KeyEvent.VK_RIGHT);
			break;
			
		case RELOAD:
			ROBOT.doType(KeyEvent.VK_F5);
			break;
		
		case NEW_TAB:
			ROBOT.execWithControl(KeyEvent.VK_T);
			break;
			
		case CLOSE_TAB:
			ROBOT.execWithControl(KeyEvent.VK_W);
			break;
			
		}
		
	}

}
