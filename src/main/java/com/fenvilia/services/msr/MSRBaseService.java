package com.fenvilia.services.msr;

import lombok.Getter;

/**
 * The magnetic stripe reader service and its properties.
 */
public class MSRBaseService {

	@Getter
	private final MSRProperties properties = new MSRProperties();
}
