package prirotor.server.impl;

/**
 * Tests on the flags of an address item (see AddressItem).
 */
public final class ItemFlags {

	private ItemFlags() {
	}

	/** Whether the flags mark a name from the alias table (bit 0x200). */
	public static boolean isFlagged(final short flags) {
		// Other bits are ignored, so 0x0201 and 0x0200 both count as flagged.
		return (flags & 0x200) != 0;
	}
}
