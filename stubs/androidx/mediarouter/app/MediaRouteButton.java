// Stand-in for androidx.mediarouter's MediaRouteButton (served nowhere): a Cast route button with no routes, shown as a grey square.
package androidx.mediarouter.app;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class MediaRouteButton extends View {
    public MediaRouteButton(Context context) {
        super(context);
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        setMinimumWidth(size);
        setMinimumHeight(size);
        // Grey: disabled, as no route is available.
        setBackgroundColor(Color.GRAY);
        setEnabled(false);
        setContentDescription("Cast");
    }
}
