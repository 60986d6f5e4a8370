/*
 * Finds network addresses where the phone may be listening on ADB_PORT. candidates builds an
 * ordered list without repeats: a manually entered address first, then the Wi-Fi default gateways,
 * then the last saved phone address, with this device's own Wi-Fi addresses removed. scan is a
 * broader search that tries a TCP connect to every host in the last octet of each own Wi-Fi
 * subnet. ownNetworks supplies the local addresses to candidates, scan and describeNetworks, and
 * split separates an optional port from an entry. In gateways, ownNetworks and describeNetworks,
 * errors are caught, so a failed lookup gives a shorter or empty result instead of an exception.
 */
package app.teldetia.car.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;

import app.teldetia.car.core.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Where is the phone: the addresses it is most likely to be at. */
public final class PhoneFinder {

    public static final int ADB_PORT = 5555;

    private PhoneFinder() {
    }

    /**
     * Most likely first.
     */
    public static List<String> candidates(Context context, Prefs prefs) {
        // A LinkedHashSet keeps insertion order as priority and drops repeats. If the manual
        // address equals a gateway, it keeps its first place.
        Set<String> out = new LinkedHashSet<>();
        String manual = prefs.manualPhone();
        // The length check assumes non-null, which the "" defaults in Prefs give when nothing is
        // saved.
        if (manual.length() > 0) {
            out.add(manual);
        }
        out.addAll(gateways(context));
        String last = prefs.lastPhoneAddress();
        if (last.length() > 0) {
            out.add(last);
        }
        /* Never probe ourselves. */
        out.removeAll(ownAddresses());
        return new ArrayList<>(out);
    }

    /** "192.168.1.5:5555" or "192.168.1.5": host plus port. */
    public static Object[] split(String address) {
        String host = address.trim();
        int port = ADB_PORT;
        int colon = host.lastIndexOf(':');
        // The split happens only when there is exactly one colon and it is not at index 0, so an
        // IPv6 literal like "fe80::1" stays whole with port 5555. A non-numeric tail such as
        // "host:abc" also stays whole, because host is reassigned only after parseInt succeeds.
        if (colon > 0 && host.indexOf(':') == colon) {
            try {
                port = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            } catch (NumberFormatException ignored) {
            }
        }
        return new Object[]{host, port};
    }

    /** The router on the Wi-Fi this device is joined to. */
    @SuppressWarnings("deprecation")
    public static List<String> gateways(Context context) {
        // Repeats are possible here when two Wi-Fi networks report the same gateway. candidates
        // removes them through its set.
        List<String> out = new ArrayList<>();
        try {
            ConnectivityManager connectivity = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getAllNetworks is deprecated, which is why the method carries @SuppressWarnings.
            for (Network network : connectivity.getAllNetworks()) {
                LinkProperties properties = connectivity.getLinkProperties(network);
                NetworkCapabilities capabilities =
                        connectivity.getNetworkCapabilities(network);
                /* Only Wi-Fi networks, and only their default route. */
                if (properties == null || capabilities == null
                        || !capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI)) {
                    continue;
                }
                for (RouteInfo route : properties.getRoutes()) {
                    InetAddress gateway = route.getGateway();
                    if (route.isDefaultRoute()
                            && gateway instanceof Inet4Address
                            && !gateway.isAnyLocalAddress()) {
                        out.add(gateway.getHostAddress());
                    }
                }
            }
        } catch (Exception error) {
            Log.w("Gateways: " + error);
        }
        /* Also the DHCP gateway, turned into a dotted address. */
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            int gateway = wifi.getDhcpInfo().gateway;
            if (gateway != 0) {
                String address = (gateway & 0xff) + "." + ((gateway >> 8) & 0xff)
                        + "." + ((gateway >> 16) & 0xff) + "."
                        + ((gateway >>> 24) & 0xff);
                // The DHCP gateway is added only if the ConnectivityManager pass has not already
                // listed it. Failures in this block are dropped without a log line.
                if (!out.contains(address)) {
                    out.add(address);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** This device's own Wi-Fi addresses. */
    public static Set<String> ownAddresses() {
        Set<String> out = new LinkedHashSet<>();
        // Keeps only the address strings, so two interfaces that report the same address give one
        // entry.
        for (InterfaceAddress4 address : ownNetworks()) {
            out.add(address.address);
        }
        return out;
    }

    /** Wi-Fi and tethering interfaces with their prefix lengths. */
    static List<InterfaceAddress4> ownNetworks() {
        List<InterfaceAddress4> out = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces =
                    NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return out;
            }
            for (NetworkInterface iface : Collections.list(interfaces)) {
                // Interfaces are chosen by name through isWifiName, not by type. Down and loopback
                // interfaces are skipped first.
                if (!iface.isUp() || iface.isLoopback()
                        || !isWifiName(iface.getName())) {
                    continue;
                }
                for (InterfaceAddress address : iface.getInterfaceAddresses()) {
                    // Only IPv4 is kept, because scan builds hosts by replacing the last dotted
                    // octet.
                    if (address.getAddress() instanceof Inet4Address) {
                        out.add(new InterfaceAddress4(iface.getName(),
                                address.getAddress().getHostAddress(),
                                address.getNetworkPrefixLength()));
                    }
                }
            }
        } catch (Exception error) {
            Log.w("Own addresses: " + error);
        }
        return out;
    }

    static final class InterfaceAddress4 {
        final String iface;
        final String address;
        final int prefix;

        InterfaceAddress4(String iface, String address, int prefix) {
            this.iface = iface;
            this.address = address;
            this.prefix = prefix;
        }
    }

    /**
     * What this head unit thinks its network is, as text.
     */
    public static String describeNetworks(Context context) {
        StringBuilder out = new StringBuilder();
        for (InterfaceAddress4 address : ownNetworks()) {
            out.append(address.iface).append(' ').append(address.address)
                    .append('/').append(address.prefix).append('\n');
        }
        out.append("gateways ").append(gateways(context)).append('\n');
        try {
            ConnectivityManager connectivity = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network network : connectivity.getAllNetworks()) {
                LinkProperties properties = connectivity.getLinkProperties(network);
                if (properties == null) {
                    continue;
                }
                out.append(properties.getInterfaceName()).append(':');
                for (LinkAddress link : properties.getLinkAddresses()) {
                    out.append(' ').append(link);
                }
                out.append('\n');
            }
        } catch (Exception ignored) {
        }
        return out.toString();
    }

    /**
     * Interface names used for Wi-Fi, hotspot and Wi-Fi Direct.
     */
    static boolean isWifiName(String name) {
        // A null name becomes "", which matches none of the prefixes. The prefixes are checked
        // against the lowercased name, so "WLAN0" also counts.
        String lower = name == null ? "" : name.toLowerCase();
        return lower.startsWith("wlan")
                || lower.startsWith("swlan")
                || lower.startsWith("ap")
                || lower.startsWith("softap")
                || lower.startsWith("p2p");
    }

    /**
     * Whole-subnet sweep for an open ADB port, in parallel with a short
     * connect timeout. Returns the first address that answered, or null.
     */
    public static String scan(int connectTimeoutMillis, Set<String> alsoSkip) {
        // All own addresses are gathered before any sweep, so no interface's sweep includes an
        // address that belongs to this device.
        List<InterfaceAddress4> networks = ownNetworks();
        Set<String> own = new LinkedHashSet<>();
        for (InterfaceAddress4 address : networks) {
            own.add(address.address);
        }
        List<String> hosts = new ArrayList<>();
        for (InterfaceAddress4 address : networks) {
            /* Only prefixes /16 to /30, and only the last octet is swept. */
            if (address.prefix < 16 || address.prefix > 30) {
                continue;
            }
            String base = address.address.substring(
                    0, address.address.lastIndexOf('.') + 1);
            for (int i = 1; i < 255; i++) {
                String host = base + i;
                // hosts is a list, so the contains check is linear. It stops two interfaces with
                // the same base from queuing the same host twice, and alsoSkip removes addresses
                // the caller wants excluded.
                if (!own.contains(host) && !hosts.contains(host)
                        && !alsoSkip.contains(host)) {
                    hosts.add(host);
                }
            }
        }
        // null here means no interface had a prefix from 16 to 30, or every host was skipped.
        if (hosts.isEmpty()) {
            return null;
        }

        AtomicReference<String> found = new AtomicReference<>();
        // With 32 threads, at most 32 connects are in flight at once.
        ExecutorService pool = Executors.newFixedThreadPool(32);
        for (String host : hosts) {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    // Once a host is found, queued tasks return at once, but connects already
                    // started still run until they succeed or time out.
                    if (found.get() != null) {
                        return;
                    }
                    Socket socket = new Socket();
                    try {
                        socket.connect(new InetSocketAddress(
                                host, ADB_PORT), connectTimeoutMillis);
                        // A completed TCP connect is enough to count as found. No ADB exchange
                        // follows, so any service on port 5555 matches, and compareAndSet keeps
                        // only the first one.
                        found.compareAndSet(null, host);
                    } catch (Exception ignored) {
                    } finally {
                        try {
                            socket.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        }
        pool.shutdown();
        try {
            // The budget is hosts/32 rounds, divided as integers, times the timeout, plus 5000 ms.
            // For 254 hosts at 300 ms: 254/32 = 7, and 7*300 + 5000 = 7100 ms. An interrupt ends
            // the wait early and stays set for the caller.
            pool.awaitTermination(hosts.size() / 32 * connectTimeoutMillis + 5000,
                    TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Drops tasks still queued and interrupts running ones, so scan returns after the wait
        // without waiting for stragglers.
        pool.shutdownNow();
        Log.i("Wi-Fi search over " + hosts.size() + " addresses: "
                + (found.get() == null ? "nothing" : found.get()));
        return found.get();
    }
}
