/*
 * Lists upload records from the Firebase Realtime Database node "birdsillustration" in a
 * RecyclerView grid, and downloads the file of a tapped record from Firebase Storage into an app
 * JSON folder. The list is filled in one of two ways: the newest N records by timeStamp, taken
 * from the count field and its plus and minus buttons, or the records whose name starts with the
 * keyword field's text. Both ways clear the shared uploadList and rebuild the adapter. Taps come
 * in through onInterceptTouchEvent, which feeds a gesture detector; its single-tap handler finds
 * the row under the touch and calls onClick, which checks the file name against the target folder
 * and drives the progress bar.
 */
package com.minotor.birdsillustration.cloud;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.minotor.birdsillustration.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Touches reach this activity as an item touch listener, and onClick is invoked for the row view
 * found under a confirmed single tap.
 */
public class JSonUploadsRecyclerViewActivity extends AppCompatActivity
										implements  RecyclerView.OnItemTouchListener,
                                                    View.OnClickListener
{

	// 類別裡宣告一些共用變數
	List<UploadInfo> uploadList; //實體陣列 用於在adapter參數
	RecyclerView recyclerView;

	private RecyclerView.LayoutManager mLayoutManager;
	/**
	 * Swapped for a new instance after every database read instead of being notified of changes.
	 */
	private UploadsRecyclerViewAdapter adapter = null;
    private GestureDetectorCompat gestureDetector;

	private Toolbar mToolbar;
	DatabaseReference mDatabaseReference;
	private SharedPreferences mPrefs;

    /**
     * Hidden at start, shown when a download begins, and hidden again on success, on failure or
     * when the file name is rejected.
     */
    private ProgressBar pb;
	private String groupName;

	private ImageView lessBtn;
	private ImageView moreBtn;
	private ImageView refreshBtn1;
    private ImageView refreshBtn2;
	/**
	 * Holds how many of the newest records to load; any edit that leaves it non-empty reloads the
	 * list through its TextWatcher.
	 */
	private EditText countsEditText;
	/**
	 * Holds a name prefix; every edit reruns the prefix query.
	 */
	private EditText keywordEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rv_uploads);

		uploadList =  new ArrayList<UploadInfo>();

		recyclerView = findViewById(R.id.recycler_view);
		lessBtn = findViewById(R.id.lessBtn);
		moreBtn = findViewById(R.id.moreBtn);

		refreshBtn1 = findViewById(R.id.refreshBtn1);
		refreshBtn2 = findViewById(R.id.refreshBtn2);

		countsEditText = findViewById(R.id.et_counts);
		keywordEditText = findViewById(R.id.key_string);

        pb = findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		mToolbar = findViewById(R.id.toolbar);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		groupName = mPrefs.getString("DEFAULTGROUP", "taiwan");

		setSupportActionBar(mToolbar);
		getSupportActionBar().setTitle(R.string.list_json_file);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//用一方法來初始化 layout manager
		setRecyclerViewLayoutManager();

		// 主要是要讓recyclerView 知道"當觸發-此元件的事件時，要呼叫哪個類別的哪個方法"
		recyclerView.addOnItemTouchListener(this); //呼叫本類別裡下面攔截觸控事件的方法

		// Built over the still-empty list so the RecyclerView has an adapter before the first
		// query answers.
		adapter = new UploadsRecyclerViewAdapter(this, uploadList);

		recyclerView.setAdapter(adapter);

		// Created here, before any touch can reach onInterceptTouchEvent, which uses it.
		gestureDetector = new GestureDetectorCompat(this, new UploadsRecyclerViewOnGestureListener());

		countsEditText.setEnabled(true);

		fillData(20);

		lessBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps the count down by one with a floor of 1, and turns an empty field into
				// "1". Because setText fires the count TextWatcher, "5" becomes "4" and the four
				// newest records are loaded.
				if (countsEditText.getText().toString().length()>=1) {
					int counts = Integer.parseInt(countsEditText.getText().toString().trim() );
					if (counts<=1) {
						countsEditText.setText("1");
					} else {
						countsEditText.setText(String.valueOf(counts-1));
					}
				} else if (countsEditText.getText().toString().length()==0) {
					countsEditText.setText("1");
				}
			}
		});

		lessBtn.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				// Steps down by ten with a floor of 1, so "25" becomes "15" and "8" becomes "1".
				// Returning true consumes the long press so no click follows.
				if (countsEditText.getText().toString().length()>=1) {
					int counts = Integer.parseInt(countsEditText.getText().toString().trim() );
					if (counts<=10) {
						countsEditText.setText("1");
					} else {
						countsEditText.setText(String.valueOf(counts-10));
					}
				} else if (countsEditText.getText().toString().length()==0) {
					countsEditText.setText("1");
				}
				return true;
			}
		});


		moreBtn.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				// Steps up by ten with no upper bound, so "25" becomes "35".
				if (countsEditText.getText().toString().length()>=1) {
					int counts = Integer.parseInt(countsEditText.getText().toString().trim() );
					countsEditText.setText(String.valueOf(counts+10));
				} else if (countsEditText.getText().toString().length()==0) {
					countsEditText.setText("1");
				}
				return true;
			}
		});

		moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (countsEditText.getText().toString().length()>=1) {
					int counts = Integer.parseInt(countsEditText.getText().toString().trim() );
					countsEditText.setText(String.valueOf(counts+1));
				} else if (countsEditText.getText().toString().length()==0) {
					countsEditText.setText("1");
				}
			}
		});

		refreshBtn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads with the current count; an empty field does nothing.
				if (countsEditText.getText().toString().length()>=1) {
					int counts = Integer.parseInt(countsEditText.getText().toString().trim() );
					fillData(counts);
				}
			}
		});

		refreshBtn1.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v){
				// Toggles whether the count field can be typed into; the plus and minus buttons
				// still change it, because setText works on a disabled EditText.
				if (countsEditText.isEnabled()) {
					countsEditText.setEnabled(false);
				} else {
					countsEditText.setEnabled(true);
				}
				return true;
			}
		});

		refreshBtn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyword = keywordEditText.getText().toString();
				fillData(keyword);
			}
		});

		keywordEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each keystroke runs its own query, so typing "owl" sends three. Each answer
				// clears and refills the list, so the list shows whichever answer arrives last.
				String keyword = keywordEditText.getText().toString();
				fillData(keyword);
			}
		});

		countsEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field is skipped, so clearing the text keeps the current list.
				if (countsEditText.getText().toString().length()>=1) {
					int counts = Integer.parseInt(countsEditText.getText().toString().trim() );
					fillData(counts);
				}

			}
		});
	}

	/**
	 * Loads the last counts children when ordered by timeStamp, which are the newest. Children
	 * come back in query order, so the list runs oldest to newest.
	 */
	private void fillData(int counts) {
		// limitToLast takes only a positive count, so a count of 0 leaves the current list in place.
		if (counts < 1) return;
		mDatabaseReference = FirebaseDatabase.getInstance().getReference("birdsillustration");

		//使用addListenerForSingleValueEvent方法從資料庫讀取內容
		mDatabaseReference.orderByChild("timeStamp").limitToLast(counts).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot snapshot) {
				// Clearing happens inside the callback, not before the query, so the old rows stay
				// on screen until new data arrives.
				uploadList.clear(); //每一次讀取資料庫之前都要清除舊資料
				for (DataSnapshot postSnapshot : snapshot.getChildren()) {
					UploadInfo uploadInfo = postSnapshot.getValue(UploadInfo.class); //獲取到上傳資訊物件
					uploadList.add(uploadInfo); //把從資料庫讀取到的物件加到castom Adapter陣列裡
				}
				// The adapter is recreated over the same list object, so row positions in onClick
				// keep indexing uploadList directly.
				adapter = new UploadsRecyclerViewAdapter(JSonUploadsRecyclerViewActivity.this, uploadList);
                recyclerView.setAdapter(adapter);
			}

			@Override
			public void onCancelled(@NonNull DatabaseError error) {
				// On a failed read the list is left as it was and only the error message is shown.
				Snackbar.make(findViewById(android.R.id.content), error.getMessage(), Snackbar.LENGTH_LONG).show();
			}
		});
	}

	private void fillData(String keyword) {
		mDatabaseReference = FirebaseDatabase.getInstance().getReference("birdsillustration");

		//使用addListenerForSingleValueEvent方法從資料庫讀取內容，依名稱前綴查詢
		mDatabaseReference.orderByChild("name").startAt(keyword).endAt(keyword + "\uf8ff").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot snapshot) {
				uploadList.clear(); //每一次讀取資料庫之前都要清除舊資料
				for (DataSnapshot postSnapshot : snapshot.getChildren()) {
					UploadInfo uploadInfo = postSnapshot.getValue(UploadInfo.class); //獲取到上傳資訊物件
					uploadList.add(uploadInfo); //把從資料庫讀取到的物件加到castom Adapter陣列裡
				}
				adapter = new UploadsRecyclerViewAdapter(JSonUploadsRecyclerViewActivity.this, uploadList);
                recyclerView.setAdapter(adapter);
			}

			@Override
			public void onCancelled(@NonNull DatabaseError error) {
				Snackbar.make(findViewById(android.R.id.content), error.getMessage(), Snackbar.LENGTH_LONG).show();
			}
		});
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this activity.
            case android.R.id.home:
				try{
					finish();
				} catch (Exception e){
					Snackbar.make(findViewById(android.R.id.content), e.toString(), Snackbar.LENGTH_LONG).show();
				}
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	// 以下為攔截觸控事件的方法
	@Override
	public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
		// Every touch is passed to the detector; returning false lets the RecyclerView keep
		// handling scrolls itself.
		this.gestureDetector.onTouchEvent(e); //讓recyclerView.OnItemTouchListener也能被activity接受

		return false;
	}

	/**
	 * RecyclerView calls this only after onInterceptTouchEvent returns true, which never happens
	 * here.
	 */
	@Override public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {}

	@Override //攔截觸控事件的方法 需要實作
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

	@Override
	public void onClick(View view) {
		// Only a row whose root view has the cv_container id starts a download.
		if (view.getId() == R.id.cv_container) {
			pb.setVisibility(View.VISIBLE);

			// The layout position of the tapped child is used as an index into uploadList, which
			// the adapter was built from.
			int itemPosition = recyclerView.getChildLayoutPosition(view); //recyclerView 接收誰產生的事件寫在 adapter上的。這裡接收到view
			UploadInfo uploadInfo = uploadList.get(itemPosition);
			String fileName = uploadInfo.name;
			StorageReference storageReference = FirebaseStorage.getInstance().getReferenceFromUrl(uploadInfo.url);

			File localFile;
			try {
				// A name that resolves outside the JSON folder, such as "../a.json", throws here;
				// the progress bar is hidden and the message is shown instead.
				localFile = resolveInDir(getThisAppJSonDir(), fileName);
			} catch (IOException exception) {
				pb.setVisibility(View.GONE);

				Snackbar.make(findViewById(android.R.id.content), exception.toString(), Snackbar.LENGTH_LONG).show();
				return;
			}

			// Writes the remote object into localFile; the success, failure and progress listeners
			// are all registered on the same task.
			storageReference.getFile(localFile)
					.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
						@Override
						public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
							pb.setVisibility(View.GONE);

							Snackbar.make(findViewById(android.R.id.content), getString(R.string.json_file_downloaded), Snackbar.LENGTH_LONG).show();
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception exception) {
							pb.setVisibility(View.GONE);

							Snackbar.make(findViewById(android.R.id.content), exception.toString(), Snackbar.LENGTH_LONG).show();
						}
					})
					.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
						@Override
						public void onProgress(FileDownloadTask.TaskSnapshot snapshot) {
							// Converts bytes to a percentage: 512 of 2048 bytes gives 25.0, which
							// is shown as 25. A total of 0 gives NaN or infinity rather than an
							// exception.
							double progress = (100.0 * snapshot.getBytesTransferred()) / snapshot.getTotalByteCount();
							pb.setProgress((int)progress);
						}
					});
		}
	}

    /* inner class = gesture handler */
    private class UploadsRecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Returns null when the tap lands on empty space between or after rows.
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());

            if (view != null) {
                onClick(view);
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            recyclerView.findChildViewUnder(e.getX(), e.getY());
        }
    } /* end inner class */

    /**
     * Swaps in a grid layout sized to the current orientation while keeping the first fully
     * visible item in view. The cast is valid because this method is the only place that sets a
     * layout manager.
     */
    private void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scrool position
        if (recyclerView.getLayoutManager() != null) {
            scrollPosition = ((GridLayoutManager) recyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
        // Landscape gets two columns and portrait one, so the same item is on screen after
        // rotation.
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            mLayoutManager = new GridLayoutManager(this, 2); // 2 -> grid has two columns
        } else {
            mLayoutManager = new GridLayoutManager(this, 1); // 1 -> grid has one column
        }

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.scrollToPosition(scrollPosition);
    }

    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Canonicalizes both paths and accepts the file only if its path starts with the base path
     * plus a separator. With base /x/json, the name "../a.json" resolves to /x/a.json and is
     * rejected. The added separator stops /x/json2/a from passing as a prefix of /x/json. A name
     * of "" or "." resolves to the base itself and is also rejected.
     */
    private File resolveInDir(File baseDir, String name) throws IOException {
        File file = new File(baseDir, name);
        String basePath = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * On API 29 and above the folder sits under the app's external files dir. Below that it sits
     * under the shared external root, but only if storage is mounted. Otherwise a message is shown
     * and null is returned, and resolveInDir then checks the name against the process working
     * directory instead.
     */
    private File getThisAppJSonDir() { //目的是直接存取檔案方便下一步建立檔案
		// If the phone reports itself API 29
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			File storeLocation = new File(getExternalFilesDir(null) + "/com.minotor.birdsillustration/json");

			if(!storeLocation.exists()) {
				storeLocation.mkdirs();
			}

			return storeLocation;

		} else if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File storeLocation = new File(Environment.getExternalStorageDirectory()  + "/com.minotor.birdsillustration/json");

			if(!storeLocation.exists()) {
				storeLocation.mkdirs();
			}

			return storeLocation;

		} else {
			Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_sdcard_mounted), Snackbar.LENGTH_LONG).show();
		}

		return null;
	}

}
