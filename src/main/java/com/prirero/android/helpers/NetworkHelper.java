/*
 * Answers network questions for the rest of the app: whether a connection is up, whether a URL is
 * on the active event's node, the device's IPv4 addresses and the current Wi-Fi details. Every
 * lookup goes through the application instance captured when the class loads. getIpAddress and
 * getLocalIpAddress share one interface scan. They differ only in whether a site-local address is
 * required, and in returning "" or null when nothing matches.
 */
package com.prirero.android.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Connectivity, addresses and Wi-Fi details
 */
public class NetworkHelper {
    /**
     * Holds whatever getInstance returned when this class was first initialised.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the url is on the active event's node
     */
    public static boolean isNodeAddress(String url) {
        PrireRoEvent event = mApp.getActiveEvent();
        String nodeUrl = event != null ? event.getNodeUrl() : null;
        return url != null && !Strings.isNullOrEmpty(nodeUrl)
                && (url.equals(nodeUrl) || url.startsWith(nodeUrl + "/"));
    }

    /**
     * True for the in-process device server's hosts
     */
    public static boolean isLocalIpAddress(String host) {
        return "127.0.0.1".equals(host) || "0.0.0.0".equals(host) || "localhost".equals(host);
    }

    /**
     * IPv4 address of the device, "" when it has none
     */
    public static String getIpAddress() {
        return Strings.nullToEmpty(findIpv4Address(false));
    }

    /**
     * IPv4 address of the device on the local network, null when it has none
     */
    public static String getLocalIpAddress() {
        return findIpv4Address(true);
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order. With
     * siteLocalOnly, only 10/8, 172.16/12 and 192.168/16 addresses qualify. A SocketException
     * gives null, the same as no match.
     */
    protected static String findIpv4Address(boolean siteLocalOnly) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()
                            && (!siteLocalOnly || address.isSiteLocalAddress())) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // no interface
        }
        return null;
    }

    protected static WifiInfo getWifiInfo() {
        WifiManager wm = (WifiManager) mApp.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm != null ? wm.getConnectionInfo() : null;
    }

    public static String getWifiSsid() {
        WifiInfo info = getWifiInfo();
        // WifiInfo reports a UTF-8 SSID wrapped in double quotes, so all quotes are stripped. With
        // no Wi-Fi info the result is "".
        return info != null && info.getSSID() != null ? info.getSSID().replace("\"", "") : "";
    }

    public static String getWifiBsid() {
        WifiInfo info = getWifiInfo();
        return info != null ? info.getBSSID() : null;
    }

    public static String getWifiMacAddress() {
        WifiInfo info = getWifiInfo();
        return info != null ? info.getMacAddress() : null;
    }

    public static class PrireRoHttpClientFactory {

        /**
         * Certificate errors are accepted only for the device's own server
         */
        public static boolean shouldDisableCertificateValidation(String url) {
            return url != null && isLocalIpAddress(Uri.parse(url).getHost());
        }
    }
}
