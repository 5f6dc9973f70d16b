/*
 * Holds one direct link between a sender and a receiver channel as RPC struct members named by the
 * @RpcField values, set through setters only.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcField;

/**
 * A direct link between two channels, as listed by getLinks.
 */
public class LinkInfo {
	@RpcField("SENDER")
	private String sender;
	@RpcField("RECEIVER")
	private String receiver;
	@RpcField("NAME")
	private String name;
	@RpcField("DESCRIPTION")
	private String description;
	/**
	 * FLAGS is an Integer here, unlike the int in DeviceDescription, so it stays null until it is
	 * set.
	 */
	@RpcField("FLAGS")
	private Integer flags;

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFlags(Integer flags) {
		this.flags = flags;
	}
}
