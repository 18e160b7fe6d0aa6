/*
 * Lets a signed-in user pick a JSON file from the app's external json folder, upload it to
 * Firebase Storage and then record its details in the Realtime Database. The choose button sets
 * the JSON flag and opens the picker dialog, which calls back onJSonFileSelected; that callback
 * checks the file size, fills the name field and enables upload. The upload button runs
 * uploadFile, which builds a timestamped storage path and reports progress. Once the upload
 * succeeds it resolves the download URL and stores an UploadInfo under a freshly pushed database
 * key.
 */
package com.minotor.birdsillustration.cloud;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.minotor.birdsillustration.JSonFilesRecyclerViewDialogFragment;
import com.minotor.birdsillustration.R;

import java.io.File;

/**
 * Acts as the click handler for its own buttons and as the picker dialog's selection listener, so
 * the dialog reports the chosen file name straight back here.
 */
public class UploadFileActivity extends AppCompatActivity implements View.OnClickListener,
JSonFilesRecyclerViewDialogFragment.JSonFileSelectedListener
{
  private static final int CHOOSING_IMAGE_REQUEST = 1234;
  private static final String TAG = "UploadFileActivity";
  private EditText edtFileName;
  private Button btn_list_json;

  private Button btn_upload;

  private Uri fileUri;

  /**
   * One dialog instance is created with the activity and shown again on every click of the choose
   * button.
   */
  JSonFilesRecyclerViewDialogFragment jsonFilesRecyclerViewDialogFragment = new
      JSonFilesRecyclerViewDialogFragment();

  private DatabaseReference mJSonDatabaseReference;
  FirebaseAuth mAuth = FirebaseAuth.getInstance();
  /**
   * The user is read once, when the activity object is built, so both the button setup and the
   * uploader name use the sign-in state from that moment.
   */
  FirebaseUser user = mAuth.getCurrentUser();

  private Toolbar mToolbar;
  private ProgressBar progressBar;
  private TextView progressMsgTextView;
  private StorageReference fileRef;
  private StorageReference jsonReference;
  /**
   * Stays false until the choose button is clicked; both the storage path and the database write
   * are skipped while it is false.
   */
  private boolean isJSon = false;
  private SharedPreferences mPrefs;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_upload);

    edtFileName = findViewById(R.id.edt_file_name);

    mToolbar = findViewById(R.id.toolbar);

    btn_list_json = findViewById(R.id.btn_list_json);
    btn_upload = findViewById(R.id.btn_upload_file);

    progressBar = findViewById(R.id.progressBar);
    progressBar.setVisibility(View.GONE);
    progressMsgTextView = findViewById(R.id.progress_msg);
    progressMsgTextView.setVisibility(View.GONE);

    mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

    // Upload and the name field stay disabled in both branches until a file within the size limit
    // is picked; only a signed-in user can open the uploads list.
    if(user != null)
    {
      edtFileName.setEnabled(false);
      btn_list_json.setEnabled(true);
      btn_upload.setEnabled(false);
    }
    else
    {
      edtFileName.setEnabled(false);
      btn_list_json.setEnabled(false);
      btn_upload.setEnabled(false);
    }

    setSupportActionBar(mToolbar);
    getSupportActionBar().setTitle(R.string.upload_json_catch_sight);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // The database node and the storage folder share the name "birdsillustration", so entries and
    // files sit under matching roots.
    mJSonDatabaseReference = FirebaseDatabase.getInstance().getReference("birdsillustration");
    jsonReference = FirebaseStorage.getInstance().getReference().child("birdsillustration");
    // Given a value only inside uploadFile, and only when the JSON flag is set.
    fileRef = null;

    findViewById(R.id.btn_choose_json_file).setOnClickListener(this);
    btn_upload.setOnClickListener(this);
    btn_list_json.setOnClickListener(this);

    LinearLayoutManager mJSonLayoutManager = new LinearLayoutManager(this);
    mJSonLayoutManager.setReverseLayout(false);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.login_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The Home/Up button closes this activity
    int id = item.getItemId();
    if(id == android.R.id.home)
    {
      try
      {
        finish();
      }
      catch (Exception e)
      {
        Snackbar.make(findViewById(android.R.id.content), e.toString(), Snackbar.LENGTH_SHORT).show();
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void uploadFile()
  {
    if (fileUri != null)
    {
      // Pre-filled by onJSonFileSelected, but the user may edit it before uploading.
      String fileName = edtFileName.getText().toString();

      if(!validateInputFileName(fileName)) return;

      progressBar.setVisibility(View.VISIBLE);
      progressMsgTextView.setVisibility(View.VISIBLE);
      // Matches the 0–100 percentage computed in the progress listener.
      progressBar.setMax(100);

      // Appending the current millis keeps repeat uploads of one name apart, e.g. "robins" at 1234
      // gives "robins1234.json".
      String uploadTimeStamp = String.valueOf(System.currentTimeMillis());

      if(isJSon)
      {
        fileRef = jsonReference.child(fileName + uploadTimeStamp + ".json");
      }

      fileRef.putFile(fileUri)
          .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>()
          {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot)
            {
              // File uploaded successfully; hide the progress views
              progressBar.setVisibility(View.GONE);
              progressMsgTextView.setVisibility(View.GONE);

              // This is the stored object name, timestamp and extension included, not the raw
              // field text.
              final String sFileName = taskSnapshot.getMetadata().getName();

              // The stored timestamp is the server-side creation time, not the local
              // uploadTimeStamp used in the path.
              final long timestamp = taskSnapshot.getMetadata().getCreationTimeMillis();
              // Left empty when no user is signed in.
              String uploadby = "";
              if(user != null)
              {
                uploadby = user.getDisplayName();
              }
              final String uploadedBy = uploadby;

              // The download URL is resolved asynchronously
              fileRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>()
              {
                @Override
                public void onSuccess(Uri downloadUri)
                {
                  String uri = downloadUri.toString();
                  Log.e(TAG, "Uri: " + uri);
                  Log.e(TAG, "Name: " + sFileName);
                  Log.e(TAG, "UploadedBy: " + uploadedBy);

                  //write to database
                  writeNewUploadInfoToDB(sFileName, uri, uploadedBy, timestamp);
                }
              });

              // Shown as soon as the file upload finishes, before the URL lookup and the database
              // write complete.
              Snackbar.make(findViewById(android.R.id.content), getString(R.string.file_uploaded), Snackbar.LENGTH_SHORT).show();
            }
          })
          .addOnFailureListener(new OnFailureListener()
          {
            @Override
            public void onFailure(@NonNull Exception e)
            {
              progressBar.setVisibility(View.GONE);
              progressMsgTextView.setVisibility(View.GONE);

              Snackbar.make(findViewById(android.R.id.content), e.getMessage(), Snackbar.LENGTH_SHORT).show();
            }
          })
          .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>()
          {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot)
            {
              // The percentage is the share of bytes sent so far, e.g. 512 of 2048 bytes gives
              // 25.0, so the bar shows 25 and the label gets "25" plus the percent string.
              double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
              progressBar.setProgress((int) progress);
              progressMsgTextView.setText(getString(R.string.two_string4, String.valueOf((int) progress), getString(R.string.percent)));
            }
          })
          .addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>()
          {
            @Override
            public void onPaused(UploadTask.TaskSnapshot taskSnapshot)
            {
              System.out.println("Upload is paused!");
            }
          });
    }
    else
    {
      Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_file), Snackbar.LENGTH_SHORT).show();
    }
  }

  private void writeNewUploadInfoToDB(String name, String url, String uploadby, long timestamp)
  {
    UploadInfo info = new UploadInfo(name, url, uploadby, timestamp);

    // push() makes a new unique child key, so every upload adds an entry rather than overwriting
    // one.
    if(isJSon)
    {
      String key = mJSonDatabaseReference.push().getKey();
      mJSonDatabaseReference.child(key).setValue(info);
    }

  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onClick(View view)
  {
    int id = view.getId();
    if (id == R.id.btn_choose_json_file)
    {
      // Set before the permission check, so it stays true even when the user is sent to settings
      // instead of the picker.
      isJSon = true;

      // Runtime permission checks apply only from Android M onward; earlier versions grant it at
      // install time.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
        // Without read permission, send the user to the app settings
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
          // The picker is not shown on this path; the user must tap choose again after granting
          // access.
          startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                   Uri.parse("package:" + getPackageName())));
          return;
        }
      }

      // The dialog reports the chosen name back through onJSonFileSelected.
      jsonFilesRecyclerViewDialogFragment.show(getSupportFragmentManager(), "JSONFILEPICKER");
    }
    else if (id == R.id.btn_upload_file)
    {
      uploadFile();
    }
    else if (id == R.id.btn_list_json)
    {
      startActivity(new Intent(this, JSonUploadsRecyclerViewActivity.class));
    }
  }

  private String getFileExtension(Uri uri)
  {
    ContentResolver cR = getContentResolver();
    MimeTypeMap mime = MimeTypeMap.getSingleton();
    // Maps the MIME type reported by the content resolver to an extension through the platform's
    // MIME table.
    return mime.getExtensionFromMimeType(cR.getType(uri));
  }

  private boolean validateInputFileName(String fileName)
  {
    // Catches null and zero-length names; a name of only spaces still passes.
    if(TextUtils.isEmpty(fileName))
    {
      Snackbar.make(findViewById(android.R.id.content), getString(R.string.input_file_name), Snackbar.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }

  /**
   * Android Q and later use the app-specific external files folder without a mount check. Older
   * versions use the shared storage root only when it is mounted, and otherwise show a message and
   * return null. The mkdirs result is not checked, so callers test exists() themselves.
   */
  private File getThisAppJSonDir()
  {
    File filesDir = null;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    {
      filesDir = new File(getExternalFilesDir(null) + "/com.minotor.birdsillustration/json");
      if (!filesDir.exists())
      {
        filesDir.mkdirs();  // Recursively create the directory if it doesn't exist
      }
    }
    else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      filesDir = new File(Environment.getExternalStorageDirectory() + "/com.minotor.birdsillustration/json");
      if (!filesDir.exists())
      {
        filesDir.mkdirs();  // Recursively create the directory if it doesn't exist
      }
    }
    else
    {
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_sdcard_mounted), Snackbar.LENGTH_SHORT).show();
        return null;
    }
    return filesDir;
  }

  public boolean isOnline()
  {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    // False when there is no active network at all.
    return (netInfo != null && netInfo.isConnectedOrConnecting());
  }

  @Override
  public void onJSonFileSelected(String jSonFileName)
  {
    if(jSonFileName != null)
    {
      // Each call re-runs the directory lookup and mkdirs, and may show the no-sdcard message
      // again.
      if(getThisAppJSonDir() == null) return;
      if(!getThisAppJSonDir().exists()) return;

      File f = new File(getThisAppJSonDir(), jSonFileName);
      // length() is 0 for a file that does not exist, so a missing file passes the size check.
      long length = f.length();

      // 2097152 bytes is 2 × 1024 × 1024, i.e. 2 MiB. A larger file disables upload and clears the
      // name field.
      if(length > 2097152L)
      {
        btn_upload.setEnabled(false);

        edtFileName.setText("");
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.file_size_limit), Snackbar.LENGTH_SHORT).show();
      }
      else
      {
        edtFileName.setEnabled(true);
        btn_list_json.setEnabled(true);
        btn_upload.setEnabled(true);

        // Drops the last five characters, the ".json" of the picked name. A name shorter than five
        // characters throws StringIndexOutOfBoundsException. The upload step then appends the
        // timestamp and ".json" to whatever is left in the field.
        edtFileName.setText(jSonFileName.substring(0, jSonFileName.length() - 5));

        fileUri = Uri.fromFile(f);
      }
    }
  }
}
