/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (com.google.firebase:firebase-database),
 * which is not served here: a path in the tree that FirebaseDatabase keeps in a local JSON file.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.UUID;

public class DatabaseReference extends Query
{
  DatabaseReference(String path)
  {
    super(path, null, null, null, Integer.MAX_VALUE);
  }

  public DatabaseReference child(String pathString)
  {
    return new DatabaseReference(path + "/" + pathString);
  }

  /** A child under a new unique key. */
  public DatabaseReference push()
  {
    return child(UUID.randomUUID().toString());
  }

  public String getKey()
  {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /** Stores the value's public fields as the children of this path, replacing what was there. */
  public Task<Void> setValue(Object value)
  {
    try
    {
      JSONObject record = new JSONObject();
      for(Field f : value.getClass().getFields())
      {
        record.put(f.getName(), f.get(value));
      }
      FirebaseDatabase database = FirebaseDatabase.getInstance();
      JSONObject tree = database.read();
      JSONObject node = tree;
      String[] keys = path.split("/");
      for(int i = 0; i < keys.length - 1; i++)
      {
        if(node.optJSONObject(keys[i]) == null) node.put(keys[i], new JSONObject());
        node = node.getJSONObject(keys[i]);
      }
      node.put(keys[keys.length - 1], record);
      database.write(tree);
      return Tasks.forResult(null);
    }
    catch(Exception e)
    {
      return Tasks.forException(e);
    }
  }
}
