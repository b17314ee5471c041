package input;

/**
 * The media and volume keys, with their Windows virtual key and their X keysym.
 */
public enum MediaKey {

	PLAY_PAUSE(0xB3, "XF86AudioPlay"),
	VOLUME_UP(0xAF, "XF86AudioRaiseVolume"),
	VOLUME_DOWN(0xAE, "XF86AudioLowerVolume"),
	VOLUME_MUTE(0xAD, "XF86AudioMute"),
	PREVIOUS(0xB1, "XF86AudioPrev"),
	NEXT(0xB0, "XF86AudioNext");

	private final int virtualKey;

	private final String keysym;

	MediaKey(int virtualKey, String keysym) {

		this.virtualKey = virtualKey;
		this.keysym = keysym;

	}

	public int virtualKey() {

		return virtualKey;

	}

	public String keysym() {

		return keysym;

	}

}
