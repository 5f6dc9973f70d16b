/*
 * Sends a joining device's inclusion data to a key server gateway over HTTP and hands the answer
 * to an observer. execute hex-encodes the byte arrays into a JSON object and builds an HttpClient
 * from service properties. It then POSTs the JSON chunked and routes the response body, or "{}" if
 * the request fails, to a ReplyHandler. That handler parses the body, pairs it with the request
 * DTO kept in a field, and notifies the observer with the pair. Each call creates its own client.
 */
package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.util.Observable;
import java.util.Observer;

public class KeyServerOperation implements
	KeyServerInterfaceDefinition {

	static IEQ3Logger logger = EQ3LoggerFactory
		.getLogger(KeyServerOperation.class);

	private Vertx vertx;

	private Observer observer;

	/**
	 * The reply callbacks read this field when the answer arrives, not when execute runs. A second
	 * execute on the same instance before then pairs the first reply with the second request.
	 */
	private InclusionKeyServerRequestDTO requestDTO;

	public KeyServerOperation(Vertx vertxInstance, Observer observer) {
		vertx = vertxInstance;
		this.observer = observer;
	}

	@Override
	public void execute(String accessPointID, byte[] accessPointNonce,
		byte[] sgtin, byte[] jdNonce, byte[] jdMIC, byte[] deviceKeyEnc,
		byte[] deviceKeyMIC, int firmwareVersion, InclusionKeyServerRequestDTO requestDTO) {

		this.requestDTO = requestDTO;

		JsonObject keyServerCommunicationObject = new JsonObject();

		keyServerCommunicationObject.put(ACCESS_POINT_ID, accessPointID);
		// Byte arrays travel as hex strings, while the firmware version stays a JSON number.
		keyServerCommunicationObject.put(ACCESS_POINT_NONCE,
			ByteArrayUtils.getHexString(accessPointNonce));
		keyServerCommunicationObject.put(JOINING_DEVICE_ID,
			ByteArrayUtils.getHexString(sgtin));
		keyServerCommunicationObject.put(JOINING_DEVICE_NONCE,
			ByteArrayUtils.getHexString(jdNonce));
		keyServerCommunicationObject.put(JOINING_DEVICE_MIC,
			ByteArrayUtils.getHexString(jdMIC));
		keyServerCommunicationObject.put(NETWORK_KEY_ENCRYPTED,
			ByteArrayUtils.getHexString(deviceKeyEnc));
		keyServerCommunicationObject.put(NETWORK_KEY_MIC,
			ByteArrayUtils.getHexString(deviceKeyMIC));
		keyServerCommunicationObject.put(JOINING_DEVICE_FIRMWARE_VERSION,
			firmwareVersion);

		HttpClientOptions clientOptions = new HttpClientOptions();

		clientOptions.setSsl(ServiceProperties.getBool(
			"KeyServer.Gateway.SSL.Enabled", Boolean.TRUE));
		clientOptions.setDefaultHost(ServiceProperties.get(
			"KeyServer.Gateway.URL", "secgtw.keyserver.example"));
		clientOptions.setDefaultPort(ServiceProperties.getInt(
			"KeyServer.Gateway.Port", 8443));

		// Closed on each of three paths below: a body received, a request error, or an exception
		// thrown while setting up the request.
		HttpClient httpClient = vertx.createHttpClient(clientOptions);
		try {

			ReplyHandler replyHandler = new ReplyHandler(observer);

			HttpClientRequest request = httpClient.post(
				"/ccm/gateway",
				new Handler<HttpClientResponse>() {
					@Override
					public void handle(HttpClientResponse resp) {
						logger.debug(
							"AP {}: received response from Frontend Server (jdID {})",
							requestDTO.getAccessPointId(),
							ByteArrayUtils.getHexString(requestDTO
								.getJoiningDeviceSgtin()));

						// A non-200 status is only logged; the body is still handed on and parsed
						// like a success.
						if (resp.statusCode() != HttpResponseStatus.OK.code()) {
							logger.warn(
								"AP {}: Frontend Server responded with HTTP Status {}",
								requestDTO.getAccessPointId(),
								HttpResponseStatus.valueOf(resp.statusCode()));
						}
						resp.bodyHandler(body -> {
							httpClient.close();
							replyHandler.handle(body);
						});
					}
				});

			// On a request failure the observer still gets a container, built from an empty JSON
			// object, so it is notified either way.
			request.exceptionHandler(e -> {
				logger.warn("AP {}: Frontend Server not reached: {}", accessPointID, e.getMessage());
				httpClient.close();
				replyHandler.handle(Buffer.buffer("{}"));
			});
			Buffer writeBuffer = Buffer.buffer();
			writeBuffer.appendString(keyServerCommunicationObject.encode());
			// Chunked transfer lets the body be written without setting a Content-Length header.
			request.setChunked(true);
			request.write(writeBuffer);
			request.end();

			logger.debug("AP {}: send data to Frontend Server (jdID {}) at {}:{}",
				accessPointID, ByteArrayUtils.getHexString(sgtin),
				clientOptions.getDefaultHost(), clientOptions.getDefaultPort());

		} catch (RuntimeException e) {
			// Closes the client if creating or sending the request throws synchronously, then
			// rethrows to the caller.
			httpClient.close();
			throw e;
		}

	}

	class ReplyHandler extends Observable implements Handler<Buffer> {

		public ReplyHandler(Observer observer) {
			addObserver(observer);
		}

		@Override
		public void handle(Buffer data) {
			JsonObject keyServerReply;
			try {
				// Example: an HTML error page returned with status 500 fails to decode, so the
				// container holds an empty object.
				keyServerReply = new JsonObject(new String(
					data.getBytes()));
			} catch (DecodeException e) {
				// not JSON (an error page): a reply without keys
				keyServerReply = new JsonObject();
			}
			KeyServerReplyAndInclusionDataContainer container = new KeyServerReplyAndInclusionDataContainer(
				keyServerReply, requestDTO);

			// Observable only notifies observers while its changed flag is set, so this must come
			// first.
			setChanged();
			notifyObservers(container);
		}

	}

}
