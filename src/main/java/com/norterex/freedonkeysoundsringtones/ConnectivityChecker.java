package com.norterex.freedonkeysoundsringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells without a Context whether the device has a network connection.
 */
public final class ConnectivityChecker {

	/**
	 * True while a network interface other than loopback is up.
	 */
	public static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null. Being up does not show that a remote host is
			// reachable.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		}
		catch (SocketException e) {
		}
		return false;
	}
}
