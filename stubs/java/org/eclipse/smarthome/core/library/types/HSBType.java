package org.eclipse.smarthome.core.library.types;

import java.math.BigDecimal;

/**
 * Stand-in for Eclipse SmartHome's HSBType: a colour of hue (0..360), saturation and brightness (0..100, its value
 * as a percent type). The RGB parts are given in percent of full intensity.
 */
public class HSBType extends PercentType {

	private final double hue;
	private final double saturation;

	private HSBType(double hue, double saturation, double brightness) {
		super(BigDecimal.valueOf(brightness));
		this.hue = hue;
		this.saturation = saturation;
	}

	public static HSBType fromRGB(int red, int green, int blue) {
		int max = Math.max(red, Math.max(green, blue));
		double delta = max - Math.min(red, Math.min(green, blue));
		double hue = 0;
		if (delta > 0) {
			if (max == red) {
				hue = 60 * ((green - blue) / delta);
			} else if (max == green) {
				hue = 60 * ((blue - red) / delta + 2);
			} else {
				hue = 60 * ((red - green) / delta + 4);
			}
		}
		return new HSBType(hue < 0 ? hue + 360 : hue, max == 0 ? 0 : delta * 100 / max, max * 100.0 / 255);
	}

	public DecimalType getHue() {
		return new DecimalType(hue);
	}

	public PercentType getSaturation() {
		return new PercentType(BigDecimal.valueOf(saturation));
	}

	public PercentType getRed() {
		return new PercentType(BigDecimal.valueOf(toRGB()[0]));
	}

	public PercentType getGreen() {
		return new PercentType(BigDecimal.valueOf(toRGB()[1]));
	}

	public PercentType getBlue() {
		return new PercentType(BigDecimal.valueOf(toRGB()[2]));
	}

	private double[] toRGB() {
		double h = hue / 60;
		double s = saturation / 100;
		double v = doubleValue();
		double f = h - Math.floor(h);
		double p = v * (1 - s);
		double q = v * (1 - s * f);
		double t = v * (1 - s * (1 - f));
		switch ((int) Math.floor(h) % 6) {
		case 0:
			return new double[] { v, t, p };
		case 1:
			return new double[] { q, v, p };
		case 2:
			return new double[] { p, v, t };
		case 3:
			return new double[] { p, q, v };
		case 4:
			return new double[] { t, p, v };
		default:
			return new double[] { v, p, q };
		}
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && hue == ((HSBType) obj).hue && saturation == ((HSBType) obj).saturation;
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + Double.hashCode(hue) * 17 + Double.hashCode(saturation);
	}

	@Override
	public String toString() {
		return hue + "," + saturation + "," + value.toPlainString();
	}
}
