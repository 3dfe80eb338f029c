package tv.caldalin.framework;

import android.view.Menu;

import base.BaseActivity;

import com.google.android.gms.cast.framework.CastButtonFactory;

import dev.cobalt.coat.k_2;
import dev.cobalt.coat.n_2;

/**
 * Adds a Cast button to the options menu.
 */
public class CastMenuActivity extends BaseActivity {
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    super.onCreateOptionsMenu(menu);

    getMenuInflater().inflate(n_2.a, menu);
    CastButtonFactory.setUpMediaRouteButton(
        getApplicationContext(),
        menu,
        k_2.c);

    // Returning true makes the menu show.
    return true;
  }
}
