/*
 * Stand-in for Firebase Realtime Database's Query (com.google.firebase:firebase-database), which is
 * not served here. Reads the children of a path from FirebaseDatabase's local JSON file, ordered by
 * a child's value (missing first, then numbers, then strings; ties by key), kept within
 * startAt/endAt and cut to the last limitToLast of them (a positive limit, as the real one takes).
 * The reply comes on the main thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Builds immutable queries whose single read filters, sorts and trims one path's children from the
 * local JSON file, then replies on the main thread.
 */
public class Query
{
  final String path;
  private final String orderBy;
  private final String start;
  private final String end;
  private final int limit;

  Query(String path, String orderBy, String start, String end, int limit)
  {
    this.path = path;
    this.orderBy = orderBy;
    this.start = start;
    this.end = end;
    this.limit = limit;
  }

  public Query orderByChild(String child)
  {
    return new Query(path, child, start, end, limit);
  }

  public Query startAt(String value)
  {
    return new Query(path, orderBy, value, end, limit);
  }

  public Query endAt(String value)
  {
    return new Query(path, orderBy, start, value, limit);
  }

  public Query limitToLast(int limit)
  {
    if(limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
    return new Query(path, orderBy, start, end, limit);
  }

  public void addListenerForSingleValueEvent(final ValueEventListener listener)
  {
    Runnable reply;
    try
    {
      JSONObject node = FirebaseDatabase.getInstance().read();
      for(String key : path.split("/"))
      {
        node = node.optJSONObject(key);
        if(node == null) node = new JSONObject();
      }
      final JSONObject children = node;
      List<String> keys = new ArrayList<>();
      for(Iterator<String> it = children.keys(); it.hasNext(); )
      {
        String key = it.next();
        Object value = valueOf(children, key);
        if((start == null || compare(value, start) >= 0) && (end == null || compare(value, end) <= 0))
        {
          keys.add(key);
        }
      }
      Collections.sort(keys, new Comparator<String>()
      {
        @Override
        public int compare(String a, String b)
        {
          int c = Query.compare(valueOf(children, a), valueOf(children, b));
          return c != 0 ? c : a.compareTo(b);
        }
      });
      final List<DataSnapshot> snapshots = new ArrayList<>();
      for(String key : keys.subList(Math.max(0, keys.size() - limit), keys.size()))
      {
        snapshots.add(new DataSnapshot(children.optJSONObject(key), null));
      }
      reply = new Runnable()
      {
        @Override
        public void run()
        {
          listener.onDataChange(new DataSnapshot(null, snapshots));
        }
      };
    }
    catch(final Exception e)
    {
      reply = new Runnable()
      {
        @Override
        public void run()
        {
          listener.onCancelled(DatabaseError.fromException(e));
        }
      };
    }
    new Handler(Looper.getMainLooper()).post(reply);
  }

  private Object valueOf(JSONObject children, String key)
  {
    JSONObject child = children.optJSONObject(key);
    return child == null || orderBy == null ? null : child.opt(orderBy);
  }

  private static int compare(Object a, Object b)
  {
    // Booleans and nested objects rank with strings here and are compared by their text, unlike
    // Firebase, which sorts false, then true, before numbers and puts objects after strings.
    int rankA = a == null ? 0 : a instanceof Number ? 1 : 2;
    int rankB = b == null ? 0 : b instanceof Number ? 1 : 2;
    if(rankA != rankB) return rankA - rankB;
    if(rankA == 1) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    return rankA == 0 ? 0 : String.valueOf(a).compareTo(String.valueOf(b));
  }
}
