package de.eq3.cbcs.legacy.communication.rpc;

/**
 * Wire format of the RPC stack.
 */
public enum RpcType {
	XmlRpc
}
