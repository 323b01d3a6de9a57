package fa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

import pe.AppUtils;

/**
 * The connectivity stream: on listen it sends the current connectivity, then the new one after each
 * change of the default network, on the main thread.
 */
public class NetworkStateHandler implements EventChannel.StreamHandler {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback callback;

    public NetworkStateHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        events.success(AppUtils.checkConnectivity(context));
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mainHandler.post(() -> events.success(AppUtils.checkConnectivity(context)));
            }

            @Override
            public void onLost(Network network) {
                mainHandler.post(() -> events.success(AppUtils.checkConnectivity(context)));
            }
        };
        connectivityManager().registerDefaultNetworkCallback(callback);
    }

    @Override
    public void onCancel(Object arguments) {
        if (callback != null) {
            connectivityManager().unregisterNetworkCallback(callback);
            callback = null;
        }
    }

    private ConnectivityManager connectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
