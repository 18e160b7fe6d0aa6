/*
 * Stand-in for Cloud Storage for Firebase's StorageReference (com.google.firebase:firebase-storage),
 * which is not served here: a file under FirebaseStorage's local folder.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;

public class StorageReference
{
  private final File file;

  StorageReference(File file)
  {
    this.file = file;
  }

  public StorageReference child(String pathString)
  {
    return new StorageReference(new File(file, pathString));
  }

  /** Stores a copy of the bytes of a file: Uri. */
  public UploadTask putFile(Uri uri)
  {
    return new UploadTask(new File(uri.getPath()), file);
  }

  public FileDownloadTask getFile(File destinationFile)
  {
    return new FileDownloadTask(file, destinationFile);
  }

  public Task<Uri> getDownloadUrl()
  {
    return Tasks.forResult(Uri.fromFile(file));
  }
}
