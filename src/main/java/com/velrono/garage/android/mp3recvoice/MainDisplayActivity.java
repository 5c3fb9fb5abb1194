/*
 * Runs the main recording screen: it starts, pauses, resumes, cancels and finishes recordings by
 * starting and stopping VoiceRecorderService, while a Timer refreshes an elapsed-time label from
 * GlobalVariables.updatedTime. State is shared with the service through GlobalVariables:
 * isRecording decides whether a start tap starts or stops, fileNames holds the segment files
 * recorded so far, and mRecMicToMp3 is stopped before merging. On Finish, a background thread
 * joins the segments pairwise in list order into one file and then clears the list. Cancel deletes
 * the segments instead. The back key opens a rating dialog rather than leaving directly.
 */
package com.velrono.garage.android.mp3recvoice;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cymevel.common.Constants;
import com.cymevel.common.GlobalFunction;
import com.cymevel.common.GlobalVariables;
import com.cymevel.services.VoiceRecorderService;
import com.cymevel.voicerecorder.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen of VoiceRecorderPro App
 */
public class MainDisplayActivity extends Activity {

	/**
	 * activity holds this instance so the TimerTask, which runs on the Timer's own thread, can
	 * reach runOnUiThread; context holds the application context.
	 */
	private Activity activity;
	private Context context;

	private TextView tvTimeRecorder;
	private TextView tvStartRecording, tvRecordings, tvResume, tvCancel,
			tvFinish;

	/**
	 * Null before the first startTimer call and again after stopTimer.
	 */
	private Timer timer;
	private ImageButton btnStart;

	/**
	 * Linear display buttons when recording
	 */
	private LinearLayout linearRecording;

	/***
	 * Linear display buttons when start voice recorder
	 */
	private LinearLayout linearRecord;

	public static int oneTimeOnly = 0;

	/**
	 * Holds the merge thread most recently started by createThread.
	 */
	private Thread thread;

	private AdView mAdView;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_display);

		context = getApplicationContext();
		activity = this;
		// Find View By Id
		tvTimeRecorder = (TextView) findViewById(R.id.time_recoder_tv);
		tvStartRecording = (TextView) findViewById(R.id.tvStartRecording);
		tvRecordings = (TextView) findViewById(R.id.tvRecordings);
		tvResume = (TextView) findViewById(R.id.tvResume);
		tvFinish = (TextView) findViewById(R.id.tvFinish);
		tvCancel = (TextView) findViewById(R.id.tvCancel);
		btnStart = (ImageButton) findViewById(R.id.btnStart);
		linearRecord = (LinearLayout) findViewById(R.id.linearRecord);
		linearRecording = (LinearLayout) findViewById(R.id.linearRecording);

		// The recordings folder is created on every launch, before any button can start a
		// recording.
		GlobalFunction.createFolder();

		tvRecordings.setOnClickListener(tvRecordingsOnClick);
		tvStartRecording.setOnClickListener(tvStartRecordingOnClick);

		// Check is service running
		if (isMyServiceRunning(VoiceRecorderService.class)) {
			// Show icon is recording
			Drawable img = getResources().getDrawable(R.drawable.circle_red);

			// When the service is already running, the screen is rebuilt in the recording state,
			// with the red icon, the Pause label and the recording buttons.
			tvStartRecording.setCompoundDrawablesWithIntrinsicBounds(img,
					null, null, null);

			// The Pause label makes the next tap on tvResume act as a pause.
			tvResume.setText(Constants.pause);

			linearRecord.setVisibility(View.GONE);
			linearRecording.setVisibility(View.VISIBLE);

		} else {
			// Show icon is idel
			Drawable img = getResources().getDrawable(R.drawable.icon);

			tvStartRecording.setCompoundDrawablesWithIntrinsicBounds(img, null,
					null, null);
			linearRecord.setVisibility(View.VISIBLE);
			linearRecording.setVisibility(View.GONE);
		}

		// Set listener to widgets

		tvCancel.setOnClickListener(tvCancelOnClick);
		tvResume.setOnClickListener(tvResumeOnClick);
		tvFinish.setOnClickListener(tvFinishOnClick);
		btnStart.setOnClickListener(btnStartOnClick);

		mAdView = (AdView) findViewById(R.id.ad_view);
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("C632923127B720102E51A9C92CCB525E").build();
		mAdView.loadAd(adRequest);

	}

	/**
	 * Check service is running or is not running
	 * 
	 * @param serviceClass
	 * @return true || false
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		// Scans every running service that ActivityManager reports (Integer.MAX_VALUE puts no
		// limit on the count) and matches on the fully qualified class name.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the bytes of filePath1 followed by those of filePath2, both read from
	 * Constants.folderPath, into a new file named from the current date-time plus the mp3 suffix.
	 * The two inputs are deleted only after the copy loop ends without an IOException. The new
	 * name is returned even when opening or copying fails.
	 */
	private String mergeFileMP3(String filePath1, String filePath2) {
		String filePath3 = GlobalFunction.getCurrentDateTime()
				+ Constants.mp3;

		try {
			// create a new file input stream
			FileInputStream fis1 = new FileInputStream(Constants.folderPath
					+ "/" + filePath1);
			FileInputStream fis2 = new FileInputStream(Constants.folderPath
					+ "/" + filePath2);
			// create a sequence input stream
			SequenceInputStream sis = new SequenceInputStream(fis1, fis2);

			// create a new file output stream

			FileOutputStream fos = new FileOutputStream(new File(
					Constants.folderPath + "/" + filePath3));

			// reads till the end of stream
			int temp;
			try {
				// SequenceInputStream moves on to fis2 when fis1 ends, so -1 comes only after the
				// second file is exhausted.
				while ((temp = sis.read()) != -1) {
					// writes to file
					fos.write(temp);
				}
				sis.close();
				fos.close();
				// Both inputs are deleted only after the streams are closed.
				GlobalFunction.deleteFileInSDcard(Constants.folderPath + "/"
						+ filePath1);
				GlobalFunction.deleteFileInSDcard(Constants.folderPath + "/"
						+ filePath2);

			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return filePath3;
	}

	/**
	 * Event button start is clicked
	 */
	private View.OnClickListener btnStartOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			startRecording();

		}
	};

	/**
	 * Event button Recordings is clicked
	 */
	private View.OnClickListener tvRecordingsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(),
					ListVoiceRecoderActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Does the same thing as btnStart, so either control toggles recording.
	 */
	private View.OnClickListener tvStartRecordingOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			startRecording();
		}
	};

	/**
	 * Branches on GlobalVariables.isRecording without changing it. When false, it starts the
	 * service and timer and shows the recording buttons. When true, it stops the service and
	 * timer, resets the time label and timeSwapBuff, and returns to the idle layout.
	 */
	private void startRecording() {
		if (!GlobalVariables.isRecording) {
			// Show icon is recording
			Drawable img = getResources().getDrawable(R.drawable.circle_red);

			tvStartRecording.setCompoundDrawablesWithIntrinsicBounds(img,
					null, null, null);
			Intent intent = new Intent(getApplicationContext(),
					VoiceRecorderService.class);
			startService(intent);

			startTimer();

			linearRecord.setVisibility(View.GONE);
			linearRecording.setVisibility(View.VISIBLE);

			tvResume.setText(Constants.pause);

		} else {
			// Show icon is idel
			Drawable img = getResources().getDrawable(R.drawable.icon);

			tvStartRecording.setCompoundDrawablesWithIntrinsicBounds(img,
					null, null, null);

			tvTimeRecorder.setText(getString(R.string.time_start));
			Intent intent = new Intent(getApplicationContext(),
					VoiceRecorderService.class);
			stopService(intent);
			GlobalVariables.timeSwapBuff = 0L;

			stopTimer();

			linearRecord.setVisibility(View.VISIBLE);
			linearRecording.setVisibility(View.GONE);
		}

	}

	/**
	 * Event button Resume, Pause is clicked
	 */
	private View.OnClickListener tvResumeOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The label text is the pause state: text equal to Constants.resume means recording is
			// paused, so a tap restarts the service and the timer.
			if (tvResume.getText().equals(Constants.resume)) {
				Drawable img = getResources()
						.getDrawable(R.drawable.circle_red);

				tvStartRecording.setCompoundDrawablesWithIntrinsicBounds(img, null,
						null, null);
				// Action resume recording
				Intent intent = new Intent(getApplicationContext(),
						VoiceRecorderService.class);
				startService(intent);

				startTimer();

				tvResume.setText(Constants.pause);
			} else {
				// Action pause recording
				tvResume.setText(Constants.resume);
				// A pause stops the service but leaves GlobalVariables.fileNames intact, so a
				// later Finish still merges everything recorded before the pause.
				finishRecording();
			}

		}
	};

	/**
	 * Event button Finish is clicked
	 */
	private View.OnClickListener tvFinishOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finishRecording();
			// stopService() returns before the service is destroyed; the merge thread first waits
			// for the recorder to close the last segment.
			createThread();
			linearRecord.setVisibility(View.VISIBLE);
			linearRecording.setVisibility(View.GONE);
			GlobalVariables.isResume = false;
		}
	};

	/**
	 * Shared by pause, finish and cancel. It stops the service and the timer and resets the label
	 * to time_start, but leaves the layout and the file list to the caller.
	 */
	private void finishRecording() {
		// Action finish recording
		// Show icon is idel
		Drawable img = getResources().getDrawable(R.drawable.icon);

		tvStartRecording.setCompoundDrawablesWithIntrinsicBounds(img, null,
				null, null);

		tvTimeRecorder.setText(getString(R.string.time_start));
		Intent intent = new Intent(getApplicationContext(),
				VoiceRecorderService.class);
		stopService(intent);
		GlobalVariables.timeSwapBuff = 0L;

		stopTimer();
	}

	/**
	 * Event button Cancel is clicked
	 */
	private View.OnClickListener tvCancelOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finishRecording();

			// Every recorded segment is deleted, and the list is emptied so no later merge sees
			// these names.
			for (int i = 0; i < GlobalVariables.fileNames.size(); i++) {
				GlobalFunction.deleteFileInSDcard(Constants.folderPath + "/"
						+ GlobalVariables.fileNames.get(i));
			}

			GlobalVariables.fileNames.clear();

			linearRecord.setVisibility(View.VISIBLE);
			linearRecording.setVisibility(View.GONE);
			GlobalVariables.isResume = false;
		}
	};

	/**
	 * Merging copies byte by byte, so it runs off the UI thread. It expects fileNames to hold at
	 * least one name. For [a, b, c], a and b become m1 (a and b are deleted), then m1 and c become
	 * m2 (m1 and c are deleted), and only m2 remains. With a single name the loop never runs and
	 * that file is kept unchanged.
	 */
	private void createThread() {
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				GlobalVariables.mRecMicToMp3.stop();
				String filePath1 = GlobalVariables.fileNames.get(0);

				for (int i = 1; i < GlobalVariables.fileNames.size(); i++) {
					filePath1 = mergeFileMP3(filePath1,
							GlobalVariables.fileNames.get(i));
				}
				GlobalVariables.fileNames.clear();
			}
		});

		thread.start();
	}

	/**
	 * The timer ticks at once and then every 1000 ms. Timer runs on its own thread, so the views
	 * are updated through runOnUiThread. Each call cancels the Timer in the field and puts a new one
	 * there.
	 */
	private void startTimer() {
		// onResume and the start and resume actions all call this method, and cancelling first
		// keeps two timers from updating the label at once.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateTime();
					}
				});
			}
		}, 0L, 1000L);
	}

	private void stopTimer() {

		try {
			// If no timer exists, timer.cancel throws NullPointerException, which the catch prints
			// and absorbs.
			timer.cancel();
			timer = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Converts GlobalVariables.updatedTime in milliseconds to HH:MM:SS. For example, 3725000 ms
	 * gives secs 3725, hour 1, mins (3725 % 3600) / 60 = 2 and secs 3725 % 60 = 5, so the label
	 * shows 01:02:05. Below 60 s, mins stays 0.
	 */
	private void updateTime() {

		/* SET VALUES TO THE TEXTVIEWS */
		int secs = (int) (GlobalVariables.updatedTime / 1000L);
		int mins = 0;

		int hour = secs / 3600;

		if (secs / 60 >= 1 && secs / 3600 < 1) {
			mins = secs / 60;

		} else if (secs / 3600 >= 1) {
			mins = (secs % 3600) / 60;
		}
		secs = secs % 60;

		tvTimeRecorder.setText(String.format("%02d", hour) + ":"
				+ String.format("%02d", mins) + ":"
				+ String.format("%02d", secs));
	}

	/**
	 * The OK button opens the store page. The No button finishes the activity, which makes it the
	 * only exit that back pressing leads to.
	 */
	private void dialogLaunchMarket() {
		Dialog dialog = new Dialog(this);

		dialog.setContentView(R.layout.dialog_launch_market);
		dialog.setTitle("Rate");

		Button btnOk = (Button) dialog.findViewById(R.id.ok_btn);
		Button btnNo = (Button) dialog.findViewById(R.id.no_thank_btn);

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchMarket();
			}
		});
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		dialog.show();
	}

	private void launchMarket() {
		// Uses the market scheme with this app's package name. If no installed app handles the
		// intent, a toast is shown instead of letting the exception escape.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.couldnt_launch_market,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Resume AdView mobile if not null
		if (mAdView != null) {
			mAdView.resume();
		}
		// The timer is restarted on every resume so the label keeps refreshing after the screen
		// returns.
		startTimer();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Pause AdView mobile if not null
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back opens the rating dialog instead of calling super, so the activity stays open until
		// the dialog's No button is pressed.
		dialogLaunchMarket();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Destroy AdView mobile if not null
		if (mAdView != null) {
			mAdView.destroy();
		}
		// Cancelling here stops the TimerTask from posting updates to a destroyed activity.
		stopTimer();
		super.onDestroy();
	}

}
