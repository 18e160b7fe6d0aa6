/*
 * Stand-in for Cloud Storage for Firebase's UploadTask (com.google.firebase:firebase-storage),
 * which is not served here: copies a local file into FirebaseStorage's local folder.
 */
package com.google.firebase.storage;

import java.io.File;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot>
{
  UploadTask(File from, File to)
  {
    super(from, to);
  }

  @Override
  TaskSnapshot snapshot(File stored, long bytes)
  {
    return new TaskSnapshot(bytes, new StorageMetadata(stored.getName(), System.currentTimeMillis()));
  }

  public static class TaskSnapshot extends StorageTask.SnapshotBase
  {
    private final StorageMetadata metadata;

    TaskSnapshot(long bytes, StorageMetadata metadata)
    {
      super(bytes);
      this.metadata = metadata;
    }

    public StorageMetadata getMetadata()
    {
      return metadata;
    }
  }
}
