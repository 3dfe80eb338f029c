// Stand-in for Play services Cast's framework.CastButtonFactory (served nowhere): ties route buttons to the Cast context.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        // The stand-in knows no routes: the button stays as it is, the context must be usable.
        CastContext.getSharedInstance(context);
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            throw new IllegalArgumentException("menu has no item " + menuResourceId);
        }
        if (item.getActionView() instanceof MediaRouteButton) {
            setUpMediaRouteButton(context, (MediaRouteButton) item.getActionView());
        }
        return item;
    }
}
