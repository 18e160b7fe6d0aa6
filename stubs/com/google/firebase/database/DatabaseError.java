/*
 * Stand-in for Firebase Realtime Database's DatabaseError (com.google.firebase:firebase-database),
 * which is not served here: why a query could not read the local tree.
 */
package com.google.firebase.database;

public class DatabaseError
{
  private final String message;

  private DatabaseError(String message)
  {
    this.message = message;
  }

  public static DatabaseError fromException(Throwable e)
  {
    return new DatabaseError(e.toString());
  }

  public String getMessage()
  {
    return message;
  }
}
