/*
 * Stand-in for Cloud Storage for Firebase's OnPausedListener (com.google.firebase:firebase-storage),
 * which is not served here. The stand-in's tasks never pause, so it is never called.
 */
package com.google.firebase.storage;

public interface OnPausedListener<ProgressT>
{
  void onPaused(ProgressT snapshot);
}
