/*
 * Drives the main recording screen under Robolectric and checks the MP3 segments it leaves on
 * disk. setUp removes the app folder, resets the static GlobalVariables and installs a microphone
 * source that hands out one second of a generated tone, then builds the activity. Each recording
 * test clicks a view, then plays the host's part with startService() or stopService() on the
 * intent the click recorded. It waits with runUntil() while the recording thread works. seconds()
 * measures an output file by counting its MP3 frames, and tearDown destroys a service that is
 * still recording.
 */
package com.velrono.garage.android.mp3recvoice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.cymevel.common.Constants;
import com.cymevel.common.GlobalVariables;
import com.cymevel.services.VoiceRecorderService;
import com.cymevel.voicerecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

/**
 * What the main screen does, run by clicks on its views. Robolectric only records startService and
 * stopService; the test then creates or destroys the service from that intent, without idling the
 * main looper while the service's timer reposts itself.
 */
@RunWith(RobolectricTestRunner.class)
public class MainDisplayActivityTest {

	/** One second of a 440 Hz tone, 16-bit little-endian mono PCM at 8000 Hz. */
	private static final byte[] TONE = new byte[16000];

	static {
		// 8000 samples at 8000 Hz make one second, and each 16-bit sample is stored low byte
		// first, so TONE needs 16000 bytes. An amplitude of 8000 stays within a short's range.
		for (int i = 0; i < 8000; i++) {
			short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			TONE[2 * i] = (byte) sample;
			TONE[2 * i + 1] = (byte) (sample >> 8);
		}
	}

	private Application application;
	private ActivityController<MainDisplayActivity> controller;
	private MainDisplayActivity activity;
	private ServiceController<VoiceRecorderService> service;
	/**
	 * Counts the TONE bytes handed out so far. It is written on the thread that reads the
	 * AudioRecord and polled by runUntil on the test thread, hence volatile; a test sets it back
	 * to 0 to replay the tone.
	 */
	private volatile int fed;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(Constants.folderPath).getParent());
		File folder = new File(Constants.folderPath);
		// listFiles returns null when the folder is missing, and delete only removes an empty
		// folder, so the files go first and then the folder. openShowsIdleScreenAndCreatesFolder
		// relies on the folder being gone.
		if (folder.isDirectory()) {
			for (File f : folder.listFiles()) {
				f.delete();
			}
		}
		folder.delete();
		// These statics are shared with the app and would keep their values from the previous test
		// if not reset here.
		GlobalVariables.fileNames.clear();
		GlobalVariables.isRecording = false;
		GlobalVariables.statusTextView = "";
		application = RuntimeEnvironment.getApplication();
		// The microphone hears one second of tone, then nothing.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				// Each read gets at most what is left of TONE, so once fed reaches 16000 every
				// read returns 0 bytes. Reads of 640 bytes, for example, get tone 25 times and
				// then nothing.
				int n = Math.min(size, TONE.length - fed);
				System.arraycopy(TONE, fed, data, offset, n);
				fed += n;
				return n;
			}
		});
		controller = Robolectric.buildActivity(MainDisplayActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		// Only a test that leaves a recording running needs the service destroyed here; the other
		// tests already destroyed it in stopService.
		if (GlobalVariables.isRecording) {
			service.destroy();
		}
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void openShowsIdleScreenAndCreatesFolder() throws Exception {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearRecord).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.linearRecording).getVisibility());
		assertEquals(activity.getString(R.string.time_start), text(R.id.time_recoder_tv));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "VoiceRecorderPro").isDirectory());

		// Each resume's timer cancels the one before it, and the screen's end cancels the last.
		Field timer = MainDisplayActivity.class.getDeclaredField("timer");
		timer.setAccessible(true);
		Timer first = (Timer) timer.get(activity);
		controller.pause().resume();
		Timer second = (Timer) timer.get(activity);
		controller.pause().stop().destroy();
		for (Timer cancelled : new Timer[] {first, second}) {
			// Timer.schedule throws IllegalStateException once a timer is cancelled, so this
			// proves both timers were cancelled.
			assertThrows(IllegalStateException.class, () -> cancelled.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 0));
		}
	}

	@Test
	public void recordWritesTheMicrophoneToMp3AndCountsTime() throws Exception {
		click(R.id.btnStart);
		startService();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearRecording).getVisibility());
		assertEquals("Pause", text(R.id.tvResume));
		// The status change and the full tone read happen off the main thread, so the looper is
		// stepped until each is seen.
		runUntil(() -> "During recording".equals(GlobalVariables.statusTextView));
		runUntil(() -> fed == TONE.length);
		// With the tone already read, moving the emulated clock by 3 s is what makes a later timer
		// tick show 00:00:03.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		runUntil(() -> "00:00:03".equals(text(R.id.time_recoder_tv)));

		service.destroy();
		assertEquals(1, GlobalVariables.fileNames.size());
		File file = new File(Constants.folderPath, GlobalVariables.fileNames.get(0));
		assertTrue(file.getName().endsWith(".mp3"));
		// Only one second of tone was read, then empty reads. 8000 samples fill about 13.9 frames
		// of 576 samples, and 14 frames come to 1.008 s, within the 0.3 s allowed.
		assertEquals(1.0, seconds(Files.readAllBytes(file.toPath())), 0.3);
	}

	@Test
	public void startToggleStopsRecording() throws Exception {
		click(R.id.tvStartRecording);
		startService();
		// A second click on the same view stops the recording, and the screen returns to idle with
		// the time reset.
		click(R.id.tvStartRecording);
		stopService();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearRecord).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.linearRecording).getVisibility());
		assertEquals("00:00:00", text(R.id.time_recoder_tv));
	}

	@Test
	public void pauseResumeAndFinishJoinTheSegments() throws Exception {
		click(R.id.btnStart);
		startService();
		runUntil(() -> fed == TONE.length);
		// Pause ends the service, which closes the first segment so that its length can be
		// measured.
		click(R.id.tvResume);
		stopService();
		assertEquals("Resume", text(R.id.tvResume));
		byte[] first = Files.readAllBytes(new File(Constants.folderPath, GlobalVariables.fileNames.get(0)).toPath());
		assertEquals(1.0, seconds(first), 0.3);

		// Rewinding fed makes the second segment hear the same second of tone.
		fed = 0;
		click(R.id.tvResume);
		startService();
		assertEquals("Pause", text(R.id.tvResume));
		// Resuming adds a second segment name rather than reusing the first one.
		assertEquals(2, GlobalVariables.fileNames.size());
		runUntil(() -> fed == TONE.length);
		click(R.id.tvFinish);
		// The system destroys the service when it gets to it: here, only once the join is done.
		runUntil(() -> GlobalVariables.fileNames.isEmpty());
		stopService();

		File[] left = new File(Constants.folderPath).listFiles();
		assertEquals(1, left.length);
		// Both segments heard the same tone, so each holds the same complete MP3.
		byte[] joined = Arrays.copyOf(first, 2 * first.length);
		System.arraycopy(first, 0, joined, first.length, first.length);
		assertArrayEquals(joined, Files.readAllBytes(left[0].toPath()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearRecord).getVisibility());
	}

	@Test
	public void finishKeepsASingleSegment() throws Exception {
		click(R.id.btnStart);
		startService();
		String segment = GlobalVariables.fileNames.get(0);
		click(R.id.tvFinish);
		runUntil(() -> GlobalVariables.fileNames.isEmpty());
		stopService();
		// With a single segment, Finish leaves that file under its own name and nothing else.
		assertEquals(Collections.singletonList(segment), Arrays.asList(new File(Constants.folderPath).list()));
	}

	@Test
	public void cancelDeletesEverySegment() throws Exception {
		click(R.id.btnStart);
		startService();
		click(R.id.tvResume);
		stopService();
		click(R.id.tvResume);
		startService();
		// Waits until the second segment is on disk, so that Cancel has both files to delete.
		runUntil(() -> new File(Constants.folderPath, GlobalVariables.fileNames.get(1)).exists());
		click(R.id.tvCancel);
		stopService();
		assertEquals(0, new File(Constants.folderPath).list().length);
		assertTrue(GlobalVariables.fileNames.isEmpty());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearRecord).getVisibility());
	}

	@Test
	public void fileThatCannotBeCreatedIsReported() throws Exception {
		File folder = new File(Constants.folderPath);
		folder.delete();
		// A plain file where the folder should be makes creating the MP3 inside it fail.
		folder.createNewFile();
		// Setting the status first lets the check below show that the failure clears it.
		GlobalVariables.statusTextView = "During recording";
		click(R.id.btnStart);
		startService();
		runUntil(() -> "File could not be generated".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", GlobalVariables.statusTextView);
		folder.delete();
	}

	@Test
	public void reopenWhileRecordingShowsRecordingLayout() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(application, VoiceRecorderService.class);
		// Listing the recorder service as running makes the activity open in its recording layout
		// with Pause shown.
		shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(info));
		MainDisplayActivity reopened = Robolectric.setupActivity(MainDisplayActivity.class);
		assertEquals(View.VISIBLE, reopened.findViewById(R.id.linearRecording).getVisibility());
		assertEquals("Pause", ((TextView) reopened.findViewById(R.id.tvResume)).getText().toString());
	}

	@Test
	public void backAsksForRating() {
		activity.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		Intent market = shadowOf(application).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.cymevel.voicerecorder"), market.getData());

		// checkActivities(true) makes startActivity fail when no activity handles the intent, so
		// OK now ends in the could-not-launch toast.
		shadowOf(application).checkActivities(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		assertEquals(activity.getString(R.string.couldnt_launch_market), ShadowToast.getTextOfLatestToast());

		ShadowDialog.getLatestDialog().findViewById(R.id.no_thank_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recordingsOpensTheList() {
		click(R.id.tvRecordings);
		assertEquals(ListVoiceRecoderActivity.class.getName(),
				shadowOf(application).getNextStartedActivity().getComponent().getClassName());
	}

	private void click(int id) {
		assertTrue(activity.findViewById(id).performClick());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The host's part of startService: creates the service from the recorded intent. */
	private void startService() {
		// The intent is the one the activity passed to startService, and the component check makes
		// sure it targets the recorder service.
		Intent intent = shadowOf(application).getNextStartedService();
		assertEquals(VoiceRecorderService.class.getName(), intent.getComponent().getClassName());
		service = Robolectric.buildService(VoiceRecorderService.class, intent);
		// onCreate and onStartCommand are called directly on the built service, with flags 0 and
		// start id 1, in the order the system uses.
		service.get().onCreate();
		service.get().onStartCommand(intent, 0, 1);
	}

	/** The host's part of stopService: destroys the service. */
	private void stopService() {
		Intent intent = shadowOf(application).getNextStoppedService();
		assertEquals(VoiceRecorderService.class.getName(), intent.getComponent().getClassName());
		service.destroy();
	}

	/** Runs the main looper's tasks one at a time, never idling it, until the condition holds. */
	private void runUntil(BooleanSupplier condition) throws InterruptedException {
		// The 10 s deadline runs on the real clock, which keeps moving while the recorder's thread
		// works.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// runOneTask runs a single queued task, so a timer that reposts itself cannot keep the
			// loop from checking the condition; the 1 ms sleep gives the other threads time to
			// run.
			shadowOf(getMainLooper()).runOneTask();
			Thread.sleep(1);
		}
	}

	/**
	 * Walks the MP3's frames (MPEG 2.5 layer III, 8000 Hz, 32 kbit/s: 288 bytes and 576 samples
	 * each, plus a padding byte) and returns the length of audio they hold.
	 */
	private static double seconds(byte[] mp3) {
		int frames = 0;
		// Each step moves past one frame: 288 bytes, plus one when the padding bit of the third
		// header byte is set. A frame that does not start with the checked sync bytes fails the
		// test.
		for (int i = 0; i < mp3.length; i += 288 + ((mp3[i + 2] >> 1) & 1)) {
			assertEquals(0xFF, mp3[i] & 0xFF);
			assertEquals(0xE2, mp3[i + 1] & 0xFE);
			frames++;
		}
		assertFalse(frames == 0);
		// Each frame holds 576 samples at 8000 Hz, which is 0.072 s, so 14 frames come to 1.008 s.
		return frames * 576 / 8000.0;
	}
}
