// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.commons.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils {

    /**
     * Whether the IPv4 or IPv6 address ip lies in cidr, given as "address/prefix" or as a bare
     * address (an exact match). Only literal addresses are read, never host names. Null or
     * unparsable input, or an IPv4/IPv6 mix, gives false.
     */
    public static boolean isIpInCidr(String ip, String cidr) {
        if (ip == null || cidr == null) {
            return false;
        }
        String network = cidr.trim();
        int slash = network.indexOf('/');
        String prefix = null;
        if (slash >= 0) {
            prefix = network.substring(slash + 1);
            network = network.substring(0, slash);
        }
        byte[] address = parse(ip.trim());
        byte[] net = parse(network);
        if (address == null || net == null || address.length != net.length) {
            return false;
        }
        int bits = net.length * 8;
        if (prefix != null) {
            if (!prefix.matches("\\d{1,3}")) {
                return false;
            }
            bits = Integer.parseInt(prefix);
            if (bits > net.length * 8) {
                return false;
            }
        }
        for (int i = 0; i < bits; i++) {
            int mask = 0x80 >> (i % 8);
            if ((address[i / 8] & mask) != (net[i / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    /** The bytes of an IPv4 (dotted decimal) or IPv6 literal, or null. */
    private static byte[] parse(String s) {
        if (s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            String[] parts = s.split("\\.");
            byte[] result = new byte[4];
            for (int i = 0; i < 4; i++) {
                int octet = Integer.parseInt(parts[i]);
                if (octet > 255) {
                    return null;
                }
                result[i] = (byte) octet;
            }
            return result;
        }
        // Only a string of hex digits, colons and dots (for an embedded IPv4 part) is handed to
        // InetAddress, which reads such a literal itself and does no name lookup.
        if (s.indexOf(':') >= 0 && s.matches("[0-9a-fA-F:.]+")) {
            try {
                return InetAddress.getByName(s).getAddress();
            } catch (UnknownHostException e) {
                return null;
            }
        }
        return null;
    }
}
