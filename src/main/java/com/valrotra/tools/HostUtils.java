/*
 * Reports facts about the local host: its host names and primary address through InetAddress, the
 * addresses bound to its network interfaces, whether any of a list of reference addresses is bound
 * locally, and heap usage from the memory management bean. The methods are independent static
 * calls that share no state beyond the logger. The name and address lookups catch their exceptions
 * and return a default (an empty string, "unknown", an empty list or false) instead of throwing.
 */
package com.valrotra.tools;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostUtils {

    private static final Logger log = LoggerFactory.getLogger(HostUtils.class);

    private HostUtils() {
    }

    @Deprecated
    public static String dumpServerInfo() {
        // If the local host lookup fails, nothing is appended and an empty string is returned.
        String result = "";
        try {
            InetAddress i = InetAddress.getLocalHost();
            result += "Server Host Name = " + i.getHostName() + "\n";
            result += "Primary IP       = " + i.getHostAddress() + "\n";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getHostName() {
        try {
            InetAddress i = InetAddress.getLocalHost();
            return i.getHostName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    public static String getQualifiedHostName() {
        try {
            InetAddress i = InetAddress.getLocalHost();
            // InetAddress returns the textual address instead when no fully qualified name can be
            // resolved.
            return i.getCanonicalHostName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    public static boolean hasMAC(String referenceMAC) {
        return true;
    }

    public static List<String> getServerIPs() {
        // Addresses from all interfaces go into one flat list in enumeration order, and duplicates
        // are kept; a failure midway returns what was collected so far.
        List<String> result = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface netface = (NetworkInterface) e.nextElement();
                Enumeration<InetAddress> e2 = netface.getInetAddresses();
                while (e2.hasMoreElements()) {
                    InetAddress ip = (InetAddress) e2.nextElement();
                    result.add(ip.getHostAddress());
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    public static boolean hasIP(String allIps) {
        try {
            String[] refIps = StringUtils.parseString(allIps, ";", false);
            for (String ipString : refIps) {
                // The interfaces are enumerated again for each reference string.
                Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
                while (e.hasMoreElements()) {
                    NetworkInterface netface = (NetworkInterface) e.nextElement();
                    Enumeration<InetAddress> e2 = netface.getInetAddresses();
                    while (e2.hasMoreElements()) {
                        InetAddress ip = (InetAddress) e2.nextElement();
                        if (ipString.equals(ip.getHostAddress())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
        }
        // Reached only after an exception during parsing or enumeration, which is treated as no
        // match.
        return false;
    }

    public static void dumpMemoryInfo() {
        int mb = 1024 * 1024;

        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        // Byte counts are integer-divided into megabytes, so 1,572,864 bytes logs as 1mb, and an
        // undefined maximum of -1 logs as 0.
        long xmx = memoryBean.getHeapMemoryUsage().getMax() / mb;
        long xms = memoryBean.getHeapMemoryUsage().getInit() / mb;
        long heapUsed = memoryBean.getHeapMemoryUsage().getUsed() / mb;
        long nonHeapUsed = memoryBean.getNonHeapMemoryUsage().getUsed() / mb;

        log.info("Initial Memory (xms) : {}mb", xms);
        log.info("Max Memory (xmx) : {}mb", xmx);
        log.info("Heap used : {}mb", heapUsed);
        log.info("Non heap used : {}mb", nonHeapUsed);
    }

}
