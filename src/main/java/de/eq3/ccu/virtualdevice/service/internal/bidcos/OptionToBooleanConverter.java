package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import java.util.List;

/**
 * Maps the options of an option parameter (by their value as text) to true or false.
 */
public class OptionToBooleanConverter {

	private final List<String> optionsMappingToTrue;
	private final List<String> optionsMappingToFalse;

	public OptionToBooleanConverter(List<String> optionsMappingToTrue, List<String> optionsMappingToFalse) {
		this.optionsMappingToTrue = optionsMappingToTrue;
		this.optionsMappingToFalse = optionsMappingToFalse;
	}

	public List<String> getOptionsMappingToTrue() {
		return optionsMappingToTrue;
	}

	public List<String> getOptionsMappingToFalse() {
		return optionsMappingToFalse;
	}
}
