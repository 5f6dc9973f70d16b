package de.eq3.cbcs.legacy.communication.rpc;

import java.util.HashMap;
import java.util.Map;

/**
 * Java form of an RPC struct: member names to RPC values.
 */
public class RpcStruct extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/** Shared empty struct; it can't be written into. */
	public static final RpcStruct EmptyStruct = new RpcStruct() {
		private static final long serialVersionUID = 1L;

		@Override
		public Object put(String key, Object value) {
			throw new UnsupportedOperationException("EmptyStruct is read-only");
		}

		@Override
		public void putAll(Map<? extends String, ? extends Object> m) {
			throw new UnsupportedOperationException("EmptyStruct is read-only");
		}
	};

	public RpcStruct() {
	}

	public RpcStruct(Map<String, ?> values) {
		super(values);
	}
}
