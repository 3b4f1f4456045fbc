/*
 * Stand-in for the data store of the home_widget Flutter plugin, which the Flutter app writes the
 * streak data through. It is not part of this code and no registry reached here serves it.
 */
package es.antonborri.home_widget.a;

import android.content.Context;
import android.content.SharedPreferences;

public final class h {

    private h() {
    }

    /** The plugin's SharedPreferences file, HomeWidgetPreferences. */
    public static SharedPreferences b(Context context) {
        return context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
    }
}
