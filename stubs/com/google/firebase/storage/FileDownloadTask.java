/*
 * Stand-in for Cloud Storage for Firebase's FileDownloadTask (com.google.firebase:firebase-storage),
 * which is not served here: copies a stored object to a local file.
 */
package com.google.firebase.storage;

import java.io.File;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot>
{
  FileDownloadTask(File from, File to)
  {
    super(from, to);
  }

  @Override
  TaskSnapshot snapshot(File stored, long bytes)
  {
    return new TaskSnapshot(bytes);
  }

  public static class TaskSnapshot extends StorageTask.SnapshotBase
  {
    TaskSnapshot(long bytes)
    {
      super(bytes);
    }
  }
}
