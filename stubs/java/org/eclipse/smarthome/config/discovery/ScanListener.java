package org.eclipse.smarthome.config.discovery;

/**
 * Stand-in for Eclipse SmartHome's ScanListener: told when a scan has finished.
 */
public interface ScanListener {

	void onFinished();

	void onErrorOccurred(Exception exception);
}
