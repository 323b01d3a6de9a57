// Stand-in for io.flutter.plugins.webviewflutter.WebChromeClientProxyApi (Flutter webview_flutter
// plug-in, not served here): its WebChromeClient whose callbacks are forwarded to Dart. Only the
// static helper the SDK's shared callback calls is given; with no Dart side it does nothing.
package io.flutter.plugins.webviewflutter;

import android.webkit.JsPromptResult;

public class WebChromeClientProxyApi {
    public static class WebChromeClientImpl extends android.webkit.WebChromeClient {
        /** The Dart reply to onJsPrompt, answering the prompt result. */
        public static Object j(WebChromeClientImpl client, JsPromptResult result, ResultCompat reply) {
            return null;
        }
    }
}
