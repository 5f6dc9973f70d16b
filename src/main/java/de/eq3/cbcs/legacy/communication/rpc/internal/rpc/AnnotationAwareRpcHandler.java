/*
 * Dispatches decoded RPC requests to methods of registered service objects. addService files each
 * public method under its RPC name. invoke then looks the name up with find, converts the decoded
 * parameters to the method's generic parameter types through the request's IFieldAccess, and calls
 * the method reflectively. Conversion errors and exceptions from the called method leave invoke as
 * RpcFaults, which multicall turns into per-call fault structs.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import de.eq3.cbcs.legacy.communication.rpc.RpcFault;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.RpcRequest;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the public methods of services under their {@link RpcMethod} names
 * (found on the class or its interfaces; else the Java name). Calls go by name
 * and number of arguments; missing trailing arguments of object type are null.
 * Provides system.multicall and system.listMethods.
 */
public class AnnotationAwareRpcHandler implements IRpcHandler {
	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(AnnotationAwareRpcHandler.class);

	/**
	 * Maps an RPC name to its methods in the order addService met them, which is the order find
	 * scans them.
	 */
	private final Map<String, List<Target>> methods = new ConcurrentHashMap<>();

	public void addService(Object service) {
		for (Method method : service.getClass().getMethods()) {
			if (method.getDeclaringClass() != Object.class && !method.isBridge()) {
				RpcMethod name = annotation(service.getClass(), method);
				method.setAccessible(true);
				methods.computeIfAbsent(name != null ? name.value() : method.getName(), k -> new ArrayList<>())
						.add(new Target(service, method));
			}
		}
	}

	@Override
	public Object invoke(RpcRequest request) {
		String name = request.getMethodName();
		Object[] params = request.getParams();
		// system.multicall is answered here only when its one parameter is an array. With any
		// other parameters the name goes through the normal lookup like any service method.
		if (name.equals("system.multicall") && params.length == 1 && params[0] instanceof Object[]) {
			return multicall((Object[]) params[0], request.getFieldAccess());
		} else if (name.equals("system.listMethods")) {
			List<String> names = new ArrayList<>(new TreeMap<>(methods).keySet());
			names.add("system.multicall");
			names.add("system.listMethods");
			return names;
		}
		Target target = find(name, params.length);
		if (target == null) {
			throw new RpcFault(RpcFault.METHOD_NOT_FOUND, "Unknown method: " + name + " with " + params.length
					+ " arguments");
		}
		Type[] types = target.method.getGenericParameterTypes();
		Object[] args = new Object[types.length];
		try {
			for (int i = 0; i < args.length; i++) {
				// Missing trailing parameters are converted from null. find only picks a longer
				// method when those positions take object types.
				args[i] = request.getFieldAccess().convert(i < params.length ? params[i] : null, types[i]);
			}
		} catch (IllegalArgumentException e) {
			throw new RpcFault(RpcFault.INVALID_PARAMS, name + ": " + e.getMessage());
		}
		try {
			return target.method.invoke(target.service, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// An RpcFault thrown by the service keeps its own code and message. Any other
			// exception is logged and sent as GENERIC_ERROR with its message, or its toString when
			// it has no message.
			if (cause instanceof RpcFault) {
				throw (RpcFault) cause;
			}
			logger.warn("RPC method " + name + " failed", cause);
			throw new RpcFault(RpcFault.GENERIC_ERROR, cause.getMessage() != null ? cause.getMessage() : cause.toString());
		} catch (IllegalAccessException e) {
			throw new RpcFault(RpcFault.GENERIC_ERROR, e.toString());
		}
	}

	private Object[] multicall(Object[] calls, IFieldAccess fieldAccess) {
		Object[] results = new Object[calls.length];
		for (int i = 0; i < calls.length; i++) {
			try {
				Map<?, ?> call = (Map<?, ?>) calls[i];
				Object params = call.get("params");
				// Each call struct supplies methodName and params. A successful result is wrapped
				// in a one-element array, while a failure fills that slot with a fault struct, so
				// the remaining calls still run.
				results[i] = new Object[] { invoke(new RpcRequest((String) call.get("methodName"),
						params instanceof Object[] ? (Object[]) params : new Object[0], fieldAccess)) };
			} catch (RpcFault | ClassCastException | NullPointerException e) {
				RpcStruct fault = new RpcStruct();
				fault.put("faultCode", e instanceof RpcFault ? ((RpcFault) e).getCode() : RpcFault.INVALID_PARAMS);
				fault.put("faultString", String.valueOf(e.getMessage()));
				results[i] = fault;
			}
		}
		return results;
	}

	/** The method of that name taking exactly count arguments, else the shortest one whose further arguments may be null. */
	private Target find(String name, int count) {
		Target best = null;
		// Example: with foo(String) and foo(String, Integer, String), a one-argument call returns
		// the first at once. A zero-argument call also picks foo(String), as the shorter fit. With
		// only bar(String, int), a one-argument call finds nothing, since int cannot take null.
		for (Target target : methods.getOrDefault(name, new ArrayList<>())) {
			Class<?>[] types = target.method.getParameterTypes();
			if (types.length == count) {
				return target;
			}
			boolean fits = types.length > count && (best == null || types.length < best.method.getParameterCount());
			for (int i = count; fits && i < types.length; i++) {
				fits = !types[i].isPrimitive();
			}
			if (fits) {
				best = target;
			}
		}
		return best;
	}

	private static RpcMethod annotation(Class<?> clazz, Method method) {
		if (clazz == null) {
			return null;
		}
		try {
			// Looks for the annotation on a method of the same name and parameter types declared
			// by clazz, then in each of its interfaces, then up the superclass chain. This way an
			// annotation on an interface method names the implementation as well.
			RpcMethod name = clazz.getDeclaredMethod(method.getName(), method.getParameterTypes())
					.getAnnotation(RpcMethod.class);
			if (name != null) {
				return name;
			}
		} catch (NoSuchMethodException e) {
			// not declared here
		}
		for (Class<?> iface : clazz.getInterfaces()) {
			RpcMethod name = annotation(iface, method);
			if (name != null) {
				return name;
			}
		}
		return annotation(clazz.getSuperclass(), method);
	}

	private static final class Target {
		private final Object service;
		private final Method method;

		private Target(Object service, Method method) {
			this.service = service;
			this.method = method;
		}
	}
}
