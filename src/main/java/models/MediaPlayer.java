/*
 * Maps an action number to a media command. Play/pause, the volume commands, previous and next go
 * through WindowsUtil. Rewind, forward and full screen tap Left, Right and F in whatever window
 * has focus.
 */
package models;

import java.awt.AWTException;
import java.awt.event.KeyEvent;

import utils.ROBOT;
import utils.WindowsUtil;

public class MediaPlayer	{
	
	private int action;
	
	private static final int PLAY = 1;
	
	private static final int REWIND = 2;
	
	private static final int FORWARD = 3;
	
	private static final int FULL_SCREEN = 4;
	
	private static final int VOLUME_UP = 5;
	
	private static final int VOLUME_DOWN = 6;
	
	private static final int VOLUME_MUTE = 7;
	
	private static final int PREVIOUS = 8;
	
	private static final int NEXT = 9;

	public void executeAction() throws AWTException	{
		
		// An unknown number matches no case, but the 10 ms delay after the switch still runs.
		switch (action)	{
	
		case PLAY:
			WindowsUtil.playPause();
			break;
		
		case REWIND:
			doType(KeyEvent.VK_LEFT);
			break;
			
		case FORWARD:
			doType(KeyEvent.VK_RIGHT);
			break;
		
		case FULL_SCREEN:
			doType(KeyEvent.VK_F);
			break;
			
		case VOLUME_UP:
			WindowsUtil.volumeUp();
			break;
			
		case VOLUME_DOWN:
			WindowsUtil.volumeDown();
			break;
			
		case VOLUME_MUTE:
			WindowsUtil.volumeMute();
			break;
			
		case PREVIOUS:
			WindowsUtil.previousSong();
			break;
			
		case NEXT:
			WindowsUtil.nextSong();
			break;
			
		}
		
		ROBOT.input().delay(10);
		
	}
	
	/**
	 * Single-key tap shared by the rewind, forward and full-screen cases.
	 */
	private void doType(int keyCode)	{
		
		ROBOT.doType(keyCode);
		
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}
	
}
