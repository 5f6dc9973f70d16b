package de.eq3.cbcs.legacy.communication.rpc;

import java.util.HashMap;
import java.util.Map;

/**
 * Java form of an RPC struct: member names to RPC values.
 */
public class RpcStruct extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public RpcStruct() {
	}

	public RpcStruct(Map<String, ?> values) {
		super(values);
	}
}
