// Stand-in for the web-app runtime's builder of the platform services it offers the web app.
package services;

import android.content.Context;

public class ServiceFactoryBuilder {
  public ServiceFactory build(Context context) {
    return new ServiceFactory(context);
  }

  /** Opens the runtime's platform services for the web app; this stand-in offers none. */
  public static final class ServiceFactory {
    private final Context context;

    ServiceFactory(Context context) {
      this.context = context;
    }
  }
}
