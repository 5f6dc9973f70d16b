package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import de.eq3.cbcs.legacy.communication.rpc.RpcFault;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.RpcRequest;

/**
 * Server side dispatch of RPC calls.
 */
public interface IRpcHandler {
	/**
	 * @return the result of the called method
	 * @throws RpcFault
	 *             if the method is unknown, the parameters don't fit or the
	 *             method failed
	 */
	Object invoke(RpcRequest request);
}
