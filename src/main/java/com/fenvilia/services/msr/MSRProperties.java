package com.fenvilia.services.msr;

import lombok.Getter;
import lombok.Setter;

/**
 * The card reader's settings and the tracks of the last card read. Tracks to read is a mask:
 * 1 track 1, 2 track 2, 4 track 3. Data encryption algorithm 2 means the tracks arrive triple-DES
 * encrypted between sentinels.
 */
@Getter @Setter
public class MSRProperties {
	private int dataEncryptionAlgorithm;
	private int tracksToRead;
	private byte[] track1Data;
	private byte[] track2Data;
	private byte[] track3Data;
	private byte[] track1EncryptedData;
	private byte[] track2EncryptedData;
	private byte[] track3EncryptedData;
	private int track1EncryptedDataLength;
	private int track2EncryptedDataLength;
	private int track3EncryptedDataLength;
	private boolean deviceEnabled;
	private boolean dataEventEnabled;
}
