package de.eq3.cbcs.legacy.communication.rpc;

/**
 * An RPC fault: thrown by a client proxy when the server answers with a fault,
 * and turned into a fault answer when a served method throws it.
 */
public class RpcFault extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public static final int GENERIC_ERROR = -1;
	public static final int PARSE_ERROR = -32700;
	public static final int METHOD_NOT_FOUND = -32601;
	public static final int INVALID_PARAMS = -32602;

	private final int code;

	public RpcFault(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
