package com.fenvilia.printer;

/**
 * Printer status values that ReadDataDispatchforBLE compares against.
 */
public final class PrinterCommand {

	/** The automatic status back frame of an idle printer: no error, cover closed, paper in. */
	public static final byte[] AUTOMATIC_STATUS_BACK_INITIAL_VALUE = {0x10, 0x00, 0x00, 0x0F};

	private PrinterCommand() {
	}
}
