/*
 * Stand-in for Firebase Authentication's FirebaseUser (com.google.firebase:firebase-auth), which is
 * not served here: the local user that FirebaseAuth.signIn names.
 */
package com.google.firebase.auth;

public class FirebaseUser
{
  private final String displayName;

  FirebaseUser(String displayName)
  {
    this.displayName = displayName;
  }

  public String getDisplayName()
  {
    return displayName;
  }
}
