/*
 * Gives media3 one shared factory whose createExtractors passes the call to TsExtractor.create.
 */
package media.ts;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

/** Factory to create new instances of {@link TsExtractor}s. */
public final class TsExtractorFactory implements ExtractorsFactory {

  public static final TsExtractorFactory FACTORY = new TsExtractorFactory();

  /**
   * Private, so FACTORY is the only instance.
   */
  private TsExtractorFactory() {}

  @Override
  public final Extractor[] createExtractors() {
    return TsExtractor.create();
  }
}
