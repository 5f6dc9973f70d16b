package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import de.eq3.cbcs.legacy.communication.rpc.RpcFault;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.transport.IRpcTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * Calls RPC methods: behind a proxy of an interface, each call goes out under
 * the method's {@link RpcMethod} name (else its Java name), trailing null
 * arguments left out. A fault answer is
 * thrown as {@link RpcFault}, a transport failure as
 * {@link UncheckedIOException}.
 */
public class RpcClient implements InvocationHandler {
	private final IRpcTransport transport;
	private final IRequestResponseProcessor processor;
	private final String charset;

	public RpcClient(IRpcTransport transport, IRequestResponseProcessor processor, String charset) {
		this.transport = transport;
		this.processor = processor;
		this.charset = charset;
	}

	@SuppressWarnings("unchecked")
	public <T> T proxy(Class<? super T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this);
	}

	/** Calls a method and converts its result to the given type. */
	public Object call(String methodName, Object[] params, Type returnType) throws IOException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		processor.writeRequest(request, methodName, params, charset);
		byte[] response = transport.call(request.toByteArray());
		return processor.readResponse(new ByteArrayInputStream(response), returnType, charset);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return "RpcClient proxy of " + proxy.getClass().getInterfaces()[0].getName();
			}
		}
		try {
			return call(methodName(method), withoutTrailingNulls(args), method.getGenericReturnType());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The arguments without trailing nulls, which the server takes as omitted. */
	static Object[] withoutTrailingNulls(Object[] args) {
		int length = args != null ? args.length : 0;
		while (length > 0 && args[length - 1] == null) {
			length--;
		}
		return length > 0 ? Arrays.copyOf(args, length) : new Object[0];
	}

	static String methodName(Method method) {
		RpcMethod name = method.getAnnotation(RpcMethod.class);
		return name != null ? name.value() : method.getName();
	}
}
