package de.eq3.cbcs.legacy.communication.rpc.internal.format;

import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.IFieldAccess;

/**
 * A decoded RPC call: the method name, its parameters as decoded RPC values
 * and the access that converts them to the served method's types.
 */
public class RpcRequest {
	private final String methodName;
	private final Object[] params;
	private final IFieldAccess fieldAccess;

	public RpcRequest(String methodName, Object[] params, IFieldAccess fieldAccess) {
		this.methodName = methodName;
		this.params = params;
		this.fieldAccess = fieldAccess;
	}

	public String getMethodName() {
		return methodName;
	}

	public Object[] getParams() {
		return params;
	}

	public IFieldAccess getFieldAccess() {
		return fieldAccess;
	}
}
