/*
 * Shows recorded voice files as list rows with name, duration, date and size, and lets one row at
 * a time expand into a player with a play button, timer and seek bar. A play click starts or stops
 * the player in Constants.mediaPlayer through GlobalFunction, then a Handler loop polls its
 * position to update the expanded row's timer and seek bar. Seek bar drags go back to the player
 * through forward. Each row's more button opens a menu for share, rename, set as and delete, and
 * these act on the row saved in positionMore. The fields positionClick, isPlayClick and
 * positionSeekBar hold the playback state that getView reads on every redraw.
 */
package com.cymevel.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.cymevel.common.Constants;
import com.cymevel.common.GlobalFunction;
import com.cymevel.entities.VoiceRecorderEntity;
import com.cymevel.voicerecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The caller's list is passed to ArrayAdapter and also kept as listFileName, so getItem and
 * listFileName read the same entries, and removing from listFileName changes what the list shows.
 */
public class VoiceRecorderAdapter extends ArrayAdapter<VoiceRecorderEntity> {
	private Context context;
	private Activity activity;
	private LayoutInflater mInflater;
	private ArrayList<VoiceRecorderEntity> listFileName;
	private VoiceRecorderAdapter adapter;
	/**
	 * Index of the expanded row, or -1 for none; -1 also makes the polling runnable skip both
	 * branches, which ends its loop.
	 */
	private int positionClick=-1;
	/**
	 * The row whose more menu is open. It is kept apart from positionClick, so the menu leaves the
	 * playing row selected.
	 */
	private int positionMore;
	/**
	 * Bound to the looper of the thread that builds the adapter; it runs the polling runnable.
	 */
	private Handler myHandler = new Handler();
	/**
	 * True while playback of positionClick should run; getView uses it to choose the pause or the
	 * play icon.
	 */
	private boolean isPlayClick = false;
	/**
	 * Last seek bar progress as a percentage from 0 to 100, written by the seek bar listener; 100
	 * marks a finished track.
	 */
	private int positionSeekBar=0;
	/**
	 * Views of the expanded row, captured in getView so the polling runnable can update them; they
	 * move to the new row each time the expanded row is bound.
	 */
	private TextView tvTimerTemp=null;
	private SeekBar seekBarTemp;
	/**
	 * The activity hosts the more menu dialog; the same object, as context, serves the other
	 * dialogs, the inflater and playback.
	 */
	public VoiceRecorderAdapter(Activity activity,ArrayList<VoiceRecorderEntity> listFile) {
		super(activity, 0, listFile);
		this.activity = activity;
		context=activity;
		mInflater = LayoutInflater.from(context);
		adapter = this;
		listFileName = listFile;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// A recycled row may have been the expanded one, so both branches below reset its panel
		// visibility and play icon.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.voice_recorder_item, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if(position==positionClick){
			viewHolder.linearBottom.setVisibility(View.VISIBLE);
			tvTimerTemp=viewHolder.tvTimer;
			seekBarTemp=viewHolder.seekBar;
			if(isPlayClick){
				viewHolder.btnPlay.setBackgroundResource(R.drawable.pause);	
			}else{
				viewHolder.btnPlay.setBackgroundResource(R.drawable.play);	
			}
			// setProgress calls onProgressChanged with fromUser false, which only writes the same
			// value back into positionSeekBar.
			viewHolder.seekBar.setProgress(positionSeekBar);
		}else{
			viewHolder.linearBottom.setVisibility(View.GONE);	
			viewHolder.btnPlay.setBackgroundResource(R.drawable.play);
		}
		viewHolder.tvFileName.setText(getItem(position).getFileName());
		viewHolder.tvTimeRemain.setText(GlobalFunction.formatTime(getItem(position).getDuration()));
		viewHolder.tvDateTime.setText(getItem(position).getCreateTime());
		viewHolder.tvFileSize.setText(getItem(position).getFileSize());
		// The row index is kept in the button tag and read back in the listener.
		viewHolder.btnPlay.setTag(position);
		viewHolder.btnPlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// Three cases: the same row while playing stops it; the same row while stopped
				// resumes from positionSeekBar, or from 0 once it played to the end; any other row
				// starts from 0.
				if (positionClick==(Integer)v.getTag()&&isPlayClick) {
					isPlayClick=false;
					GlobalFunction.stopPlaySound();
				} else if(!isPlayClick&&positionClick==(Integer)v.getTag()){
					isPlayClick=true;
					if(positionSeekBar==100) positionSeekBar=0;
				}
				else{
					isPlayClick=true;
					positionSeekBar=0;
				}
				// Set only after the branches above, because they compare the clicked row against
				// the old value.
				positionClick=(Integer)v.getTag();
				if (isPlayClick) {
					// Stopping first means a play on the same or another row always starts a fresh
					// player before seeking to positionSeekBar.
					GlobalFunction.stopPlaySound();
					GlobalFunction.playSound(Constants.folderPath+"/"+listFileName.get(positionClick).getFileName(), context);
					forward(positionSeekBar);
					// Poll the player every 100 ms to update the timer and seek bar
					myHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Example: at 75000 ms the timer shows "1 min, 15 sec", and for a
							// 300000 ms track progress is 75000*100/300000 = 25.
							int currentPosition = Constants.mediaPlayer.getCurrentPosition();
							if(currentPosition!=0&&positionClick!=-1){
							tvTimerTemp.setText(String.format("%d min, %d sec", 
								    TimeUnit.MILLISECONDS.toMinutes(currentPosition),
								    TimeUnit.MILLISECONDS.toSeconds(currentPosition) - 
								    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition))
								));
							long progress=currentPosition*100/listFileName.get(positionClick).getDuration();
							seekBarTemp.setProgress((int) progress);
							
							// The runnable posts itself again only while the position is nonzero
							// and a row is expanded.
							myHandler.postDelayed(this, 100);
							}
							else if(currentPosition==0&&positionClick!=-1){
								seekBarTemp.setProgress(100);
								isPlayClick=false;
								notifyDataSetChanged();
							}
						}
					}, 100);
				}
				// Redraws so icons and the expanded panel match the new state, and moves
				// tvTimerTemp and seekBarTemp to the clicked row.
				notifyDataSetChanged();
			}
		});
		viewHolder.btnMore.setTag(position);
		viewHolder.btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				positionMore = (Integer) v.getTag();
				dialogMore(listFileName.get(positionMore).getFileName());
			}
		});
		// One listener serves every row, so positionSeekBar holds the progress of whichever bar
		// last changed.
		viewHolder.seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		return convertView;
	}

	private OnSeekBarChangeListener seekBarChangeListener = new OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {	
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {		
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			// Only drags seek the player; progress set by the poller or getView is just recorded.
			if (fromUser) {
				forward(progress);
			}
			positionSeekBar = progress;
			
		}
	};
	
	/**
	 * Returns the attached child for a visible position, otherwise a new unattached view built by
	 * the adapter. Example: first visible 5 with 4 children covers 5 to 8, so pos 7 gives child
	 * index 2.
	 */
	public View getViewByPosition(int pos, ListView listView) {
	    final int firstListItemPosition = listView.getFirstVisiblePosition();
	    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

	    if (pos < firstListItemPosition || pos > lastListItemPosition ) {
	        return listView.getAdapter().getView(pos, null, listView);
	    } else {
	        final int childIndex = pos - firstListItemPosition;
	        return listView.getChildAt(childIndex);
	    }
	}
	
	/**
	 * Turns a percentage into milliseconds of the clicked row's track, e.g. 40 of 60000 ms seeks
	 * to 24000. With positionClick -1 the list lookup throws and the catch leaves the player as it
	 * was.
	 */
	private void forward(int position) {
		try {
			long toTime=listFileName.get(positionClick).getDuration()*position/100;
			Constants.mediaPlayer.seekTo((int)toTime);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Each option reads positionMore when it is clicked, not when the menu opens, and closes the
	 * menu before or after its own dialog opens.
	 */
	private void dialogMore(String title) {
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.dialog_popup_menu);
		dialog.setTitle(title);
		TextView tvShare=(TextView)dialog.findViewById(R.id.tvShare);
		TextView tvSetAs=(TextView)dialog.findViewById(R.id.tvSetAs);
		TextView tvRename=(TextView)dialog.findViewById(R.id.tvRename);
		TextView tvDelete=(TextView)dialog.findViewById(R.id.tvDelete);
		tvShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalFunction.share(context, Constants.folderPath+"/"+listFileName.get(positionMore).getFileName());
				dialog.dismiss();
			}
		});
		
		tvRename.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				renameFile();
				dialog.dismiss();
			}
		});
		tvSetAs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogSetRingTone(Constants.folderPath+"/"+listFileName.get(positionMore).getFileName(),listFileName.get(positionMore).getFileName());
				dialog.dismiss();
			}
		});
		
		tvDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteVoice(positionMore);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	private void renameFile() {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_edit);
		dialog.setTitle("Rename File");
		Button btnOk = (Button) dialog.findViewById(R.id.ok_btn);
		final EditText txtEdit = (EditText) dialog.findViewById(R.id.edit_txt);
		// Starts the edit box with the current name.
		txtEdit.setText(getItem(positionMore).getFileName());
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both names resolve inside Constants.folderPath, so the new name is taken as a
				// file name in that folder.
				File sourceFile = new File(Constants.folderPath);
				File from      = new File(sourceFile, getItem(positionMore).getFileName());
				File to        = new File(sourceFile, txtEdit.getText().toString());
				// The row takes the new name only once the file has it; an existing file is not replaced.
				if(!to.exists()&&from.renameTo(to))
				listFileName.get(positionMore).setFileName(txtEdit.getText().toString());
				// Redraws whether or not the rename worked; a failed rename leaves the row as it
				// was, with no message.
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Nothing is removed until the user confirms; cancel only closes the box.
	 */
	private void deleteVoice(final int position) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
		alertbox.setTitle(context.getResources().getString(R.string.notice));
		alertbox.setMessage(context.getResources().getString(R.string.notice_delete_barcode));
		alertbox.setIcon(context.getResources().getDrawable(android.R.drawable.ic_dialog_info));
		alertbox.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Playback stops before the file is deleted. Resetting positionClick to -1
				// collapses every row and ends the polling loop, which matters because removing
				// the entry shifts later rows down by one index.
				GlobalFunction.stopPlaySound();
				GlobalFunction.deleteFileInSDcard(Constants.folderPath+"/"+listFileName.get(position).getFileName());
				listFileName.remove(position);
				positionClick=-1;
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		alertbox.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = alertbox.create();
		alert.show();
	}
	/**
	 * Each of the four choices passes its Constants value to setRingTone with the same path and
	 * name.
	 */
	private void dialogSetRingTone(final String filePath,final String fileName) {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_set_as);
		dialog.setTitle("Set as...");
		TextView tvAlarm=(TextView)dialog.findViewById(R.id.tvAlarm);
		TextView tvNotification=(TextView)dialog.findViewById(R.id.tvNotification);
		TextView tvRingTone=(TextView)dialog.findViewById(R.id.tvRingtone);
		TextView tvAll = (TextView) dialog.findViewById(R.id.tvAll);

		tvAlarm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRingTone(filePath,fileName,Constants.ALARM);
				dialog.dismiss();
			}
		});
		tvNotification.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRingTone(filePath,fileName,Constants.NOTIFICATION);
				dialog.dismiss();
			}
		});
		tvRingTone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRingTone(filePath,fileName,Constants.RINGTONE);
				dialog.dismiss();
			}
		});
		tvAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRingTone(filePath,fileName,Constants.ALL);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Registers the file in MediaStore as audio flagged for ringtone, notification, alarm and
	 * music, then sets it as the system default for the chosen type.
	 */
	private void setRingTone(String filepath,String fileName,String type){
		File ringtoneFile = new File(filepath);
		ContentValues content = new ContentValues();
		content.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
		content.put(MediaStore.MediaColumns.TITLE, fileName);
		content.put(MediaStore.MediaColumns.SIZE, 215454);
		content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		content.put(MediaStore.Audio.Media.DURATION, 230);
		content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		content.put(MediaStore.Audio.Media.IS_ALARM, true);
		content.put(MediaStore.Audio.Media.IS_MUSIC, true);
		try {
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
			// Deletes any existing MediaStore row with the same path first, so repeated calls
			// replace the entry rather than add another.
			context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA+"=?", new String[] { ringtoneFile.getAbsolutePath() });
			Uri newUri = context.getContentResolver().insert(uri, content);
			// Any type other than these three sets all three, as the platform takes TYPE_ALL for the
			// ringtone alone.
			if(type.equals(Constants.RINGTONE))
			RingtoneManager.setActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newUri);
			else if(type.equals(Constants.NOTIFICATION))
				RingtoneManager.setActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, newUri);
			else if(type.equals(Constants.ALARM))
				RingtoneManager.setActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_ALARM, newUri);
			else
				for (int ringtoneType : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
					RingtoneManager.setActualDefaultRingtoneUri(context.getApplicationContext(), ringtoneType, newUri);
			// On success the toast shows the type string; any exception above goes to the catch,
			// which shows the failure toast.
			Toast.makeText(context, type, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, type+" could not be set", Toast.LENGTH_SHORT).show();
		}

	}
	/**
	 * Holds the row's child views, found once per inflated row and reused through the view tag on
	 * recycling.
	 */
	static class ViewHolder {
		ImageButton btnPlay, btnMore;		
		TextView tvTimer, tvFileName,tvDateTime,tvTimeRemain,tvFileSize;
		SeekBar seekBar;
		LinearLayout linearBottom;
		private ViewHolder(View rootView) {
			btnPlay = (ImageButton) rootView.findViewById(R.id.btnPlay);
			btnMore = (ImageButton) rootView.findViewById(R.id.btnMore);
			tvTimer = (TextView) rootView.findViewById(R.id.tvTimer);
			tvFileName = (TextView) rootView.findViewById(R.id.tvFileName);
			tvDateTime = (TextView) rootView.findViewById(R.id.tvDateTime);
			tvTimeRemain = (TextView) rootView.findViewById(R.id.tvTimeRemain);
			tvFileSize = (TextView) rootView.findViewById(R.id.tvFileSize);
			seekBar = (SeekBar) rootView.findViewById(R.id.seekBarPlay);
			linearBottom=(LinearLayout)rootView.findViewById(R.id.linearBottom);
		}
	}
}
