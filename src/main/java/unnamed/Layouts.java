package unnamed;

import com.brimeno.brainapp.R;

/** The R.layout ids of com.brimeno.brainapp that the widget uses. */
public final class Layouts {

    private Layouts() {
    }

    public static final int today_completed_widget = R.layout.today_completed_widget;
    public static final int today_not_completed_timer_widget = R.layout.today_not_completed_timer_widget;
    public static final int today_not_completed_widget = R.layout.today_not_completed_widget;
}
