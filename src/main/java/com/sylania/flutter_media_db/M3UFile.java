/*
 * Holds one parsed M3U playlist: an optional header and an ordered list of items that are only
 * ever appended. getItems returns the live list, so callers' changes alter this object.
 */
package com.sylania.flutter_media_db;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>POJO class of object representing an M3U file</p>
 */
public class M3UFile {

	private M3UHead mHeader;
	private List<M3UItem> mItems;

	protected M3UFile() {
		this.mItems = new LinkedList<M3UItem>();
	}

	public boolean addItem(M3UItem item) {
		return this.mItems.add(item);
	}

	public boolean addItems(List<M3UItem> items) {
		return this.mItems.addAll(items);
	}

	public M3UHead getHeader() {

		return this.mHeader;
	}

	public List<M3UItem> getItems() {
		return mItems;
	}

	public void setHeader(M3UHead header) {
		this.mHeader = header;
	}
	
	@Override
	public String toString() {
		// Prints "No header" when the header is unset, then each item on its own line, each line
		// ending in '\n'.
		StringBuffer buf = new StringBuffer();
		buf.append((null != this.mHeader) ? this.mHeader.toString() : "No header").append('\n');

		for( M3UItem item : this.mItems )
			buf.append(item.toString()).append('\n');

		return buf.toString();
	}
}
