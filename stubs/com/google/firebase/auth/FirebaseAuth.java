/*
 * Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase:firebase-auth), which is
 * not served here. Sign-in is not rebuilt: signIn names a local user by the display name typed in
 * LoginActivity, kept in memory until the process ends.
 */
package com.google.firebase.auth;

public class FirebaseAuth
{
  private static final FirebaseAuth instance = new FirebaseAuth();
  private FirebaseUser currentUser;

  public static FirebaseAuth getInstance()
  {
    return instance;
  }

  /** Null until signIn is called. */
  public FirebaseUser getCurrentUser()
  {
    return currentUser;
  }

  public FirebaseUser signIn(String displayName)
  {
    currentUser = new FirebaseUser(displayName);
    return currentUser;
  }
}
