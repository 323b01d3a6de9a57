// Stand-in for io.flutter.plugin.common.EventChannel (Flutter embedding, not served here): Dart's
// "listen"/"cancel" calls go to the StreamHandler; each event put into the sink is sent to Dart.
package io.flutter.plugin.common;

public class EventChannel {
    public interface EventSink {
        void success(Object event);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (channel, message, reply) -> {
            MethodCall call = (MethodCall) message;
            if (call.method.equals("listen")) {
                handler.onListen(call.arguments, event -> messenger.send(name, event, null));
                reply.success(null);
            } else if (call.method.equals("cancel")) {
                handler.onCancel(call.arguments);
                reply.success(null);
            } else {
                reply.notImplemented();
            }
        });
    }
}
