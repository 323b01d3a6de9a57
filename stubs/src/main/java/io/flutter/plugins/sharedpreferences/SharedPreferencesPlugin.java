// Stand-in for the Flutter shared_preferences plug-in class (io.flutter.plugins.sharedpreferences,
// not served on Maven Central): only the context the DataStore setters read.
package io.flutter.plugins.sharedpreferences;

import android.content.Context;

public class SharedPreferencesPlugin {
    public Context context;
}
