/*
 * Static factory that wires the RPC pieces together: a reflective field accessor, a
 * request/response processor chosen by RpcType, a transport, and finally a client proxy, a
 * multi-call control or a server-side handler. The client methods differ only in transport:
 * LocalTransport over an in-process LocalServer, HttpTransport to a URL, or SocketTransport to a
 * host and port. Server-side pieces register service objects on a handler that is passed along
 * with the processor. Each method builds fresh instances, including its own
 * CachedAnnotationAwareReflectiveAccess. Only RpcType.XmlRpc is handled; any other type ends in
 * IllegalArgumentException.
 */
package de.eq3.cbcs.legacy.bidcos.rpc;

import de.eq3.cbcs.legacy.bidcos.rpc.internal.RpcHttpVertxHandler;
import de.eq3.cbcs.legacy.communication.rpc.IMultiCallControl;
import de.eq3.cbcs.legacy.communication.rpc.IObjectMarshaller;
import de.eq3.cbcs.legacy.communication.rpc.IObjectSerializer;
import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRpcObjectMarshaller;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRpcSerializer;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.AnnotationAwareRpcHandler;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.CachedAnnotationAwareReflectiveAccess;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.IFieldAccess;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.IRpcHandler;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.ReflectiveRpcHandler;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcClient;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcMultiCallControl;
import de.eq3.cbcs.legacy.communication.rpc.internal.transport.IRpcTransport;
import de.eq3.cbcs.legacy.communication.rpc.internal.transport.http.HttpTransport;
import de.eq3.cbcs.legacy.communication.rpc.internal.transport.local.LocalServer;
import de.eq3.cbcs.legacy.communication.rpc.internal.transport.local.LocalTransport;
import de.eq3.cbcs.legacy.communication.rpc.internal.transport.tcp.SocketTransport;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.xml.stream.XMLStreamException;

public final class VertxRpcFactory {
	/**
	 * Loops calls back into service in the same process: proxied calls pass through the processor
	 * and LocalServer to a ReflectiveRpcHandler wrapping service. The same processor and charset
	 * are used on both the client and the server side.
	 */
	public static <T> T localClient(RpcType type, Class<T> action, T service, String charset) {
		IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();
		IRequestResponseProcessor processor = format(type, fieldAccess);
		IRpcHandler handler = new ReflectiveRpcHandler(service);
		LocalServer localServer = new LocalServer(processor, handler, charset);
		LocalTransport transport = new LocalTransport(localServer);
		RpcClient client = new RpcClient(transport, processor, charset);
		return client.proxy(action);
	}

	/**
	 * Same wiring as tcpClient, but the transport is an HttpTransport for url; the returned proxy
	 * is built from action alone.
	 */
	public static <Interface, Clazz extends Interface> Clazz httpClient(RpcType type, Class<Interface> action,
			String url, String charset) {
		IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();
		IRequestResponseProcessor processor = format(type, fieldAccess);
		IRpcTransport transport = new HttpTransport(url);
		RpcClient client = new RpcClient(transport, processor, charset);
		return client.proxy(action);
	}
	
	/**
	 * Same wiring as httpClient, with a SocketTransport to hostname and port in place of HTTP.
	 */
	public static <T> T tcpClient(RpcType type, Class<T> action, String hostname, int port, String charset) {
		IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();
		IRequestResponseProcessor processor = format(type, fieldAccess);
		IRpcTransport transport = new SocketTransport(hostname, port);
		RpcClient client = new RpcClient(transport, processor, charset);
		return client.proxy(action);
	}

	/**
	 * Recovers the RpcClient behind a proxy made by the client methods above.
	 * Proxy.getInvocationHandler itself throws IllegalArgumentException for an object that is not
	 * a proxy instance, so both kinds of wrong input end in the same exception type.
	 */
	public static <T> RpcClient rpcClient(T proxy) {
		InvocationHandler invocationHandler = Proxy.getInvocationHandler(proxy);
		if (invocationHandler instanceof RpcClient) {
			return ((RpcClient) invocationHandler);
		} else {
			throw new IllegalArgumentException("Given object is not an RPC Proxy!");
		}
	}

	/**
	 * Like localClient, but service is registered on an AnnotationAwareRpcHandler instead of being
	 * wrapped in a ReflectiveRpcHandler. The result is an RpcMultiCallControl for action over the
	 * in-process transport.
	 */
	public static <T> IMultiCallControl<T> localMultiCallControl(RpcType type, Class<T> action, T service,
			String charset) {
		IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();
		IRequestResponseProcessor processor = format(type, fieldAccess);
		AnnotationAwareRpcHandler handler = new AnnotationAwareRpcHandler();
		handler.addService(service);
		LocalServer localServer = new LocalServer(processor, handler, charset);
		LocalTransport transport = new LocalTransport(localServer);
		return new RpcMultiCallControl<T>(action, transport, processor, charset);
	}

	/**
	 * HTTP counterpart of localMultiCallControl; no handler is built because the services live
	 * behind url.
	 */
	public static <T> IMultiCallControl<T> httpMultiCallControl(RpcType type, Class<T> action, String url,
			String charset) {
		IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();
		IRequestResponseProcessor processor = format(type, fieldAccess);
		IRpcTransport transport = new HttpTransport(url);
		return new RpcMultiCallControl<T>(action, transport, processor, charset);
	}

	/**
	 * Registers each service, in argument order, on one AnnotationAwareRpcHandler, then passes
	 * that handler with the XML processor to RpcHttpVertxHandler. With no services the handler is
	 * still created, just with nothing registered.
	 */
	public static RpcHttpVertxHandler rpcVertxHandler(RpcType type, String charset, Object... services) {
		IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();
		IRequestResponseProcessor processor = format(type, fieldAccess);
		AnnotationAwareRpcHandler handler = new AnnotationAwareRpcHandler();
		for (Object service : services) {
			handler.addService(service);
		}
		return new RpcHttpVertxHandler(type, processor, handler, charset);
	}

	/**
	 * A checked XMLStreamException from creating the XML serializer is rethrown as IOException, so
	 * callers deal with one checked exception type. Unlike the other factories, this builds no
	 * request/response processor.
	 */
	public static IObjectSerializer serializer(RpcType type, OutputStream out, String charset) throws IOException {
		IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();
		switch (type) {
			case XmlRpc:
				try {
					return new XmlRpcSerializer(out, fieldAccess, charset);
				} catch (XMLStreamException e) {
					throw new IOException(e);
				}
			default:
				throw new IllegalArgumentException("No serializer for type: " + type);
		}
	}

	/**
	 * Marshaller counterpart of serializer: the same XmlRpc-only rule applies, but there is no
	 * checked exception to wrap.
	 */
	public static IObjectMarshaller marshaller(RpcType type, String charset) {
		IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();
		switch (type) {
			case XmlRpc:
				return new XmlRpcObjectMarshaller(fieldAccess, charset);
			default:
				throw new IllegalArgumentException("No marshaller for type: " + type);
		}
	}

	/**
	 * The single place that maps RpcType to a processor; a new RpcType needs a case here, and also
	 * in serializer and marshaller if it should support those.
	 */
	private static IRequestResponseProcessor format(RpcType type, IFieldAccess access) {
		switch (type) {
			case XmlRpc:
				return new XmlRequestResponseProcessor(access);
			default:
				throw new IllegalArgumentException("Unknown type: " + type);
		}
	}
}
