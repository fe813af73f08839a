/*
 * Maps an Android NetworkInfo to one of three coarse categories, each rendered as a lowercase
 * string.
 */
package bravimex.hub.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum NetworkType {
    UNKNOWN("unknown"),
    MOBILE("mobile"),
    WIFI("wifi");

    String _jsName;

    private NetworkType(String jsName) {
        _jsName = jsName;
    }

    @Override
    public String toString() {
        // Returns the lowercase name, so WIFI prints as wifi and not as the constant name.
        return _jsName;
    }

    public static NetworkType getNetworkType(NetworkInfo activeNetwork) {
        NetworkType result;

        // When there is no active network, the result is UNKNOWN instead of an exception.
        if (activeNetwork == null) {
            result = UNKNOWN;
        } else {
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                // WiMAX is grouped with Wi-Fi.
                case ConnectivityManager.TYPE_WIMAX:
                    result = WIFI;
                    break;

                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    result = MOBILE;
                    break;

                // Bluetooth, proxy and every unlisted type, such as Ethernet, fall to UNKNOWN.
                case ConnectivityManager.TYPE_BLUETOOTH:
                case ConnectivityManager.TYPE_PROXY:
                default:
                    result = UNKNOWN;
                    break;
            }
        }
        return result;
    }
}
