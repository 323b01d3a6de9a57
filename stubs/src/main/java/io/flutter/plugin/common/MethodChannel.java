// Stand-in for io.flutter.plugin.common.MethodChannel (Flutter embedding, not served here): a named
// channel on a BinaryMessenger; calls from Dart go to the MethodCallHandler, invokeMethod sends to Dart.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void notImplemented();

        /** Reports a failed call to Dart; a stand-in result that has no use for it ignores it. */
        default void error(String errorCode, String errorMessage, Object errorDetails) {
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null
                : (channel, message, reply) -> handler.onMethodCall((MethodCall) message, reply));
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback);
    }
}
