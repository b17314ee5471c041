package utils;

/*
 * The mode the app is running in, decided by a launcher flag:
 *  - STANDALONE: the default, without a flag
 *  - AGENT: "--agent", runs the server but has no UI
 *  - TRAY: "--tray", has a UI but runs no server
 */
public enum AppMode {

	STANDALONE,
	AGENT,
	TRAY;

	private static AppMode current = STANDALONE;

	public static AppMode current() {

		return current;

	}

	/**
	 * The first recognized flag wins, e.g. {"--tray", "--agent"} gives TRAY.
	 */
	public static AppMode fromArgs(String[] args) {

		for(String arg : args) {

			if("--agent".equals(arg)) {

				return AGENT;

			}

			if("--tray".equals(arg)) {

				return TRAY;

			}

		}

		return STANDALONE;

	}

	public static void set(AppMode mode) {

		current = mode;

	}

	/**
	 * STANDALONE both runs the server and has a UI.
	 */
	public boolean runsServer() {

		return this != TRAY;

	}

	public boolean hasUi() {

		return this != AGENT;

	}

}
