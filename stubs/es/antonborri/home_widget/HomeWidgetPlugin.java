/*
 * Stand-in for the home_widget Flutter plugin, which the Flutter app writes the streak data
 * through. It is not part of this code and no registry reached here serves it.
 */
package es.antonborri.home_widget;

import android.content.Context;
import android.content.SharedPreferences;

public final class HomeWidgetPlugin {

    private HomeWidgetPlugin() {
    }

    /** The plugin's SharedPreferences file, HomeWidgetPreferences. */
    public static SharedPreferences getData(Context context) {
        return context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
    }
}
