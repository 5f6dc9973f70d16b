/*
 * Polls the runtime's thing count every five seconds on its own thread. At the first poll where
 * the count equals the previous one, it clears the runtime's scanning flag and stops.
 */
package de.eq3.eshlight.runtime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewThingChecker implements Runnable {
	private Logger logger = LoggerFactory.getLogger(NewThingChecker.class);

	private ESHLightRuntime runtime = null;
	private int lastcount = 0;
	
	public NewThingChecker(ESHLightRuntime runtime) {
		this.runtime = runtime;
		// The baseline is taken when the checker is constructed, not when run starts.
		lastcount = runtime.getThings().size();
	}

	@Override
	public void run() {
		boolean stop=false;
		while(!stop){
			try {
				Thread.sleep(5000);
				// For example, counts of 3, then 5, then 5 lead to one more poll after the change
				// and a stop on the poll after that.
				if(runtime.getThings().size()==lastcount){
					logger.debug("no more things found, count={}",lastcount);
					stop=true;
					runtime.setScanning(new Boolean(false));
				}else{
					logger.debug("still more things ");
					lastcount=runtime.getThings().size();
				}
			} catch (InterruptedException e) {
				// An interrupt is only printed, and the loop goes on polling.
				e.printStackTrace();
			}
		}
	}
	

}
