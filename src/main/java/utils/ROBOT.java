/*
 * Wraps the one shared Input instance and builds key chords, key taps, Unicode typing and web-page
 * opening on top of it. Each chord helper presses the modifier and then the key, and releases them
 * in reverse order inside finally, so both are released even if a press throws. Web opening
 * accepts only http or https targets after normalising them.
 */
package utils;

import droid.TrayBridge;

import input.Input;

import java.awt.Desktop;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JOptionPane;

public final class ROBOT {

	private static final Input INPUT = Input.instance();

	private ROBOT() {

	}

	public static Input input() {

		return INPUT;

	}

	public static void execWithControl(int keyCode){

		try{
			
			INPUT.keyPress(KeyEvent.VK_CONTROL);
			INPUT.delay(5);
			INPUT.keyPress(keyCode);
			INPUT.delay(5);
			
		}finally{
			
			INPUT.keyRelease(keyCode);
			INPUT.delay(5);
			INPUT.keyRelease(KeyEvent.VK_CONTROL);
			
		}
	}
	
	public static void execWithAlt(int keyCode){
		
		try{
			
			INPUT.keyPress(KeyEvent.VK_ALT);
			INPUT.delay(5);
			INPUT.keyPress(keyCode);
			
		}finally{
		
			INPUT.delay(5);
			INPUT.keyRelease(keyCode);
			INPUT.delay(5);
			INPUT.keyRelease(KeyEvent.VK_ALT);
			
		}
		
	}
	
	public static void execWithShift(int keyCode){
		
		try{
			
			INPUT.keyPress(KeyEvent.VK_SHIFT);
			INPUT.delay(5);
			INPUT.keyPress(keyCode);
			INPUT.delay(5);
			
		}finally{
			
			INPUT.keyRelease(keyCode);
			INPUT.delay(5);
			INPUT.keyRelease(KeyEvent.VK_SHIFT);
			
		}
		  
	}
	
	/**
	 * Taps the codes in argument order, so doType(VK_A, VK_B) taps A and then B; an empty call
	 * does nothing.
	 */
	public static void doType(int... keyCodes) {

		for (int keyCode : keyCodes) {
			INPUT.keyTap(keyCode);
		}

	}

	public static void doType(char key) {

		INPUT.typeUnicode(key);

	}

	public static void openWebPage(String url) {

		URI uri = toWebUri(url);
		if (uri == null) {
			return;
		}

		// In agent mode the tray process opens the URL; in any other mode the desktop browser
		// opens it.
		if (AppMode.current() == AppMode.AGENT) {
			/* In agent mode the URL is handed over to the tray */
			TrayBridge.sendOpenUrl(uri.toString());
		} else {
			browse(uri.toString());
		}

		INPUT.delay(20);

	}

	/* Opens http/https URLs in the default browser */
	public static void browse(String url) {

		URI uri = toWebUri(url);
		if (uri == null || !Desktop.isDesktopSupported()
				|| !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			return;
		}

		try {
			Desktop.getDesktop().browse(uri);
		}catch (IOException e) {
			JOptionPane.showMessageDialog(null, I18n.t("error.openWebsite", url), I18n.t("error.title"), JOptionPane.ERROR_MESSAGE);
		}

	}

	/* Schemeless web URLs are accepted and normalized to https */
	static URI toWebUri(String url) {

		if (url == null || url.isBlank()) {
			return null;
		}

		String value = url.strip();
		if (!value.regionMatches(true, 0, "http://", 0, 7) && !value.regionMatches(true, 0, "https://", 0, 8)) {
			/* Any other scheme and opaque URIs are blocked */
			if (value.contains("://") || value.matches("^[A-Za-z][A-Za-z0-9+.-]*:(?![0-9]).*")) {
				return null;
			}
			value = "https://" + value;
		}

		try {
			URI uri = new URI(value);
			String scheme = uri.getScheme();
			if (uri.getHost() == null || scheme == null
					|| (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
				return null;
			}
			return uri;
		}catch (URISyntaxException e) {
			return null;
		}

	}

}
