package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

import java.util.Map;

/**
 * Descriptions of the parameters of one paramset (structs with TYPE,
 * OPERATIONS, FLAGS, DEFAULT, MIN, MAX, UNIT ...) by parameter id.
 */
public class ParamsetDescription extends RpcStruct {
	private static final long serialVersionUID = 1L;

	public ParamsetDescription(Map<String, ?> parameters) {
		super(parameters);
	}
}
