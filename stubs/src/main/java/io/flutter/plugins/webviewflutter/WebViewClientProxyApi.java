// Stand-in for io.flutter.plugins.webviewflutter.WebViewClientProxyApi (Flutter webview_flutter plug-in,
// not served here): its WebViewClient whose callbacks are forwarded to Dart. Only the static
// forwarding helpers the SDK's shared Runnable calls are given; with no Dart side they do nothing.
package io.flutter.plugins.webviewflutter;

import android.net.http.SslError;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public class WebViewClientProxyApi {
    public static class WebViewClientImpl extends android.webkit.WebViewClient {
        /** onFormResubmission forwarded to Dart. */
        public static void b(WebViewClientImpl client, WebView view, Message dontResend, Message resend) {
        }

        /** onReceivedSslError forwarded to Dart. */
        public static void n(WebViewClientImpl client, WebView view, SslErrorHandler handler, SslError error) {
        }

        /** onReceivedError forwarded to Dart. */
        public static void i(WebViewClientImpl client, WebView view, WebResourceRequest request, WebResourceError error) {
        }

        /** onReceivedHttpError forwarded to Dart. */
        public static void k(WebViewClientImpl client, WebView view, WebResourceRequest request, WebResourceResponse response) {
        }
    }
}
