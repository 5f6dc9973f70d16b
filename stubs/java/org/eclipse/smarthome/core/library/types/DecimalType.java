package org.eclipse.smarthome.core.library.types;

import java.math.BigDecimal;

import org.eclipse.smarthome.core.types.Command;

/**
 * Stand-in for Eclipse SmartHome's DecimalType: a decimal number command.
 */
public class DecimalType extends Number implements Command {

	protected final BigDecimal value;

	public DecimalType(long value) {
		this(BigDecimal.valueOf(value));
	}

	public DecimalType(double value) {
		this(BigDecimal.valueOf(value));
	}

	protected DecimalType(BigDecimal value) {
		this.value = value;
	}

	@Override
	public int intValue() {
		return value.intValue();
	}

	@Override
	public long longValue() {
		return value.longValue();
	}

	@Override
	public float floatValue() {
		return value.floatValue();
	}

	@Override
	public double doubleValue() {
		return value.doubleValue();
	}

	@Override
	public boolean equals(Object obj) {
		// The classes must match here, so PercentType 50 never equals DecimalType 50, while the
		// real class accepts any DecimalType.
		return obj != null && obj.getClass() == getClass() && value.compareTo(((DecimalType) obj).value) == 0;
	}

	@Override
	public int hashCode() {
		return value.stripTrailingZeros().hashCode();
	}

	@Override
	public String toString() {
		return value.toPlainString();
	}
}
