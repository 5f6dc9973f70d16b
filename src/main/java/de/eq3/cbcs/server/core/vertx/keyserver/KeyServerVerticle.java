package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerResponseDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.Observable;
import java.util.Observer;

/**
 * Asks the key server for the network key of a joining device: takes the inclusion key server requests from
 * "keyserver.out.hmip", runs a {@link KeyServerOperation} for each and sends its outcome to "keyserver.in.hmip".
 * A reply without the keys (refused, or the key server not reached) goes out as a not accepted inclusion.
 */
public class KeyServerVerticle extends AbstractVerticle implements Handler<Message<JsonObject>>, Observer {

	static IEQ3Logger logger = EQ3LoggerFactory.getLogger(KeyServerVerticle.class);

	@Override
	public void start() throws Exception {
		super.start();
		vertx.eventBus().consumer("keyserver.out.hmip", this);
	}

	@Override
	public void handle(Message<JsonObject> message) {
		InclusionKeyServerRequestDTO requestDTO = new InclusionKeyServerRequestDTO();
		requestDTO.init(message.body());
		new KeyServerOperation(vertx, this).execute(requestDTO.getAccessPointId(), requestDTO.getAccessPointNonce(),
				requestDTO.getJoiningDeviceSgtin(), requestDTO.getJoiningDeviceNonce(), requestDTO.getJoiningDeviceMic(),
				requestDTO.getEncryptedNetworkKey(), requestDTO.getNetworkKeyMic(),
				requestDTO.getManufacturerFirmwareVersion(), requestDTO);
	}

	@Override
	public void update(Observable o, Object arg) {
		KeyServerReplyAndInclusionDataContainer container = (KeyServerReplyAndInclusionDataContainer) arg;
		JsonObject reply = container.getKeyServerReply();
		InclusionKeyServerRequestDTO requestDTO = container.getRequestDTO();
		InclusionKeyServerResponseDTO responseDTO;
		if (reply.getString("jdEncNWK") != null && reply.getString("jdEncNWKMIC") != null
				&& reply.getString("nonceKS") != null) {
			// a key given for the device on the white list makes it an inclusion with its local key
			responseDTO = new InclusionKeyServerResponseDTO(requestDTO, ByteArrayUtils.getBytes(reply.getString("jdEncNWK")),
					ByteArrayUtils.getBytes(reply.getString("jdEncNWKMIC")), ByteArrayUtils.getBytes(reply.getString("nonceKS")),
					requestDTO.getJoiningDeviceKey() != null);
		} else {
			logger.warn("AP {}: Frontend Server did not accept jdID {}: {}", requestDTO.getAccessPointId(),
					ByteArrayUtils.getHexString(requestDTO.getJoiningDeviceSgtin()), reply.encode());
			responseDTO = new InclusionKeyServerResponseDTO(requestDTO);
		}
		vertx.eventBus().send("keyserver.in.hmip", responseDTO.toJson());
	}

}
