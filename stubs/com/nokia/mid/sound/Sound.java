// Stand-in for the Nokia UI API's Sound, the phone's tone device, which no registry serves and
// this machine does not have: it keeps the playing state and plays nothing.
package com.nokia.mid.sound;

public class Sound {
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private final byte[] data;
	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loops) {
		if (data.length > 0 && loops > 0) {
			state = SOUND_PLAYING;
		}
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}
}
