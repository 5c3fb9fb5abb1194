/*
 * Drives the recordings list screen under Robolectric through clicks on its rows, their buttons
 * and the dialogs they open. setUp empties the app folder and writes a two-minute recording whose
 * duration is registered with the metadata retriever and media player shadows. It also adds an
 * empty file with no known duration, then builds the activity and keeps its ListView. The helpers
 * row(), clickRow() and more() act on the first row and idle the main looper after each click, so
 * posted work runs before the checks. Playback is read from the shared player in
 * Constants.mediaPlayer, and MediaStoreProvider takes the media store's authority in the set-as
 * test.
 */
package com.velrono.garage.android.mp3recvoice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cymevel.common.Constants;
import com.cymevel.voicerecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * What the recordings screen does, run by clicks on its rows, their buttons and the dialogs they
 * open.
 */
@RunWith(RobolectricTestRunner.class)
public class ListVoiceRecoderActivityTest {

	private File file;
	private ActivityController<ListVoiceRecoderActivity> controller;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Pointing the emulated external storage at the folder's parent keeps the paths the app
		// builds from it in line with Constants.folderPath.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(Constants.folderPath).getParent());
		File folder = new File(Constants.folderPath);
		folder.mkdirs();
		// mkdirs has just made sure the folder exists, so listFiles returns an array; emptying it
		// leaves only the two files written below for the activity to find.
		for (File f : folder.listFiles()) {
			f.delete();
		}
		file = recording("a.mp3");
		// A file whose duration cannot be read.
		new File(folder, "broken.mp3").createNewFile();

		// setup() runs create, start and resume, so the list is filled before any test reads it.
		controller = Robolectric.buildActivity(ListVoiceRecoderActivity.class).setup();
		list = (ListView) controller.get().findViewById(R.id.audio_lv);
	}

	@Test
	public void listsReadableFilesAndDeletesTheOthers() {
		// One row, not two: the file with no readable duration is left out of the list and deleted
		// from disk. The 1536 bytes show as 1536 / 1024 = 1.5KB, and the 120000 ms duration shows
		// as 00:02:00.
		assertEquals(1, list.getCount());
		assertEquals("a.mp3", text(R.id.tvFileName));
		assertEquals("1.5KB", text(R.id.tvFileSize));
		assertEquals("00:02:00", text(R.id.tvTimeRemain));
		// The date column holds the file's raw lastModified value.
		assertEquals(String.valueOf(file.lastModified()), text(R.id.tvDateTime));
		assertFalse(new File(Constants.folderPath, "broken.mp3").exists());

		// With no folder, the list is empty.
		file.delete();
		// A folder can only be deleted once it is empty, hence the recording goes first; a fresh
		// activity then finds no folder at all.
		new File(Constants.folderPath).delete();
		assertEquals(0, ((ListView) Robolectric.setupActivity(ListVoiceRecoderActivity.class).findViewById(R.id.audio_lv)).getCount());
	}

	@Test
	public void playShowsProgressAndSecondPressStops() {
		clickRow(R.id.btnPlay);
		MediaPlayer first = Constants.mediaPlayer;
		assertTrue(Constants.mediaPlayer.isPlaying());
		assertEquals(R.drawable.pause, shadowOf(row().findViewById(R.id.btnPlay).getBackground()).getCreatedFromResId());
		// After 30.5 s of emulated time the timer shows whole seconds, and the seek bar holds the
		// share played: 30 s of 120 s is 25 out of 100.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(30500));
		assertEquals("0 min, 30 sec", text(R.id.tvTimer));
		assertEquals(25, ((SeekBar) row().findViewById(R.id.seekBarPlay)).getProgress());

		clickRow(R.id.btnPlay);
		assertFalse(Constants.mediaPlayer.isPlaying());
		assertEquals(R.drawable.play, shadowOf(row().findViewById(R.id.btnPlay).getBackground()).getCreatedFromResId());

		// Played to the end and stopped, it plays again from the start, on a new player; the
		// last one is released.
		clickRow(R.id.btnPlay);
		// Resumed at 30.5 s, another 91 s takes playback past the 120 s end, to 121.5 s.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(91000));
		clickRow(R.id.btnPlay);
		clickRow(R.id.btnPlay);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(Constants.mediaPlayer.isPlaying());
		// The first player is in END, the state of a released shadow player, while the one now in
		// Constants.mediaPlayer is playing.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
	}

	@Test
	public void moreOnAnotherRowLeavesThePlayingRow() throws Exception {
		recording("b.mp3");
		// The activity from setUp listed only a.mp3, so a fresh one is set up to list both
		// recordings.
		list = (ListView) Robolectric.setupActivity(ListVoiceRecoderActivity.class).findViewById(R.id.audio_lv);
		clickRow(R.id.btnPlay);
		View other = list.getChildAt(1);
		assertTrue(other.findViewById(R.id.btnMore).performClick());
		ShadowDialog.getLatestDialog().findViewById(R.id.tvShare).performClick();
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The row's file is read from its own name view, so the check does not depend on the order
		// of the rows.
		assertEquals(Uri.parse("file://" + Constants.folderPath + "/" + ((TextView) other.findViewById(R.id.tvFileName)).getText()),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Row 0 kept playing while the other row's menu was used, so this press pauses it.
		clickRow(R.id.btnPlay);
		assertFalse(Constants.mediaPlayer.isPlaying());
	}

	@Test
	public void draggingTheSeekBarMovesPlayback() {
		clickRow(R.id.btnPlay);
		SeekBar seekBar = (SeekBar) row().findViewById(R.id.seekBarPlay);
		float y = seekBar.getHeight() / 2f;
		// middle is the centre of the track between the paddings, so the drag lands on half of the
		// 0 to 100 range: 50, and 50% of 120000 ms is 60000 ms.
		float middle = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
		touch(seekBar, MotionEvent.ACTION_DOWN, 0, y);
		touch(seekBar, MotionEvent.ACTION_MOVE, middle, y);
		touch(seekBar, MotionEvent.ACTION_UP, middle, y);
		shadowOf(getMainLooper()).idle();
		assertEquals(50, seekBar.getProgress());
		assertEquals(60000, Constants.mediaPlayer.getCurrentPosition());
	}

	@Test
	public void rowTapPlaysTheAnimation() {
		// performItemClick goes through the list's item click listener, as a tap on the row would.
		list.performItemClick(row(), 0, list.getItemIdAtPosition(0));
		assertNotNull(row().getAnimation());
	}

	@Test
	public void shareOpensAChooserWithTheFile() {
		more(R.id.tvShare);
		// The started activity is the chooser, and the send intent it wraps is its EXTRA_INTENT.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("audio/*", send.getType());
		assertEquals(Uri.parse("file://" + file.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void renameRenamesTheFileAndTheRow() {
		more(R.id.tvRename);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.edit_txt);
		// The rename dialog opens with the current name, extension included.
		assertEquals("a.mp3", name.getText().toString());
		name.setText("b.mp3");
		dialog.findViewById(R.id.ok_btn).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(file.exists());
		assertTrue(new File(Constants.folderPath, "b.mp3").exists());
		assertEquals("b.mp3", text(R.id.tvFileName));
	}

	@Test
	public void setAsInsertsInMediaStoreAndSetsTheDefaultSound() {
		// Robolectric's own media store refuses the row.
		more(R.id.tvSetAs);
		ShadowDialog.getLatestDialog().findViewById(R.id.tvAlarm).performClick();
		// Against the default media store the insert fails, and the toast names the type that
		// could not be set.
		assertEquals("ALARM could not be set", ShadowToast.getTextOfLatestToast());

		// From here the media store authority resolves to MediaStoreProvider.
		MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Uri sound = null;
		int[][] choices = {{R.id.tvAlarm, RingtoneManager.TYPE_ALARM}, {R.id.tvNotification, RingtoneManager.TYPE_NOTIFICATION},
				{R.id.tvRingtone, RingtoneManager.TYPE_RINGTONE}, {R.id.tvAll, RingtoneManager.TYPE_ALL}};
		for (int[] choice : choices) {
			more(R.id.tvSetAs);
			TextView type = (TextView) ShadowDialog.getLatestDialog().findViewById(choice[0]);
			type.performClick();
			assertEquals(type.getText().toString().toUpperCase(), ShadowToast.getTextOfLatestToast());
			sound = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), choice[1]);
			// The table must hold exactly one row after each pick, and the default sound's URI
			// must end in that row's id, whose DATA column is the recording's path.
			assertEquals(1, mediaStore.rows.size());
			assertEquals(file.getPath(), mediaStore.rows.get(ContentUris.parseId(sound)).getAsString(MediaStore.MediaColumns.DATA));
		}
		// All sets the three of them.
		for (int[] choice : choices) {
			// sound holds the URI of the last pick, All, so each of the four types must return it.
			assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), choice[1]));
		}
	}

	@Test
	public void deleteAsksAndDeletesOnOk() {
		more(R.id.tvDelete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling the confirmation must leave the file on disk.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(file.exists());

		more(R.id.tvDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(file.exists());
		assertEquals(0, list.getCount());
	}

	@Test
	public void leavingStopsPlayback() {
		clickRow(R.id.btnPlay);
		controller.pause().stop().destroy();
		assertFalse(Constants.mediaPlayer.isPlaying());
	}

	private View row() {
		// getChildAt counts only the rows the ListView has laid out, so index 0 is the top visible
		// row, which is the first row while the list is not scrolled.
		return list.getChildAt(0);
	}

	private String text(int id) {
		return ((TextView) row().findViewById(id)).getText().toString();
	}

	private void clickRow(int id) {
		// performClick returns true only when a click listener ran, so the assert also proves the
		// view has one.
		assertTrue(row().findViewById(id).performClick());
		shadowOf(getMainLooper()).idle();
	}

	/** Opens the row's More menu and picks one of its entries. */
	private void more(int entry) {
		// The latest dialog is the More menu, and entry is the id of one of its text views.
		clickRow(R.id.btnMore);
		ShadowDialog.getLatestDialog().findViewById(entry).performClick();
	}

	/** A recording of 2 min: 1.5 KB on disk, readable by the retriever and the player. */
	private File recording(String name) throws IOException {
		File recording = new File(Constants.folderPath, name);
		FileOutputStream out = new FileOutputStream(recording);
		out.write(new byte[1536]);
		out.close();
		// The retriever reports 120000 ms for this path; broken.mp3 gets no such entry, so it has
		// no duration.
		ShadowMediaMetadataRetriever.addMetadata(recording.getPath(),
				MediaMetadataRetriever.METADATA_KEY_DURATION, "120000");
		// The player shadow gets the same 120000 ms duration and no preparation delay, keyed by
		// the path as a data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.parse(recording.getPath())), new ShadowMediaPlayer.MediaInfo(120000, 0));
		return recording;
	}

	private void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * The device's media store as the Android that the app targets kept it, with each row's file
	 * path: Robolectric's own refuses a path (scoped storage).
	 */
	public static class MediaStoreProvider extends ContentProvider {

		final Map<Long, ContentValues> rows = new HashMap<>();
		private long lastId;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// rows maps each id to a copy of the inserted values; ids count up from 1 through
			// lastId.
			rows.put(++lastId, new ContentValues(values));
			return ContentUris.withAppendedId(uri, lastId);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// uri and selection are ignored: every row whose DATA equals the first selection
			// argument is removed, and the number removed is the drop in size.
			int count = rows.size();
			rows.values().removeIf(row -> selectionArgs[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
			return count - rows.size();
		}

		@Override
		public String getType(Uri uri) {
			// The type is the MIME_TYPE stored with the row whose id ends the URI.
			return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
