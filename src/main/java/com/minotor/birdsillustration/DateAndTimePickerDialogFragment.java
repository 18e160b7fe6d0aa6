package com.minotor.birdsillustration;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Collects a date and a time, then passes them to the target fragment, not the activity. The
 * caller must set a target that implements DateTimePickedListener.
 */
public class DateAndTimePickerDialogFragment extends DialogFragment {
	
	/*
	* This is the DialogFragment which asks the user to pick a date and time
	* for our catch sight date-time.
	*/
	
	//This is the interface whereby user selection is returned.
	public interface DateTimePickedListener {
		void onDateTimePicked(String logDate, String logTime);
	}
	
	private EditText logDateEditText;
	private EditText logTimeEditText;
	private ImageView dateIcon;
	private ImageView timeIcon;
	private Button yesButton;
	private Button cancelButton;

	public DateAndTimePickerDialogFragment() {
		//Empty constructor is required
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.date_time_picker_dialog, container, false);
		
		// Requested before the dialog's content is set, which happens after this method returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		//Retrieve the widgets.
		logDateEditText = v.findViewById(R.id.logdate);
		logTimeEditText = v.findViewById(R.id.logtime);
		dateIcon = v.findViewById(R.id.calendar_icon);
		timeIcon = v.findViewById(R.id.time_icon);
		yesButton = v.findViewById(R.id.yesBtn);
		cancelButton = v.findViewById(R.id.cancelBtn);

		dateIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//1. Get the default date from current equipment clock
				Calendar calendar = Calendar.getInstance(); 
				int yearInt = calendar.get(Calendar.YEAR);
				int monthInt = calendar.get(Calendar.MONTH);
				int dayInt = calendar.get(Calendar.DATE);
				
				//For display formatting
				final DecimalFormat mFormat = new DecimalFormat("00");
				
				// Launch Date Picker Dialog
				DatePickerDialog datePickerDialog = new DatePickerDialog (
						DateAndTimePickerDialogFragment.this.getActivity(), new DatePickerDialog.OnDateSetListener() {
							// The month arrives as 0-11, so index 2 with day 5 gives "YYYY-03-05".
							// That is always 10 characters for a four-digit year.
							public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
								//Ensure you're aware that date is returned as int([0-11]) for month.
								logDateEditText.setText(String.format(""+selectedyear+"-"+mFormat.format(selectedmonth+1)+
										"-"+mFormat.format(selectedday)));
							} 
						}, yearInt, monthInt, dayInt);
			
				//2. Set title for the dialog
				datePickerDialog.setTitle(DateAndTimePickerDialogFragment.this.getString(R.string.catchSight_date));
				//3. Display the dialog
				datePickerDialog.show();
			}
		});

		timeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//1. Get the default time from current equipment clock
				Calendar calendar = Calendar.getInstance();
				int hourInt = calendar.get(Calendar.HOUR_OF_DAY);
				int minutesInt = calendar.get(Calendar.MINUTE);
				int secondsInt = calendar.get(Calendar.SECOND);
				
				//For display formatting
				final DecimalFormat mFormat = new DecimalFormat("00");
				
				// Launch Time Picker Dialog
				//Using the 24-hour time format.
				TimePickerDialog timePickerDialog = new TimePickerDialog (
						DateAndTimePickerDialogFragment.this.getActivity(), new TimePickerDialog.OnTimeSetListener() {
				
							@Override
							public void onTimeSet(TimePicker timepicker, int selectedHour, int selectedMinute) {
								// Seconds are always written as 00, so hour 9 and minute 7 give
								// "09:07:00", which is 8 characters.
								logTimeEditText.setText(mFormat.format(selectedHour)+":"+mFormat.format(selectedMinute)+":00");
							}
						}, hourInt, minutesInt, true);
				
				//2. Set title for the dialog
				timePickerDialog.setTitle(DateAndTimePickerDialogFragment.this.getString(R.string.catchSight_time));
				//3. Show dialog
				timePickerDialog.show();
			}
		});

		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// These lengths match the two formats written by the pickers. Anything else,
				// including empty fields, shows the message and keeps the dialog open.
				if ((logDateEditText.getText().length() == 10) && (logTimeEditText.getText().length() == 8)) {
					// Fails if no target fragment was set or if it does not implement the
					// listener.
					DateTimePickedListener listener = (DateTimePickedListener) getTargetFragment();
					//TO-DO: Check target fragment.
					listener.onDateTimePicked(logDateEditText.getText().toString().trim(), logTimeEditText.getText().toString().trim());
					//Close dialog
					DateAndTimePickerDialogFragment.this.dismiss();
				} else {
					//Let the user know that he/she must select both date and time.
					Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.pick_date_time),
							Snackbar.LENGTH_LONG).show();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DateAndTimePickerDialogFragment.this.dismiss();
			}
		});

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		fillData();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * This has no work, so the resume and configuration hooks leave the entered text as it is.
	 */
	private void fillData() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		fillData();
	}
}
