// Stand-in for io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding (Flutter embedding, not
// served here): the plug-ins only receive it, they call none of its members.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityPluginBinding {
}
