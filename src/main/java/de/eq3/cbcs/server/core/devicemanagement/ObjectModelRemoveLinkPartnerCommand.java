package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;

public class ObjectModelRemoveLinkPartnerCommand extends AbstractObjectModelCommand {

	private final IDevice device;
	private final int channelIndex;
	private final LinkPartner linkPartner;
	
	/**
	 * Entfernt einen Linkpartner bei einem Kanal 
	 * @param device Das Gerät.
	 * @param channelIndex Der Kanalindex
	 * @param linkPartner Der Linkpartner, der entfernt werden soll.
	 */
	public ObjectModelRemoveLinkPartnerCommand(IDevice device, int channelIndex, LinkPartner linkPartner) {
		this.device = device;
		this.channelIndex = channelIndex;
		this.linkPartner = linkPartner;
	}
	@Override
	public boolean executeCommand() {
		
		IChannel channel = device.getChannel(channelIndex);
		channel.removeLinkPartner(linkPartner);
		device.updateLinkConfigPending();
		
		return true;
	}

}
