/*
 * Replays one keyboard event through the shared ROBOT input, from either a key code or a
 * character. A set key code wins over the character. With a key code, release picks the behaviour:
 * null taps the key, false only presses it and true only releases it. So a press must be followed
 * by another object with release true to lift the key.
 */
package models;

import com.sun.jna.Platform;

import java.awt.AWTException;
import java.awt.event.KeyEvent;

import utils.ROBOT;
import utils.WindowsUtil;

public class CharacterKeyboard	{
	
	private Integer keyCode;
	
	private Integer character;
	
	private Boolean release;
	
	public void executeAction() throws AWTException	{
		
		// Exceptions from typing are printed and swallowed, so they do not reach the caller.
		try{
			
			doType();
			
		}catch(Exception e){
			
			e.printStackTrace();
			
		}
		
	}
	
	private void doType(){
		
		if(keyCode != null){
			
			if(keyCode == KeyEvent.VK_WINDOWS && Platform.isLinux()) {
				/*
				 * On Linux the super key is sent through xdotool in a terminal.
				 */
				WindowsUtil.execUnixTerminal("xdotool key super");
				ROBOT.input().delay(10);
			}else if(release == null)	{
				
				ROBOT.doType(keyCode.intValue());
			
			} else	{
				
				if(!release)	{
					
				
					ROBOT.input().keyPress(keyCode);
					
				}
				else	{
					
					ROBOT.input().keyRelease(keyCode);
					
				}
				
				ROBOT.input().delay(5);
				
			}
			
			
		}
		else if(character != null)	{
			
			keyPress((char)character.intValue());
			
		}
		
	}
	
	public void keyPress(char key)	{
		
		ROBOT.doType(key);
		
	}
	
	public int getKeyCode() {
		// Unboxes keyCode, so calling this before any key code is set throws NullPointerException.
		return keyCode;
	}

	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}

	public Boolean getRelease() {
		return release;
	}

	public void setRelease(Boolean release) {
		this.release = release;
	}

	public Integer getCharacter() {
		return character;
	}

	public void setCharacter(Integer character) {
		this.character = character;
	}

	public void setKeyCode(Integer keyCode) {
		this.keyCode = keyCode;
	}

}
