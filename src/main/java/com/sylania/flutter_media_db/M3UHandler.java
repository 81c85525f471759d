package com.sylania.flutter_media_db;

/**
 * <p>Handler M3U file events</p>
 */
public interface M3UHandler {
	
	/**
	 * Called once for each #EXTINF entry.
	 */
	public void onReadEXTINF(M3UItem item);
	
	/**
	 * Called for the #EXTM3U header.
	 */
	public void onReadEXTM3U(M3UHead head);
}
