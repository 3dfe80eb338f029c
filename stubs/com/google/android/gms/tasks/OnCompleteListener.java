// Stand-in for Play services' tasks.OnCompleteListener (served nowhere).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
