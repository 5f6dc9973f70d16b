package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

/**
 * Serves the methods of one service, under their RPC names like
 * {@link AnnotationAwareRpcHandler}.
 */
public class ReflectiveRpcHandler extends AnnotationAwareRpcHandler {
	public ReflectiveRpcHandler(Object service) {
		addService(service);
	}
}
