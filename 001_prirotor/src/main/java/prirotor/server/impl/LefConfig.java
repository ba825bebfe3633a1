package prirotor.server.impl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The parts of a LEF licence text, as LefParser reads them: the header line (the LEF number), the
 * entry lines, and the line that follows them (the checksum).
 */
public final class LefConfig {
	public @Nullable String header;
	public final List<LefEntry> entries = new ArrayList<>();
	public boolean blacklisted;
	public @Nullable String remainder;
	public @Nullable String number;
	public @Nullable String checksum;

	/**
	 * Checks the LEF; only a LEF that passes would take its number and checksum, so a refused LEF
	 * names no licence key. How a LEF's checksum is verified is not part of this server, so no LEF
	 * passes.
	 */
	public final boolean isValid() {
		// Always false, whatever the fields hold, so a caller that requires isValid() accepts no
		// LEF.
		return false;
	}
}
