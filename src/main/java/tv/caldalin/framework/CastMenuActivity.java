/*
 * Adds a Cast button to the options menu: the menu resource is inflated, then the Cast framework
 * sets up its media route item, and returning true makes the menu show.
 */
package tv.caldalin.framework;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.framework.CastButtonFactory;

import dev.cobalt.coat.R;

public class CastMenuActivity extends AppCompatActivity {
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    super.onCreateOptionsMenu(menu);

    getMenuInflater().inflate(R.menu.cast_menu, menu);
    CastButtonFactory.setUpMediaRouteButton(
        getApplicationContext(),
        menu,
        R.id.media_route_menu_item);

    return true;
  }
}
