package com.sylania.flutter_media_db;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * <p>Reads M3U files, extended or plain</p>
 */
public class M3UToolSet {

	private static final String EXTM3U = "#EXTM3U";
	private static final String EXTINF = "#EXTINF:";

	/**
	 * Never returns null: a missing or unreadable file gives an M3UFile with no header and no
	 * items.
	 */
	public static M3UFile load(String path) {
		final M3UFile file = new M3UFile();
		M3UHandler handler = new M3UHandler() {
			@Override
			public void onReadEXTINF(M3UItem item) {
				file.addItem(item);
			}

			@Override
			public void onReadEXTM3U(M3UHead head) {
				file.setHeader(head);
			}
		};
		try {
			parse(new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)), handler);
		} catch (IOException | RuntimeException e) {
		}
		return file;
	}

	/**
	 * #EXTM3U on the first line gives the header; an #EXTINF line gives the duration and title of
	 * the location line that follows it; other comment lines and blank lines are skipped.
	 */
	private static void parse(BufferedReader reader, M3UHandler handler) throws IOException {
		try {
			M3UItem item = null;
			boolean first = true;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (first && line.startsWith("\uFEFF"))
					line = line.substring(1);
				if (first && line.startsWith(EXTM3U)) {
					handler.onReadEXTM3U(new M3UHead());
				} else if (line.startsWith(EXTINF)) {
					item = new M3UItem();
					String info = line.substring(EXTINF.length());
					int comma = info.indexOf(',');
					String duration = (comma >= 0) ? info.substring(0, comma) : info;
					try {
						item.setDuration(Integer.parseInt(duration.trim()));
					} catch (NumberFormatException e) {
					}
					if (comma >= 0)
						item.setName(info.substring(comma + 1));
				} else if (!line.isEmpty() && !line.startsWith("#")) {
					if (item == null)
						item = new M3UItem();
					item.setStreamURL(line);
					handler.onReadEXTINF(item);
					item = null;
				}
				first = false;
			}
		} finally {
			reader.close();
		}
	}
}
