package com.cymevel.common;

import android.content.Context;

import com.velrono.garage.android.mp3recvoice.RecMicToMp3;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable static state shared by the activity and the recording service. Values live for the whole
 * process and persist across screens until something resets them.
 */
public class GlobalVariables {
	/**
	 * Constant defining the package name
	 */
	public static final String PACKAGE_NAME="com.cymevel.voicerecorder";
	

	/**
	 * La variable permet de contenir l'objet d'encodage du fichier PCM en Mp3
	 */
	public static RecMicToMp3 mRecMicToMp3;
	
	/**
	 * La variable permet de contenir le nom du dossier
	 */
	public final static String BARCODES="Barcodes";

	/**
	 * La variable permet de contenir les donnees d'entree
	 */
	public static Context context;

	/**
	 * The variable holds the encoded Barcode
	 */
	public static String barcode="";
	public static String format="";
	public static String cancel="";
	public static boolean isFirstTime=true;
	
	public static String fileRunning = "";
	
	public static boolean isPlayFromList = false;
	public static boolean isRecording = false;
	
	//Permet de mesurer le temps de l'enregistrement sonore
	public static long startTime = 0L;
	
	public static long startTimeRecord = 0L;
	
	/**
	 * updatedTime is timeSwapBuff plus timeInMilliseconds, the elapsed recording time. The service
	 * zeroes timeSwapBuff and updatedTime when recording ends.
	 */
	public static long timeInMilliseconds = 0L;
	public static long timeSwapBuff = 0L;
	public static long updatedTime = 0L;
	
	public static String statusTextView = "";
	
	public static List<String> fileNames = new ArrayList<String>();
	
	public static boolean isResume = true;
	
}
