package com.sylania.flutter_media_db;

/**
 * <p>POJO class of the #EXTM3U header of an M3U file</p>
 */
public class M3UHead {

	@Override
	public String toString() {
		return "#EXTM3U";
	}
}
