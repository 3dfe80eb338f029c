// Stand-in for Play services Cast's MediaError (served nowhere): a receiver's media error.
package com.google.android.gms.cast;

public class MediaError {
}
