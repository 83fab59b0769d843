/*
 * Decorates an output stream so each line written to it starts with a timestamp and two version
 * strings, with line starts tracked byte by byte through the newLine flag.
 */
package de.soldetia.code.stammbaum.util;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.persist.ManifestManager;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class LogStream extends FilterOutputStream {

	private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private boolean newLine = true;

	public LogStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		// The prefix is written on the first byte of a line rather than after a newline, so a
		// trailing newline leaves no dangling prefix; lines starting with a tab get no prefix.
		if (newLine) {
			newLine = false;
			if (b != '\t') {
				var prefix = DATE_FMT.format(LocalDateTime.now());
				prefix += ": " + ManifestManager.getVersion();
				prefix += ": " + App.config.getVersion();
				prefix += ": ";
				out.write(prefix.getBytes(StandardCharsets.UTF_8));
			}
		}
		if (b == '\n') {
			newLine = true;
		}
		out.write(b);
	}
}
