package de.eq3.cbcs.server.core.vertx.keyserver;

import io.vertx.core.shareddata.Shareable;

/**
 * Nonce and MIC of an access point that takes over the devices of another one, captured when it
 * connects. They are kept in the map "server.hmip.core.access.point.exchange.metadata" under the ID
 * of the new access point; the key server needs them to encrypt the network key for it.
 */
public class AccessPointExchangeMetaData implements Shareable {

	private final byte[] nonce;

	private final byte[] mic;

	public AccessPointExchangeMetaData(byte[] nonce, byte[] mic) {
		this.nonce = nonce;
		this.mic = mic;
	}

	public byte[] getNonce() {
		return nonce;
	}

	public byte[] getMic() {
		return mic;
	}

}
