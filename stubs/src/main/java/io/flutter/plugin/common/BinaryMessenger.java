// Stand-in for io.flutter.plugin.common.BinaryMessenger (Flutter embedding, not served here). No codec:
// messages are plain objects (a MethodCall, or an event). deliver() does the engine's part for a message
// from Dart: it hands it to the handler registered for the channel, with the reply. send() is the plug-in
// side's message to Dart: it goes to the Dart-side handler given to the constructor.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    public interface MessageHandler {
        void onMessage(String channel, Object message, MethodChannel.Result reply);
    }

    private final Map<String, MessageHandler> handlers = new HashMap<>();
    private final MessageHandler dart;

    public BinaryMessenger(MessageHandler dart) {
        this.dart = dart;
    }

    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A message from Dart; with no handler on the channel the reply is "not implemented". */
    public void deliver(String channel, Object message, MethodChannel.Result reply) {
        MessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMessage(channel, message, reply);
        }
    }

    /** A message to Dart. */
    public void send(String channel, Object message, MethodChannel.Result reply) {
        dart.onMessage(channel, message, reply);
    }
}
