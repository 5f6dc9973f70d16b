package org.eclipse.smarthome.core.library.types;

import java.math.BigDecimal;

/**
 * Stand-in for Eclipse SmartHome's PercentType: a decimal from 0 to 100.
 */
public class PercentType extends DecimalType {

	public PercentType(int value) {
		this(BigDecimal.valueOf(value));
	}

	protected PercentType(BigDecimal value) {
		super(value);
		if (value.signum() < 0 || value.compareTo(BigDecimal.valueOf(100)) > 0) {
			throw new IllegalArgumentException("Value must be between 0 and 100: " + value);
		}
	}
}
