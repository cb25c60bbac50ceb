/*
 * Mutable holder that pairs a File with an int type code, with a toString that prints both fields.
 */
package app.support;

import java.io.File;

public final class ExternalMemory {
	public int type;
	public File file;

	@Override
	public final String toString() {
		return String.format("ExternalMemory [type=%s, file=%s]", type, file);
	}

	public ExternalMemory() {
	}

	public ExternalMemory(final File file, final int type) {
		this.type = type;
		this.file = file;
	}
}
