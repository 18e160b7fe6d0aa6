/*
 * Stand-in for Firebase Realtime Database's FirebaseDatabase (com.google.firebase:firebase-database),
 * which is not served here. The whole tree of records is one JSON file on this machine:
 * <folder>/database.json, where <folder> is the system property "firebase.stub.dir", or
 * <java.io.tmpdir>/birdsillustration-cloud when it is not set. Storage stand-in uses the same folder.
 */
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FirebaseDatabase
{
  private final File file = new File(System.getProperty("firebase.stub.dir",
      new File(System.getProperty("java.io.tmpdir"), "birdsillustration-cloud").getPath()), "database.json");

  public static FirebaseDatabase getInstance()
  {
    return new FirebaseDatabase();
  }

  public DatabaseReference getReference(String path)
  {
    return new DatabaseReference(path);
  }

  JSONObject read() throws IOException, JSONException
  {
    if(!file.exists()) return new JSONObject();
    return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
  }

  void write(JSONObject tree) throws IOException
  {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), tree.toString().getBytes(StandardCharsets.UTF_8));
  }
}
