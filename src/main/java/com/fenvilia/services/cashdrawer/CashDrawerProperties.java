package com.fenvilia.services.cashdrawer;

import lombok.Getter;
import lombok.Setter;

/**
 * Whether the cash drawer is open, as the printer's status frames report it.
 */
@Getter @Setter
public class CashDrawerProperties {
	private boolean drawerOpened;
}
