// Stand-in for io.flutter.embedding.engine.plugins.activity.ActivityAware (Flutter embedding, not served
// here): the four activity attach/detach calls.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
