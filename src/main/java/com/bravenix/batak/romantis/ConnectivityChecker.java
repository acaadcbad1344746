/*
 * Checks network interfaces through java.net, so no Context is needed; an interface being up does
 * not prove that a remote host can be reached.
 */
package com.bravenix.batak.romantis;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network is there: a network interface other than loopback is up.
 */
final class ConnectivityChecker {

	static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration counts as no network, and a SocketException also ends in false.
			while ((interfaces != null) && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
