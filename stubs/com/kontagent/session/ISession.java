// Stand-in for the Kontagent SDK session interface (com.kontagent.session.ISession), which is not
// available here. Its only implementation is the logging session made by the Kontagent stand-in.
package com.kontagent.session;

import java.util.Map;

/**
 * A Kontagent session: started and stopped, and carrying the custom id, device information,
 * custom events and revenue events.
 */
public interface ISession {
	boolean isStarted();

	void start();

	void stop();

	void setCustomId(String customId);

	void sendDeviceInformation(Map<String, String> params);

	void customEvent(String name, Map<String, String> params);

	void revenueTracking(int value, Map<String, String> params);
}
