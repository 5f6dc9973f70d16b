/*
 * Records calls on a proxy of T and sends them in one system.multicall. Each proxied call adds its
 * Method and a {methodName, params} struct to two parallel lists under the instance lock. execute
 * sends the structs, matches answers to methods by index, converts each by its method's generic
 * return type, and then clears both lists.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import de.eq3.cbcs.legacy.communication.rpc.IMultiCallControl;
import de.eq3.cbcs.legacy.communication.rpc.RpcFault;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.transport.IRpcTransport;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Records the calls on a proxy of T and sends them as one system.multicall.
 */
public class RpcMultiCallControl<T> implements IMultiCallControl<T> {
	private final Class<T> type;
	private final RpcClient client;
	private final IRequestResponseProcessor processor;
	/**
	 * Index i here and in calls is the same call; both are always added together.
	 */
	private final List<Method> methods = new ArrayList<>();
	private final List<RpcStruct> calls = new ArrayList<>();

	public RpcMultiCallControl(Class<T> type, IRpcTransport transport, IRequestResponseProcessor processor,
			String charset) {
		this.type = type;
		this.client = new RpcClient(transport, processor, charset);
		this.processor = processor;
	}

	@Override
	public T proxy() {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				// equals compares proxy identity; other Object methods run on this control.
				return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
			}
			RpcStruct call = new RpcStruct();
			call.put("methodName", RpcClient.methodName(method));
			call.put("params", RpcClient.withoutTrailingNulls(args));
			// The lambda's this is the control, the same monitor as execute and clear, so
			// recording can't interleave with a send.
			synchronized (this) {
				methods.add(method);
				calls.add(call);
			}
			Class<?> result = method.getReturnType();
			// Returns a placeholder; a primitive gets its default, e.g. 0 or false, because
			// unboxing null would throw. The real results come from execute.
			return result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
		}));
	}

	@Override
	public synchronized List<Object> execute() throws IOException {
		Object[] answers = (Object[]) client.call("system.multicall", new Object[] { calls }, Object[].class);
		List<Object> results = new ArrayList<>();
		for (int i = 0; i < answers.length; i++) {
			// A map answer is a fault struct; it is added to the results, not thrown, and a
			// non-Integer faultCode becomes GENERIC_ERROR.
			if (answers[i] instanceof Map) {
				Map<?, ?> fault = (Map<?, ?>) answers[i];
				Object code = fault.get("faultCode");
				results.add(new RpcFault(code instanceof Integer ? (Integer) code : RpcFault.GENERIC_ERROR,
						String.valueOf(fault.get("faultString"))));
			} else {
				Method method = methods.get(i);
				// A successful answer is a one-element array, so element 0 is converted; void
				// methods give null.
				results.add(method.getReturnType() == void.class ? null
						: processor.getFieldAccess().convert(((Object[]) answers[i])[0], method.getGenericReturnType()));
			}
		}
		// Runs only after the call succeeds; if it throws IOException, the recorded calls stay.
		clear();
		return results;
	}

	@Override
	public synchronized void clear() {
		methods.clear();
		calls.clear();
	}
}
