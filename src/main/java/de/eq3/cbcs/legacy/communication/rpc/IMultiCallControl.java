package de.eq3.cbcs.legacy.communication.rpc;

import java.io.IOException;
import java.util.List;

/**
 * Collects calls made on {@link #proxy()} and sends them as one multicall.
 */
public interface IMultiCallControl<T> {
	/** Proxy recording each call; the calls return null, 0 or false. */
	T proxy();

	/**
	 * Sends the recorded calls and forgets them.
	 * 
	 * @return per call its result, or the {@link RpcFault} it ended in
	 */
	List<Object> execute() throws IOException;

	/** Forgets the recorded calls. */
	void clear();
}
