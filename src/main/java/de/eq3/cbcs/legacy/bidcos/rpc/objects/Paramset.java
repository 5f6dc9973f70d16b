package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * Values of one paramset (VALUES, MASTER or a link paramset) by value key.
 */
public class Paramset extends RpcStruct {
	private static final long serialVersionUID = 1L;
}
