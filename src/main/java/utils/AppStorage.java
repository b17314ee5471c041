/*
 * Keeps application settings as JSON in a pcontroller folder and caches one Settings object.
 * settings() reloads whenever the file's modification time differs from the time recorded at the
 * last load or save. saveSettingsData writes through a temporary file and then updates both the
 * cache and that time. A missing file is created with defaults, or with legacy Windows settings,
 * only in modes that have a UI.
 */
package utils;

import com.google.gson.JsonParseException;
import com.sun.jna.Platform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import models.Settings;

public class AppStorage {
	
	private static final String FOLDER_NAME = "pcontroller";
	private static final String SETTINGS_FILE = "settings.json";

	private static Settings settings;
	/**
	 * Modification time of the file as last loaded or saved; settings() compares it with the disk
	 * to detect outside edits.
	 */
	private static long loadedModified = -1;
	
	public static File getPath() {

		String base;
		if(Platform.isWindows()) {
			/*
			 * On Windows settings are shared machine wide under ProgramData
			 * instead of a per-user folder
			 */
			 base = System.getenv("ProgramData");
			if(base == null || base.isEmpty()) {
				base = "C:\\ProgramData";
			}
		}else {
			base = System.getProperty("user.home");
		}
		
		File folder = new File(base, FOLDER_NAME);
		
		if(!folder.exists()) {
			folder.mkdirs();
		}
		
		return folder;
	}

	public static File getSettingsFile() {

		return new File(getPath(), SETTINGS_FILE);

	}

	/* Reloads the settings whenever the file changed on disk */
	public static synchronized Settings settings() {

		File file = getSettingsFile();
		if (settings == null || file.lastModified() != loadedModified) {
			Settings loaded = loadSettingsData();
			// A failed reload returns null and keeps the previous cache without recording the new
			// time, so the next call tries again. On the first load only, null is replaced by
			// default settings.
			if (loaded != null || settings == null) {
				settings = loaded != null ? loaded : new Settings(false, null);
				loadedModified = file.lastModified();
			}
		}

		return settings;

	}

	/* Writes through a temporary file so readers never see a partial file */
	public static synchronized boolean saveSettingsData(Settings newSettings) {

		Path target = getSettingsFile().toPath();
		Path tmp = target.resolveSibling(SETTINGS_FILE + ".tmp");

		try {

			Files.writeString(tmp, JsonUtil.toJson(newSettings), StandardCharsets.UTF_8);
			try {
				Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			}catch(AtomicMoveNotSupportedException e) {
				// A filesystem that cannot rename atomically falls back to a plain replacing move.
				Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
			}

			settings = newSettings;
			// Recording the time of the file just written stops the next settings() call from
			// rereading it.
			loadedModified = target.toFile().lastModified();
			return true;

		}catch(IOException e) {
			e.printStackTrace();
			return false;
		}

	}
	
	public static Settings loadSettingsData() {
		
		File file = getSettingsFile();
		if(!file.exists()) {
			if(!AppMode.current().hasUi()) {
				/*
				 * Without a UI no default file is created: default settings
				 * are used until a real file exists
				 */
				return new Settings(false, null);
			}
			// Writes the file through saveSettingsData, which also fills the cache, before it is
			// read back below.
			createDefaultSettings();
		}
		
		try {
			
			String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
			return JsonUtil.toObject(json, Settings.class);
		
		}catch(IOException | JsonParseException e) {
			e.printStackTrace();
		}
		// null marks an unreadable or malformed file, and settings() then keeps its earlier value.
		return null;
	}
	
	private static void createDefaultSettings() {
		
		Settings legacy = loadLegacyWindowsSettings();
		saveSettingsData(legacy != null ? legacy : new Settings(false, null)); 
		
	}
	
	/*
	 * Reuses a legacy settings file from %APPDATA% when present, so its
	 * configuration is kept
	 */
	private static Settings loadLegacyWindowsSettings() {
		
		if(Platform.isWindows() && System.getenv("APPDATA") != null) {
			
			File legacy = new File(new File(System.getenv("APPDATA"), FOLDER_NAME), SETTINGS_FILE);
			
			if(!legacy.isFile()) {
				return null;
			}
			
			try {
				
				String json = Files.readString(legacy.toPath(), StandardCharsets.UTF_8);
				return JsonUtil.toObject(json, Settings.class);
			
			}catch(IOException | JsonParseException e) {
				
				return null;
				
			}
			
		}
		
		return null;
		
	}
	
}
