// Stand-in for Play services' api.Result (served nowhere): the outcome of an API call.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
