/*
 * Holds the record of one upload (stored name, download URL, uploader name and creation millis),
 * which the Realtime Database maps to and from its public field names.
 */
package com.minotor.birdsillustration.cloud;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class UploadInfo
{
  public String name;
  public String url;
  public String uploadby;
  public long timeStamp;

  public UploadInfo()
  {
    // Default constructor required for calls to DataSnapshot.getValue(UploadInfo.class)
  }

  public UploadInfo(String name, String url, String uploadby, long timeStamp)
  {
    this.name = name;
    this.url = url;
    this.uploadby = uploadby;
    this.timeStamp = timeStamp;
  }
}
