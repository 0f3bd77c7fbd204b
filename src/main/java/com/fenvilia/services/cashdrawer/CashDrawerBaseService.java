package com.fenvilia.services.cashdrawer;

import lombok.Getter;

/**
 * The cash drawer service and its properties.
 */
public class CashDrawerBaseService {

	@Getter
	private final CashDrawerProperties properties = new CashDrawerProperties();
}
