/*
 * Stand-in for Cloud Storage for Firebase's StorageMetadata (com.google.firebase:firebase-storage),
 * which is not served here: the name of a stored object and when it was stored.
 */
package com.google.firebase.storage;

public class StorageMetadata
{
  private final String name;
  private final long creationTimeMillis;

  StorageMetadata(String name, long creationTimeMillis)
  {
    this.name = name;
    this.creationTimeMillis = creationTimeMillis;
  }

  public String getName()
  {
    return name;
  }

  public long getCreationTimeMillis()
  {
    return creationTimeMillis;
  }
}
