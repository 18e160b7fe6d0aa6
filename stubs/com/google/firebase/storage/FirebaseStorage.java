/*
 * Stand-in for Cloud Storage for Firebase's FirebaseStorage (com.google.firebase:firebase-storage),
 * which is not served here. Objects are plain files under <folder>/storage, where <folder> is the
 * system property "firebase.stub.dir", or <java.io.tmpdir>/birdsillustration-cloud when it is not
 * set (the database stand-in uses the same folder). Download urls are file: URIs of those files.
 */
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class FirebaseStorage
{
  private final File root = new File(System.getProperty("firebase.stub.dir",
      new File(System.getProperty("java.io.tmpdir"), "birdsillustration-cloud").getPath()), "storage");

  public static FirebaseStorage getInstance()
  {
    return new FirebaseStorage();
  }

  public StorageReference getReference()
  {
    return new StorageReference(root);
  }

  /** The object that a download url from getDownloadUrl points at. */
  public StorageReference getReferenceFromUrl(String fullUrl)
  {
    return new StorageReference(new File(Uri.parse(fullUrl).getPath()));
  }
}
