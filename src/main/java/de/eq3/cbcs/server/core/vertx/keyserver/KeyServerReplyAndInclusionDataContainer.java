package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;

import io.vertx.core.json.JsonObject;

/**
 * The reply of the key server together with the request it answers, handed to the observer of a
 * {@link KeyServerOperation}.
 */
public class KeyServerReplyAndInclusionDataContainer {

	private final JsonObject keyServerReply;

	private final InclusionKeyServerRequestDTO requestDTO;

	public KeyServerReplyAndInclusionDataContainer(JsonObject keyServerReply, InclusionKeyServerRequestDTO requestDTO) {
		this.keyServerReply = keyServerReply;
		this.requestDTO = requestDTO;
	}

	public JsonObject getKeyServerReply() {
		return keyServerReply;
	}

	public InclusionKeyServerRequestDTO getRequestDTO() {
		return requestDTO;
	}

}
