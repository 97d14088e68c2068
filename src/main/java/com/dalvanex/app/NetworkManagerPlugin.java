/*
 * Asks Android for a network of a chosen transport, cellular or Wi-Fi, and binds the whole app
 * process to it once the system offers one. Both plugin methods go through switchNetwork, which
 * holds one request callback at a time. It unregisters the previous callback before registering a
 * new one. The JavaScript call is resolved from that callback when a matching network becomes
 * available, not when the request is made.
 */
package com.dalvanex.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NetworkManager")
public class NetworkManagerPlugin extends Plugin {
    private ConnectivityManager connectivityManager;
    private Network wifiNetwork;
    private Network mobileNetwork;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void load() {
        super.load();
        // load() runs before any plugin method, so switchNetwork can rely on this field. If the
        // service lookup returns null, every switch is rejected.
        connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @PluginMethod
    public void switchToMobileData(PluginCall call) {
        switchNetwork(NetworkCapabilities.TRANSPORT_CELLULAR, call, "Switched to mobile data", "Failed to switch to mobile data");
    }

    @PluginMethod
    public void switchToWifi(PluginCall call) {
        switchNetwork(NetworkCapabilities.TRANSPORT_WIFI, call, "Switched to Wi-Fi", "Failed to switch to Wi-Fi");
    }

    private void switchNetwork(int transportType, PluginCall call, String successMessage, String errorMessage) {
        if (connectivityManager != null) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(transportType);

            // Dropping the earlier callback stops an older request for the other transport from
            // re-binding the process after this switch.
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // The transport type captured from the enclosing call decides which field
                    // records the network handed in.
                    if (transportType == NetworkCapabilities.TRANSPORT_CELLULAR) {
                        mobileNetwork = network;
                    } else if (transportType == NetworkCapabilities.TRANSPORT_WIFI) {
                        wifiNetwork = network;
                    }

                    // From API 23 the instance method bindProcessToNetwork is used; older versions
                    // fall back to the static setProcessDefaultNetwork. After either call, the
                    // process's default traffic goes over this network.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        connectivityManager.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    call.resolve(new JSObject().put("success", true).put("message", successMessage));
                }
            };

            // requestNetwork keeps the callback registered until it is unregistered, so the system
            // can invoke onAvailable later.
            connectivityManager.requestNetwork(builder.build(), networkCallback);
        } else {
            call.reject(errorMessage);
        }
    }
}
