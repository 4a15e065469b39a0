/*
 * Decides whether a URL may be loaded: it parses it with java.net.URI, checks the scheme (https
 * for web pages, http or https for sounds) and rejects a host that is localhost or an address
 * literal in a loopback, private, link-local, wildcard, multicast or IPv6 unique-local range. Any
 * exception while parsing makes the URL not allowed.
 */
package com.zalvarex.realtimeassets.net;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SecurityPolicy {
    private SecurityPolicy() {}

    /** An absolute https URL whose host is public. */
    public static boolean isAllowedWebUrl(String url) {
        return isAllowed(url, false);
    }

    /** An absolute http or https URL whose host is public. */
    public static boolean isAllowedSoundUrl(String url) {
        return isAllowed(url, true);
    }

    private static boolean isAllowed(String url, boolean allowHttp) {
        try {
            URI uri = new URI(url);
            // A URL with no scheme gets an empty one here, so the test below rejects it.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("https") && !(allowHttp && scheme.equals("http"))) return false;
            return uri.getHost() != null && isPublicHost(uri.getHost());
        } catch (Exception exception) {
            return false;
        }
    }

    // The host is judged as written: names are never looked up, only address literals are read.
    private static boolean isPublicHost(String rawHost) throws Exception {
        String host = rawHost.toLowerCase(Locale.ROOT);
        // A trailing dot is dropped so that "localhost." and "127.0.0.1." are judged like their
        // plain forms.
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        if (host.isEmpty() || host.equals("localhost") || host.endsWith(".localhost")) return false;
        InetAddress address;
        if (host.startsWith("[")) {
            address = InetAddress.getByName(host);
        } else if (host.matches("(.*\\.)?[0-9][0-9a-fx]*")) {
            address = InetAddress.getByAddress(ipv4(host));
        } else {
            return true;
        }
        // Unique-local is fc00::/7, so the first byte with its low bit cleared must be 0xFC.
        boolean uniqueLocal = address instanceof Inet6Address && (address.getAddress()[0] & 0xFE) == 0xFC;
        return !(address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
                || address.isAnyLocalAddress() || address.isMulticastAddress() || uniqueLocal);
    }

    // IPv4 as browsers read it: one to four parts, decimal, octal (leading 0) or hex (0x), the last filling the rest.
    private static byte[] ipv4(String host) {
        String[] parts = host.split("\\.", -1);
        if (parts.length > 4) throw new IllegalArgumentException("Invalid IPv4 address: " + host);
        long value = 0;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            long number = part.startsWith("0x") ? Long.parseLong(part.substring(2), 16)
                    : part.length() > 1 && part.startsWith("0") ? Long.parseLong(part.substring(1), 8) : Long.parseLong(part);
            // The last part fills the bytes the earlier ones leave: with three parts it may reach
            // 2^16 - 1, so "1.2.3" becomes 1.2.0.3.
            long limit = i == parts.length - 1 ? 1L << (8 * (5 - parts.length)) : 256;
            if (number < 0 || number >= limit) throw new IllegalArgumentException("Invalid IPv4 address: " + host);
            value = i == parts.length - 1 ? value << (8 * (5 - parts.length)) | number : value << 8 | number;
        }
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
