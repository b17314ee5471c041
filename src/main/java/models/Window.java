package models;

import java.awt.AWTException;

import utils.WindowsUtil;

public class Window	{
	
	private int action;
	
	/* A pid from the altTab list */
	private Integer pid;
	
	private final static int MINIMIZE = 1;
	
	private final static int MAXIMIZE = 2;
	
	private final static int RESTORE = 3;
	
	private final static int CLOSE = 4;
	
	private final static int ACTIVATE = 5;
	
	/**
	 * Only ACTIVATE uses the pid; the other actions act on the focused window. Any other action
	 * value does nothing.
	 */
	public void executeAction() throws AWTException	{
		
		switch (action)	{
	
		case MINIMIZE:
			WindowsUtil.minimize();
			break;
		
		case MAXIMIZE:
			WindowsUtil.maximize();
			break;
			
		case RESTORE:
			WindowsUtil.restore();
			break;
		
		case CLOSE:
			WindowsUtil.quit();
			break;
			
		case ACTIVATE:
			WindowsUtil.activateByPid(pid);
			break;
			
		}
		
	}

}
