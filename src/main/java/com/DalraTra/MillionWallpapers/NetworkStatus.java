package com.DalraTra.MillionWallpapers;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Whether the device has a network, read from its network interfaces (no Context needed). The
 * loopback interface does not count.
 */
public final class NetworkStatus {
    private NetworkStatus() {
    }

    /**
     * True when an interface other than loopback is up and has an address.
     */
    public static boolean isConnected() {
        // An address is required as well, a stronger sign than an interface merely being up.
        return hasInterfaceUp(true);
    }

    /**
     * True when an interface other than loopback is up.
     */
    public static boolean isAvailable() {
        return hasInterfaceUp(false);
    }

    private static boolean hasInterfaceUp(boolean withAddress) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are none.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Reads interface state only; no host is contacted.
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && (!withAddress || networkInterface.getInetAddresses().hasMoreElements())) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces can be read: no network
        }
        return false;
    }
}
