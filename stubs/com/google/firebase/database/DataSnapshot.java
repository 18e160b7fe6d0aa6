/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (com.google.firebase:firebase-database),
 * which is not served here: a query's ordered children, or one record mapped back onto the public
 * fields of a class (keys without a field are ignored).
 */
package com.google.firebase.database;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.List;

public class DataSnapshot
{
  private final JSONObject value;
  private final List<DataSnapshot> children;

  DataSnapshot(JSONObject value, List<DataSnapshot> children)
  {
    this.value = value;
    this.children = children;
  }

  public Iterable<DataSnapshot> getChildren()
  {
    return children;
  }

  public <T> T getValue(Class<T> valueType)
  {
    try
    {
      T object = valueType.getConstructor().newInstance();
      for(Field f : valueType.getFields())
      {
        Object v = value.opt(f.getName());
        if(v == null) continue;
        f.set(object, f.getType() == long.class ? ((Number) v).longValue() : v);
      }
      return object;
    }
    catch(ReflectiveOperationException e)
    {
      throw new RuntimeException(e);
    }
  }
}
