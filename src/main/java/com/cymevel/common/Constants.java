package com.cymevel.common;

import android.media.MediaPlayer;
import android.os.Environment;

/**
 * 
 * La classe permet de contenir les Constants
 *
 */

public class Constants {
	/**
	 * La variable permet de gerer le lecture du flux audio
	 */
	public static MediaPlayer mediaPlayer;
	
	/**
	 * La variable permet de contenir le nom du dossier
	 */
	public final static String folderName = "VoiceRecorderPro";
	
	/**
	 * La variable permet de contenir l'e chemin d'acces au dossier
	 */
	public final static String folderPath = Environment.getExternalStorageDirectory().toString()+"/"+folderName;

	/**
	 * Tags compared by string value; each one equals its own name.
	 */
	public final static String ALL = "ALL";
	public final static String ALARM = "ALARM";
	public final static String NOTIFICATION = "NOTIFICATION";
	public final static String RINGTONE = "RINGTONE";

	/**
	 * Display labels for the pause and resume state. They differ in case from PAUSE and
	 * RESUME_CLICK below, so the two sets never compare as equal.
	 */
	public final static String pause = "Pause";
	public final static String resume = "Resume";
	
	/**
	 * La variable permet de contenir le format de sortie
	 */
	public final static String mp3 = ".mp3";

	/**
	 * La variable permet de contenir le format du fichier original
	 */
	public final static String pcm = ".pcm";

	/**
	 * Annouce au service de la notification qu'il faut mettre en Pause
	 */
	public static final String PAUSE = "PAUSE";	
	
	/**
	 * Annouce au service de la notification qu'il faut mettre en Resume
	 */
	public static final String RESUME_CLICK = "RESUME_CLICK";
	
	/**
	 * Annouce au service de la notification qu'il faut mettre en Play
	 */
	public static final String ACTION_CHANGE = "ACTION_CHANGE";
	
}
