package com.velrono.garage.android.mp3recvoice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cymevel.adapter.VoiceRecorderAdapter;
import com.cymevel.common.Constants;
import com.cymevel.common.GlobalFunction;
import com.cymevel.voicerecorder.R;

/**
 * Screen show list voice recoded into app
 */
public class ListVoiceRecoderActivity extends Activity {

	private VoiceRecorderAdapter adapter;
	private ListView lvAudio;
	private AdView mAdView;

	long timeInMilliseconds = 0L;

	long timeSwapBuff = 0L;

	long updatedTime = 0L;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_voice_recoder);

		lvAudio = (ListView) findViewById(R.id.audio_lv);
		// The file list is fetched once, when the screen is created; the adapter is handed that
		// list and nothing in this class reloads it.
		adapter = new VoiceRecorderAdapter(this, GlobalFunction.getListFileInFolder(Constants.folderName));
		lvAudio.setAdapter(adapter);
		lvAudio.setOnItemClickListener(lvAudioOnItemClick);

		// loadAd() mobile
		mAdView = (AdView) findViewById(R.id.ad_view);
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("C6B18458CC71A9A53D490EF63A9ACB4A").build();
		mAdView.loadAd(adRequest);
	}

	/**
	 * Event item list voice clicked is expanded
	 */
	private AdapterView.OnItemClickListener lvAudioOnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {

			// Each row view is cast to LinearLayout, so a row layout with any other root type
			// would throw ClassCastException here.
			LinearLayout linearBottom = (LinearLayout) view;
			linearBottom.setAnimation(selectAnimation(true));

			linearBottom.setVisibility(View.VISIBLE);
			
		}
	};

	/**
	 * True gives the push-up-in animation for expanding, false the push-down-out one for
	 * shrinking.
	 */
	private Animation selectAnimation(boolean isExpanded) {
		if (isExpanded) {
			// Set animation for expanded
			return AnimationUtils.loadAnimation(this, R.anim.push_up_in);
		} else {
			// Set animation for shrink
			return AnimationUtils.loadAnimation(this, R.anim.push_down_out);
		}
	}

	/*
	 * (non-Javadoc)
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
		// The ad is paused before super.onPause(), while onResume resumes it after
		// super.onResume().
		super.onPause();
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
		// Playback started from this list is stopped when the screen is destroyed.
		GlobalFunction.stopPlaySound();
		super.onDestroy();
	}

}
