package com.fenvilia.services.posprinter;

import lombok.Getter;
import lombok.Setter;

/**
 * The printer service: the direct-IO request awaiting its reply (0 for none) and the printer's
 * properties.
 */
public class POSPrinterBaseService {

	@Getter @Setter
	private int directIOCommand;

	@Getter
	private final POSPrinterProperties properties = new POSPrinterProperties();
}
