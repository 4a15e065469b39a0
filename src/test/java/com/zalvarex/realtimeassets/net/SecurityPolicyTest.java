/*
 * Checks which URLs SecurityPolicy accepts for web pages and for sounds.
 */
package com.zalvarex.realtimeassets.net;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// Addresses here are only judged, never contacted.
class SecurityPolicyTest {
    @Test
    void webPagesMustBePublicHttps() {
        // Accepted: https with a public host name in any case, with a port and a query, or with a
        // public IPv4 or bracketed IPv6 literal.
        for (String url : new String[]{"https://example.org/", "https://EXAMPLE.org:8443/a?b", "https://8.8.8.8/", "https://[2001:4860::8888]/"}) {
            assertTrue(SecurityPolicy.isAllowedWebUrl(url), url);
        }
        // Refused: missing or malformed URLs, other schemes, localhost in any spelling, and
        // loopback written short, decimal, hex or octal. Private, link-local, unspecified,
        // multicast and mapped private addresses are refused too, as is a bad octet.
        for (String url : new String[]{null, "", "not a url", "/relative", "https://", "http://example.org/", "ftp://example.org/",
                "https://localhost/", "https://LocalHost./", "https://app.localhost/", "https://127.0.0.1/", "https://127.1/",
                "https://2130706433/", "https://0x7f.0.0.1/", "https://0177.0.0.1/", "https://10.1.2.3/", "https://169.254.169.254/",
                "https://0.0.0.0/", "https://224.0.0.1/", "https://[::1]/", "https://[::]/", "https://[fd12::1]/", "https://[fe80::1]/",
                "https://[ff02::1]/", "https://[::ffff:192.168.0.1]/", "https://999.1.1.1/", "https://ex ample.org/"}) {
            // String.valueOf is needed because the list includes null.
            assertFalse(SecurityPolicy.isAllowedWebUrl(url), String.valueOf(url));
        }
    }

    @Test
    void soundsMayAlsoUseHttpButTheSameHosts() {
        // Sounds also accept plain http, but the same host rules apply and other schemes stay
        // refused.
        assertTrue(SecurityPolicy.isAllowedSoundUrl("http://example.org/a.mp3"));
        assertFalse(SecurityPolicy.isAllowedSoundUrl("http://localhost/a.mp3"));
        assertFalse(SecurityPolicy.isAllowedSoundUrl("file:///tmp/a.mp3"));
    }
}
