package com.fenvilia.services.posprinter;

import lombok.Getter;
import lombok.Setter;

/**
 * The printer's status as the automatic status back frames report it. State is the JavaPOS
 * state: 2 idle, 4 error.
 */
@Getter @Setter
public class POSPrinterProperties {
	private boolean coverOpen;
	private boolean recEmpty;
	private boolean recNearEnd;
	private int state;
}
