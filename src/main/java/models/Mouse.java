/*
 * Replays one mouse event through the shared ROBOT input, chosen by an action number and using the
 * x and y fields. Press and release are separate actions, so a button can stay held across MOVE
 * events to drag. LEFT_CLICK pairs the two with a 5 ms gap.
 */
package models;

import input.Input;

import java.awt.AWTException;
import java.awt.event.KeyEvent;

import utils.ROBOT;

public class Mouse	{
	
	private int action;
	
	private int x;
	
	private int y;
	
	private final static int MOVE = 1;
	
	private final static int LEFT_CLICK = 2;
	
	private final static int SCROLL_VERTICAL = 3;
	
	private final static int SCROLL_HORIZONTAL = 4;
	
	private final static int RIGHT_PRESS = 5;
	
	private final static int LEFT_PRESS = 6;
	
	private final static int LEFT_RELEASE = 7;
	
	private final static int RIGHT_RELEASE = 8;
	
	private final static int MID_PRESS = 9;
	
	private final static int MID_RELEASE = 10;

	/* Mouse buttons: 1 left, 2 middle, 3 right */
	public void executeAction() throws AWTException	{
		
			
		try{
			
			Input input = ROBOT.input();
			
			switch(action)	{
	
			case MOVE:
				
				
				
				// x and y are passed as a relative movement rather than as absolute screen
				// coordinates.
				input.mouseMoveRelative( x, y);
				
				break;
			
			case LEFT_CLICK:
			
				input.mousePress( 1 );
				input.delay(5);
				input.mouseRelease(1);
	
				break;
			
			// Vertical scrolling reads only y, and horizontal scrolling reads only x.
			case SCROLL_VERTICAL:	input.mouseWheel(y); break;
			
			case SCROLL_HORIZONTAL:
				// Horizontal scrolling is sent as the Shift plus wheel gesture, and Shift is
				// released only after a 5 ms pause so the wheel event is seen with it held.
				input.keyPress(KeyEvent.VK_SHIFT);
				input.mouseWheel(x);
				input.delay(5);
				input.keyRelease(KeyEvent.VK_SHIFT);
				break;
				
			case RIGHT_PRESS:
				input.mousePress(3);
				input.delay(5);
				break;
				
			case LEFT_PRESS:
				input.mousePress(1);
				input.delay(5);
				break;
			
			case LEFT_RELEASE:
				input.mouseRelease(1);
				break;
				
			case RIGHT_RELEASE:
				input.mouseRelease(3);
				break;
				
			case MID_PRESS:
				input.mousePress(2);
				input.delay(5);
				break;
				
			case MID_RELEASE:
				input.mouseRelease(2);
				break;
				
			}
			
		}catch(Exception e){
			
			// A failing event is printed and dropped, so the caller never sees the exception.
			e.printStackTrace();
			
		}
		
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
	
	@Override
	public String toString() {
		
		return "Mouse ["
				+ "action=" + action
				+ ", x=" + x
				+ ", y=" + y + "]";
		
	}
	
}
