/*
 * Shows a form for creating or editing one stored item and writes it back through ItemsDBAdapter.
 * onCreate opens the adapter, binds the text fields and eight checkboxes, and works out the row id
 * from saved state or the launching intent. populateFields then copies that row into the views.
 * Pressing the save button runs saveState, which turns the views back into column values and calls
 * insertItem or updateItem before closing the screen. The adapter stays open from onCreate until
 * onDestroy, and every query and write in between uses it.
 */
package com.minotor.birdsillustration;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.minotor.birdsillustration.database.ItemsDBAdapter;

public class ItemEditorActivity extends AppCompatActivity {

    // Database
    private ItemsDBAdapter itemsDBHelper;
    /**
     * Row being edited; null means a new item, so saveState inserts instead of updating, then
     * stores the id that insertItem returns.
     */
    private Long mRowId;
    private EditText nameEditText;
    private EditText aliasEditText;
    private EditText descriptionEditText;
    private CheckBox cbCaughtSight;
    private CheckBox cbIsFavorite;
    private CheckBox cbIsRecognizable;
    private CheckBox cbIsWaterBirds;
    private CheckBox cbIsLandBirds;
    private CheckBox cbIsCommon;
    private CheckBox cbIsEndemicSpecies;
    private CheckBox cbIsEndemicSubspecies;

    private FloatingActionButton fabSave;

    // Image
    private String imageFileName = null;

    private Toolbar mToolbar;

    // Values from edited state
    private Integer hasCoverPhoto = 0;

    private static final int LOCATION_REQUEST = 44;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.item_editor_main);

        // Open database
        itemsDBHelper = new ItemsDBAdapter(this);
        // Must be opened before populateFields runs below, because that method queries through
        // this adapter.
        itemsDBHelper.open();

        // Register all fields
        nameEditText = findViewById(R.id.name);
        aliasEditText = findViewById(R.id.alias);
        cbIsWaterBirds = findViewById(R.id.cb_isWaterBird);
        cbIsLandBirds = findViewById(R.id.cb_isLandBird);
        cbIsCommon = findViewById(R.id.cb_isCommon);
        cbIsEndemicSpecies = findViewById(R.id.cb_endemic_species);
        cbIsEndemicSubspecies = findViewById(R.id.cb_endemic_subspecies);
        cbCaughtSight = findViewById(R.id.cb_caughtSight);
        cbIsFavorite = findViewById(R.id.cb_isFavorite);
        cbIsRecognizable = findViewById(R.id.cb_isRecognizable);
        descriptionEditText = findViewById(R.id.description);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.item_editor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // An id kept in the saved instance state takes priority, and the intent extras are
        // consulted only when none was saved.
        mRowId = (savedInstanceState == null) ? null :
                (Long) savedInstanceState.getSerializable("_id");
        if (mRowId == null) {
            Bundle extras = getIntent().getExtras();
            // Bundle.getLong returns 0 when the key is absent, so any non-null extras bundle
            // yields a non-null id, even one without "_id".
            mRowId = extras != null ? extras.getLong("_id") : null;
        }

        // Runs only after every view is bound and the database is open, since it writes into those
        // views.
        populateFields();

        fabSave = findViewById(R.id.fab_save);
        fabSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveState();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the adapter opened in onCreate; the null check covers an onCreate that stopped
        // before assigning it.
        if (itemsDBHelper != null)
            itemsDBHelper.close();
    }

    /**
     * Returns true without inflating anything, so the toolbar offers only the up arrow enabled in
     * onCreate.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow simply finishes the activity, discarding unsaved edits, and returns
            // true to consume the event.
            case android.R.id.home:
                try {
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void populateFields() {
        if (mRowId != null) {
            Cursor itemCursor = null;
            try {
                itemCursor = this.itemsDBHelper.getItem(mRowId);
                // When the id matches no row, moveToFirst fails and every field keeps its layout
                // default.
                if (itemCursor != null && itemCursor.moveToFirst()) {

                    // getColumnIndexOrThrow raises IllegalArgumentException for a missing column,
                    // which neither catch clause below handles.
                    String name = itemCursor.getString(
                            itemCursor.getColumnIndexOrThrow("name"));
                    String alias = itemCursor.getString(
                            itemCursor.getColumnIndexOrThrow("alias"));
                    Integer caughtSight = itemCursor.getInt(
                            itemCursor.getColumnIndexOrThrow("caughtSight"));
                    Integer isBird = itemCursor.getInt(
                            itemCursor.getColumnIndexOrThrow("isBird"));
                    Integer isButterfly = itemCursor.getInt(
                            itemCursor.getColumnIndexOrThrow("isButterfly"));
                    Integer isInsect = itemCursor.getInt(
                            itemCursor.getColumnIndexOrThrow("isInsect"));
                    Integer isNative = itemCursor.getInt(
                            itemCursor.getColumnIndexOrThrow("isNative"));
                    Integer isWoody = itemCursor.getInt(
                            itemCursor.getColumnIndexOrThrow("isWoody"));
                    Integer isShrub = itemCursor.getInt(
                            itemCursor.getColumnIndexOrThrow("isShrub"));
                    Integer isVine = itemCursor.getInt(
                            itemCursor.getColumnIndexOrThrow("isVine"));
                    Integer isHerb = itemCursor.getInt(
                            itemCursor.getColumnIndexOrThrow("isHerb"));
                    Integer isEdible = itemCursor.getInt(
                            itemCursor.getColumnIndexOrThrow("isEdible"));
                    Integer isFavorite = itemCursor.getInt(
                            itemCursor.getColumnIndexOrThrow("isFavorite"));
                    Integer isRecognizable = itemCursor.getInt(
                            itemCursor.getColumnIndexOrThrow("isRecognizable"));
                    // Kept in a field rather than a view so saveState can write the stored value
                    // back unchanged; a new item keeps the initial 0.
                    hasCoverPhoto = itemCursor.getInt(
                            itemCursor.getColumnIndexOrThrow("hasCoverPhoto"));
                    String description = itemCursor.getString(
                            itemCursor.getColumnIndexOrThrow("description"));
                    // Kept so that updateItem writes the same image name back.
                    imageFileName = itemCursor.getString(
                            itemCursor.getColumnIndexOrThrow("image"));


                    nameEditText.setText(name);
                    aliasEditText.setText(alias);
                    descriptionEditText.setText(description);
                    // Each checkbox reflects a column as named in the inline comments, e.g. isBird
                    // drives cbIsWaterBirds and isButterfly drives cbIsLandBirds. Only the value 1
                    // checks a box, so a stored 2 or 0 both leave it unchecked.
                    if (isBird == 1) { // isBird
                        cbIsWaterBirds.setChecked(true);
                    } else {
                        cbIsWaterBirds.setChecked(false);
                    }

                    if (isButterfly == 1) { // isButterfly
                        cbIsLandBirds.setChecked(true);
                    } else {
                        cbIsLandBirds.setChecked(false);
                    }

                    if (isWoody == 1) { // isWoody
                        cbIsCommon.setChecked(true);
                    } else {
                        cbIsCommon.setChecked(false);
                    }

                    if (isNative == 1) { // isNative
                        cbIsEndemicSpecies.setChecked(true);
                    } else {
                        cbIsEndemicSpecies.setChecked(false);
                    }

                    if (isInsect == 1) { // isInsect
                        cbIsEndemicSubspecies.setChecked(true);
                    } else {
                        cbIsEndemicSubspecies.setChecked(false);
                    }

                    if (caughtSight == 1) { // caughtSight
                        cbCaughtSight.setChecked(true);
                    } else {
                        cbCaughtSight.setChecked(false);
                    }

                    if (isFavorite == 1) { // isFavorite
                        cbIsFavorite.setChecked(true);
                    } else {
                        cbIsFavorite.setChecked(false);
                    }

                    if (isRecognizable == 1) { // isRecognizable
                        cbIsRecognizable.setChecked(true);
                    } else {
                        cbIsRecognizable.setChecked(false);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed on every path, including after a caught SQLException.
                if (itemCursor != null)
                    itemCursor.close();
            }
        }
    }

    // -------------------------Save state

    private void saveState() {

        // Only a zero-length name is rejected, so a name of just spaces is saved. The early return
        // leaves the activity open with nothing written.
        if (nameEditText.getText().length() == 0) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_name), Snackbar.LENGTH_LONG).show();
            return;
        };

        String name = nameEditText.getText().toString();
        String alias = aliasEditText.getText().toString();
        String description = descriptionEditText.getText().toString();
        // Each checkbox becomes 1 or 0, using the same checkbox-to-column pairing that
        // populateFields reads, so a load followed by a save keeps those columns unchanged.
        Integer isBird = cbIsWaterBirds.isChecked() ? 1 : 0;
        Integer isButterfly = cbIsLandBirds.isChecked() ? 1 : 0;
        Integer isInsect = cbIsEndemicSubspecies.isChecked() ? 1 : 0;
        Integer isWoody = cbIsCommon.isChecked() ? 1 : 0;
        Integer isNative = cbIsEndemicSpecies.isChecked() ? 1 : 0;
        Integer isFavorite = cbIsFavorite.isChecked() ? 1 : 0;
        Integer isRecognizable = cbIsRecognizable.isChecked() ? 1 : 0;
        Integer caughtSight = cbCaughtSight.isChecked() ? 1 : 0;

        // A null id means no row exists yet. Four argument positions get a literal 0 instead of a
        // checkbox value in both this call and the update below.
        if (mRowId == null) {
            try {
                // Passes null for the image argument, whereas the update path passes
                // imageFileName. On success the returned id is stored and the activity finishes.
                mRowId = itemsDBHelper.insertItem(name, alias, caughtSight, isBird, isButterfly, isInsect, isWoody,0, 0,
                        0, isNative, 0, isFavorite, isRecognizable, hasCoverPhoto, description, null);
                Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.saved), Snackbar.LENGTH_LONG).show();
                finish();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Writes over the row loaded in populateFields. If an SQLException is caught,
                // finish is skipped, so the form stays open with the user's input.
                itemsDBHelper.updateItem(mRowId, name, alias, caughtSight, isBird, isButterfly, isInsect, isWoody,0, 0,
                        0, isNative, 0, isFavorite, isRecognizable, hasCoverPhoto, description, imageFileName);
                Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.updated), Snackbar.LENGTH_LONG).show();
                finish();

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only delegates to the superclass; no request code is handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
