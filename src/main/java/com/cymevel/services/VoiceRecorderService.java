/*
 * Records microphone audio into an MP3 file in the app folder for as long as the service lives,
 * sharing its state through static fields of GlobalVariables. onCreate names the file from the
 * current time, adds it to fileNames, builds the encoder with a status handler, starts it, and
 * starts a runnable that keeps updatedTime current. onStartCommand makes the service foreground
 * and sticky. onDestroy stops the timer and the encoder, but only while isRecording is true.
 */
package com.cymevel.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import com.cymevel.common.Constants;
import com.cymevel.common.GlobalFunction;
import com.cymevel.common.GlobalVariables;
import com.velrono.garage.android.mp3recvoice.RecMicToMp3;

/**
 * 
 * Cette classe permet de gerer l'enregistrement sonore lorsque l'utilisateur ferme
 *  l'application VoicerRecorderProto
 *
 */
public class VoiceRecorderService extends Service {
	
	/**
	 * La variable permet de gerer le contexte en cours de l'exceution
	 */
	private Context context;

	/**
	 * This handler runs the repeating timer runnable; onDestroy must remove callbacks on this same
	 * instance.
	 */
	private Handler customHandler = new Handler();

	public VoiceRecorderService() {}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		context = getApplicationContext();
		
		//StartRecording
		GlobalVariables.fileRunning = GlobalFunction.getCurrentDateTime()+Constants.mp3;
		
		//Add to list file names
		GlobalVariables.fileNames.add(GlobalVariables.fileRunning);
		
		//PCM to MP3
		setRecorder();
		// setRecorder must run first, because start is called on the static encoder it assigns.
		GlobalVariables.mRecMicToMp3.start();
		
		// Base of the timer: with a start at uptime 10000 and a run at 12500, timeInMilliseconds
		// is 2500 and updatedTime is timeSwapBuff plus 2500.
		GlobalVariables.startTimeRecord = SystemClock.uptimeMillis();
	    customHandler.postDelayed(updateTimerThread, 0);
		
		// Set last; onDestroy only stops the encoder and timer when this is true.
		GlobalVariables.isRecording = true;
	}
	
	/**
	 * Paramettre de l'encodage en mp3 du fichier PCM
	 */
	private void setRecorder(){
		// Output path is folderPath, a slash, then fileRunning; 8000 is passed to RecMicToMp3
		// unchanged.
		GlobalVariables.mRecMicToMp3 = new RecMicToMp3(Constants.folderPath+"/"+GlobalVariables.fileRunning, 8000);
		GlobalVariables.mRecMicToMp3.setHandle(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				// Statuses go to statusTextView for other code to read; every error case clears it
				// and shows a long toast.
				case RecMicToMp3.MSG_REC_STARTED:
					GlobalVariables.statusTextView = "During recording";
					break;
				case RecMicToMp3.MSG_ERROR_GET_MIN_BUFFERSIZE:
					GlobalVariables.statusTextView = "";
					Toast.makeText(context, "Recording could not be started. This terminal might not support the recording.", Toast.LENGTH_LONG).show();
					break;
				case RecMicToMp3.MSG_ERROR_CREATE_FILE:
					GlobalVariables.statusTextView = "";
					Toast.makeText(context, "File could not be generated", Toast.LENGTH_LONG).show();
					break;
				case RecMicToMp3.MSG_ERROR_REC_INIT:
					GlobalVariables.statusTextView = "";
					Toast.makeText(context, "Recording could not be started", Toast.LENGTH_LONG).show();
					break;
				case RecMicToMp3.MSG_ERROR_AUDIO_RECORD:
					GlobalVariables.statusTextView = "";
					Toast.makeText(context, "Recording could not be started", Toast.LENGTH_LONG).show();
					break;
				case RecMicToMp3.MSG_ERROR_AUDIO_ENCODE:
					GlobalVariables.statusTextView = "";
					Toast.makeText(context, "I failed to encode", Toast.LENGTH_LONG).show();
					break;
				case RecMicToMp3.MSG_ERROR_WRITE_FILE:
					GlobalVariables.statusTextView = "";
					Toast.makeText(context, "I failed to write file", Toast.LENGTH_LONG).show();
					break;
				case RecMicToMp3.MSG_ERROR_CLOSE_FILE:
					GlobalVariables.statusTextView = "";
					Toast.makeText(context, "I failed to write file", Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		});
	}
	
	 /*
	 Cette fonction permet de mettre a jour la barre de statue de temps
	 */
	private Runnable updateTimerThread = new Runnable() {

        public void run() {
        	GlobalVariables.timeInMilliseconds = SystemClock.uptimeMillis() - GlobalVariables.startTimeRecord;
            GlobalVariables.updatedTime = GlobalVariables.timeSwapBuff + GlobalVariables.timeInMilliseconds;
            // A zero delay requeues the runnable at once, so it keeps running until onDestroy
            // removes it.
            customHandler.postDelayed(this, 0);

        }
    };

	/*
	 Cette fonction permet de demarrer ou d'arrete le service d'enregistrement de la voie
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // START_STICKY lets the system recreate the service, which reruns onCreate and starts a
	    // new time-named file.
	    startForeground(1, new Notification());
	    return START_STICKY;
	}
	
	/*
	 Cette fonction permet d'arreter completement le service d'enregistrement de la voie
	*/
	@Override
	public void onDestroy() {
		if(GlobalVariables.isRecording){
			//End recording
			GlobalVariables.timeSwapBuff = 0L;
			GlobalVariables.updatedTime = 0L;
			customHandler.removeCallbacks(updateTimerThread);
			GlobalVariables.isRecording = false;
			
			GlobalVariables.mRecMicToMp3.stop();
		}
		super.onDestroy();
	}
}
