/*
 * Stand-in for Cloud Storage for Firebase's StorageTask (com.google.firebase:firebase-storage),
 * which is not served here. Copies a file on the main thread once the caller has added its
 * listeners; the progress listeners then get one snapshot of the whole copy, and the success or
 * failure listeners run on the main thread through the real play-services Task. It never pauses.
 */
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public abstract class StorageTask<ResultT>
{
  private final TaskCompletionSource<ResultT> source = new TaskCompletionSource<>();
  private final List<OnProgressListener<? super ResultT>> progressListeners = new ArrayList<>();

  StorageTask(final File from, final File to)
  {
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          to.getParentFile().mkdirs();
          Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
          ResultT snapshot = snapshot(to, to.length());
          for(OnProgressListener<? super ResultT> listener : progressListeners)
          {
            listener.onProgress(snapshot);
          }
          source.setResult(snapshot);
        }
        catch(IOException e)
        {
          source.setException(e);
        }
      }
    });
  }

  abstract ResultT snapshot(File stored, long bytes);

  public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener)
  {
    source.getTask().addOnSuccessListener(listener);
    return this;
  }

  public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener)
  {
    source.getTask().addOnFailureListener(listener);
    return this;
  }

  public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener)
  {
    progressListeners.add(listener);
    return this;
  }

  public StorageTask<ResultT> addOnPausedListener(OnPausedListener<? super ResultT> listener)
  {
    return this;
  }

  /** Bytes of a copy; all of them once it is done. */
  public static class SnapshotBase
  {
    private final long bytes;

    SnapshotBase(long bytes)
    {
      this.bytes = bytes;
    }

    public long getBytesTransferred()
    {
      return bytes;
    }

    public long getTotalByteCount()
    {
      return bytes;
    }
  }
}
