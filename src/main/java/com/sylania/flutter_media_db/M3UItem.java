package com.sylania.flutter_media_db;

/**
 * <p>POJO class of one M3U entry: its location and, for extended files, the #EXTINF duration and
 * title</p>
 */
public class M3UItem {

	private String mStreamURL;
	private int mDuration = -1;
	private String mName;

	public String getStreamURL() {
		return mStreamURL;
	}

	public void setStreamURL(String streamURL) {
		this.mStreamURL = streamURL;
	}

	/**
	 * The #EXTINF duration, or -1 when the entry has none.
	 */
	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int duration) {
		this.mDuration = duration;
	}

	/**
	 * The #EXTINF title, or null when the entry has none.
	 */
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * Prints the entry as it stands in an extended file, the #EXTINF line only when it has one.
	 */
	@Override
	public String toString() {
		String location = (null != this.mStreamURL) ? this.mStreamURL : "";
		if (null == this.mName && this.mDuration == -1)
			return location;
		return "#EXTINF:" + this.mDuration + "," + ((null != this.mName) ? this.mName : "") + '\n' + location;
	}
}
