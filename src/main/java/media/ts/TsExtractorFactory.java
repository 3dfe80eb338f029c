package media.ts;

import android.net.Uri;

import java.util.Map;

/** Factory to create new instances of {@link TsExtractor}s. */
public final class TsExtractorFactory implements l1.ExtractorsFactory {

  /**
   * This is the only instance, since the constructor is private.
   */
  public static final TsExtractorFactory FACTORY = new TsExtractorFactory();

  private TsExtractorFactory() {}

  @Override
  public l1.ExtractorsFactory withConfig(h2.ExtractorOptions.ExtractorFactoryConfig config) {
    // Configuration, enabling and URI-based creation all go to the shared defaults. Only
    // createExtractors() is specific to TS.
    return l1.ExtractorsFactoryDefaults.withConfig(this, config);
  }

  @Override
  public final l1.Extractor[] createExtractors() {
    return TsExtractor.create();
  }

  @Override
  public l1.ExtractorsFactory setEnabled(boolean enabled) {
    return l1.ExtractorsFactoryDefaults.setEnabled(this, enabled);
  }

  @Override
  public l1.Extractor[] createExtractors(Uri uri, Map map) {
    return l1.ExtractorsFactoryDefaults.createExtractors(this, uri, map);
  }
}
