package com.minotor.birdsillustration.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.minotor.birdsillustration.R;

/**
 * Start of the cloud functions. Signs in under the display name the user types, which is recorded
 * as the uploader of each file, then hands over to UploadFileActivity.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener
{
  private EditText edtDisplayName;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);

    edtDisplayName = findViewById(R.id.edt_display_name);
    findViewById(R.id.btn_sign_in).setOnClickListener(this);

    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    getSupportActionBar().setTitle(R.string.cloud_caught_sight);
  }

  @Override
  public void onClick(View view)
  {
    String displayName = edtDisplayName.getText().toString();
    if(TextUtils.isEmpty(displayName))
    {
      Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_name), Snackbar.LENGTH_SHORT).show();
      return;
    }
    // UploadFileActivity reads the current user when it is created, so sign-in comes first.
    FirebaseAuth.getInstance().signIn(displayName);
    startActivity(new Intent(this, UploadFileActivity.class));
    finish();
  }
}
