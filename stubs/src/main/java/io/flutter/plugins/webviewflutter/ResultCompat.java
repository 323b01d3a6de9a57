// Stand-in for io.flutter.plugins.webviewflutter.ResultCompat (Flutter webview_flutter plug-in, not
// served here): the Dart side's reply to a call. No members are called.
package io.flutter.plugins.webviewflutter;

public class ResultCompat {
}
