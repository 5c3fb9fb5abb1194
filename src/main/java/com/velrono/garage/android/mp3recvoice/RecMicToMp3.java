package com.velrono.garage.android.mp3recvoice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone (16-bit mono PCM) on a thread of its own and encodes it to an MP3 file.
 * Its state is reported to the handler by the codes below.
 */
public class RecMicToMp3 {

	/**
	 * Codes sent to the handler: recording started, then the failures.
	 */
	public static final int MSG_REC_STARTED = 0;
	public static final int MSG_ERROR_GET_MIN_BUFFERSIZE = 2;
	public static final int MSG_ERROR_CREATE_FILE = 3;
	public static final int MSG_ERROR_REC_INIT = 4;
	public static final int MSG_ERROR_AUDIO_RECORD = 5;
	public static final int MSG_ERROR_AUDIO_ENCODE = 6;
	public static final int MSG_ERROR_WRITE_FILE = 7;
	public static final int MSG_ERROR_CLOSE_FILE = 8;

	private String mFilePath;

	private int mSampleRate;

	private volatile boolean mIsRecording = false;

	private Handler mHandler;

	private Thread mThread;

	/**
	 * @param filePath Chemin d'acces du fichier Mp3 a creer
	 * @param sampleRate Frequence d'echantillonnage en Hz
	 */
	public RecMicToMp3(String filePath, int sampleRate) {
		mFilePath = filePath;
		mSampleRate = sampleRate;
	}

	/**
	 * Starts recording on a new thread; does nothing while a recording runs.
	 */
	public void start() {
		if (mIsRecording) {
			return;
		}
		mIsRecording = true;
		mThread = new Thread() {
			@Override
			public void run() {
				record();
			}
		};
		mThread.start();
	}

	/**
	 * Ends the recording and returns once the file is flushed and closed.
	 */
	public void stop() {
		mIsRecording = false;
		try {
			if (mThread != null) {
				mThread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void setHandle(Handler handler) {
		mHandler = handler;
	}

	private void record() {
		try {
			int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (minBufferSize < 0) {
				sendMessage(MSG_ERROR_GET_MIN_BUFFERSIZE);
				return;
			}
			AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				sendMessage(MSG_ERROR_REC_INIT);
				return;
			}
			try {
				encode(audioRecord, new byte[minBufferSize]);
			} finally {
				audioRecord.release();
			}
		} finally {
			mIsRecording = false;
		}
	}

	/**
	 * Reads little-endian PCM from the microphone and writes it as MP3 until stop() is called.
	 */
	private void encode(AudioRecord audioRecord, byte[] buffer) {
		FileOutputStream output;
		try {
			output = new FileOutputStream(new File(mFilePath));
		} catch (FileNotFoundException e) {
			sendMessage(MSG_ERROR_CREATE_FILE);
			return;
		}
		LameEncoder encoder = new LameEncoder(
				new javax.sound.sampled.AudioFormat(mSampleRate, 16, 1, true, false), 32,
				LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		byte[] mp3Buffer = new byte[(int) (7200 + buffer.length * 1.25)];
		audioRecord.startRecording();
		if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			sendMessage(MSG_ERROR_AUDIO_RECORD);
		} else {
			sendMessage(MSG_REC_STARTED);
			while (mIsRecording) {
				int readSize = audioRecord.read(buffer, 0, buffer.length);
				if (readSize < 0) {
					sendMessage(MSG_ERROR_AUDIO_RECORD);
					break;
				}
				int encResult = encoder.encodeBuffer(buffer, 0, readSize, mp3Buffer);
				if (encResult < 0) {
					sendMessage(MSG_ERROR_AUDIO_ENCODE);
					break;
				}
				try {
					output.write(mp3Buffer, 0, encResult);
				} catch (IOException e) {
					sendMessage(MSG_ERROR_WRITE_FILE);
					break;
				}
			}
			audioRecord.stop();
		}
		try {
			output.write(mp3Buffer, 0, Math.max(0, encoder.encodeFinish(mp3Buffer)));
			output.close();
		} catch (IOException e) {
			sendMessage(MSG_ERROR_CLOSE_FILE);
		}
		encoder.close();
	}

	private void sendMessage(int what) {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(what);
		}
	}
}
