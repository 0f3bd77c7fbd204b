package com.fenvilia.printer;

/**
 * Reply frames of the mobile printer that ReadDataDispatchforBLE recognises.
 */
public final class MobileCommand {

	/** Plain card data starts with STX and the mask of the tracks it holds, and ends with ETX. */
	public static final byte[] MSR_NORMAL_TRACK_1_HEADER = {0x02, 0x31};
	public static final byte[] MSR_NORMAL_TRACK_2_HEADER = {0x02, 0x32};
	public static final byte[] MSR_NORMAL_TRACK_3_HEADER = {0x02, 0x34};
	public static final byte[] MSR_NORMAL_TRACK_1_2_HEADER = {0x02, 0x33};
	public static final byte[] MSR_NORMAL_TRACK_2_3_HEADER = {0x02, 0x36};
	public static final byte[] MSR_NORMAL_TRACK_1_2_3_HEADER = {0x02, 0x37};
	public static final byte[] MSR_NORMAL_END = {0x03};

	/** Encrypted tracks each lie between a header and a footer of the same length. */
	public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK1_HEADER = {0x1B, 0x25, 0x31};
	public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK1_FOOTER = {0x1B, 0x3F, 0x31};
	public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK2_HEADER = {0x1B, 0x25, 0x32};
	public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK2_FOOTER = {0x1B, 0x3F, 0x32};
	public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK3_HEADER = {0x1B, 0x25, 0x33};
	public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK3_FOOTER = {0x1B, 0x3F, 0x33};

	/** Battery reply: this header, the level, then a 0x00 terminator. */
	public static final byte[] BATTERY_STATUS_RESPONSE_HEADER = {0x1D, 0x42};

	/** Acknowledgement of the memory switch start setting. */
	public static final byte[] MEMORY_SWITCH_START_SETTING_RESPONSE = {0x37, 0x20, 0x00};

	private MobileCommand() {
	}
}
