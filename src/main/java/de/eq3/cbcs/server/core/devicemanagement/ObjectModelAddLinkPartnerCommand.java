package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;

public class ObjectModelAddLinkPartnerCommand extends AbstractObjectModelCommand {

	private final IDevice device;
	private final int channelIndex;
	private final LinkPartner linkPartner;
	
	/**
	 * Fügt einen Linkpartner zu einem Kanal hinzu.
	 * 
	 * @param device Das Gerät mit dem Kanal.
	 * @param channelIndex Kanalindex
	 * @param linkPartner Der Linkpartner, der hinzufügt werden soll.
	 */
	public ObjectModelAddLinkPartnerCommand(IDevice device, int channelIndex, LinkPartner linkPartner) {
		this.device = device;
		this.channelIndex = channelIndex;
		this.linkPartner = linkPartner;
	}
	@Override
	public boolean executeCommand() {
		
		IChannel channel = device.getChannel(channelIndex);
		channel.addLinkPartner(linkPartner);
		device.updateLinkConfigPending();
		
		return true;
	}

}
