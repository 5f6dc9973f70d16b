package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcField;

/**
 * Name and description of a direct link, as returned by getLinkInfo.
 */
public class LinkShortInfo {
	@RpcField("NAME")
	private String name;
	@RpcField("DESCRIPTION")
	private String description;

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
