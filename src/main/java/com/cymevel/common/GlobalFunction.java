package com.cymevel.common;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;

import com.cymevel.entities.VoiceRecorderEntity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 
 * La classe permet de gerer les fonctions communes de l'ensemble de l'application
 *
 */

public class GlobalFunction {
	
	/**
	 * Creer un dossier qui permet de gerer les fichier creer par l'application
	 */
	public static void createFolder(){
		// mkdirs also creates any missing parent folders. Its boolean result is not used.
		File file = new File(Constants.folderPath);
		if(!file.exists()){
			file.mkdirs();
		}
	}
	
	/**
	 * Cette fonction permet d'obtenir l'heure et la date du mobile
	 * 
	 * @return
	 */
	public static String getCurrentDateTime(){
		Date date = new Date(System.currentTimeMillis());
		// Dashes and underscores replace colons and spaces, so the result can serve as a file
		// name. SSS adds milliseconds, so recordings started in the same second get distinct
		// names.
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS");
		
		return formater.format(date);
	}
	
	/**
	 * La fonction permet de recuperer un fichier sonore par son repertoire defini
	 * 
	 * @param folderName C'est le repertoire qui contient les fichiers sonores
	 */
	public static ArrayList<VoiceRecorderEntity> getListFileInFolder(String folderName){
		ArrayList<VoiceRecorderEntity> listFile = new ArrayList<VoiceRecorderEntity>();
		
		File sdCardRoot = Environment.getExternalStorageDirectory();
		File yourDir = new File(sdCardRoot, folderName);
		// listFiles gives null for a folder that is missing or unreadable, which lists nothing.
		File[] files = yourDir.listFiles();
		
		// id counts only the files kept. Ids therefore stay consecutive from 0 even when
		// unreadable files are dropped.
		int id = 0;
		
		for (File f : files == null ? new File[0] : files) {
			if(f.isFile()){
				VoiceRecorderEntity entity = new VoiceRecorderEntity();
				entity.setId(id);
				entity.setFileName(f.getName());
				entity.setFileSize(GlobalFunction.formatSize(GlobalFunction.getFileSize(Constants.folderPath+"/"+f.getName())));
				entity.setCreateTime(GlobalFunction.getTimeCreate(Constants.folderPath+"/"+f.getName()));
				long duration  =  GlobalFunction.getDurationMP3(Constants.folderPath+"/"+f.getName());
				entity.setDuration(duration);

				// A duration of -1 means the metadata could not be read, and such a file is
				// deleted from the card.
				if(duration != -1){
					listFile.add(entity);
					id++;
				}else{
					//File not saved
					GlobalFunction.deleteFileInSDcard(Constants.folderPath+"/"+f.getName());
				}
			}
		}
		
		return listFile;
	}

	/**
	 * La fonction permet de recuperer le temps de creation d'un fichier
	 * 
	 * @param filePath
	 * @return
	 */
	private static String getTimeCreate(String filePath){
		//get the time create of file
		File file = new File(filePath);
		// This is the last modification time in epoch milliseconds, stored as text. A missing file
		// gives "0".
		long lastTime = file.lastModified();
		
		return String.valueOf(lastTime);
	}
	
	/**
	 * La fonction permet de recuperer la duree du fichier sonore Mp3
	 * 
	 * @param filePath
	 * @return
	 */
	private static long getDurationMP3(String filePath){
		// -1 remains the result when the retriever throws, or when the duration key is absent or
		// not a number. Callers treat -1 as the unreadable-file marker.
		long duration = -1;
		
		try {
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			mmr.setDataSource(filePath);
			String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			duration = Long.parseLong(durationStr);
	        mmr.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return duration;
	}
	
	/**
	 * La fonction permet de formater le temps
	 * 
	 * @param dur Duree d'audio en milliseconds
	 * @return String Un string qui representent laduree reelle de l'audio
	 */
	public static String formatTime(long dur){
		// For example, 3725000 ms gives 3725 s: hour 1, minute (3725 % 3600) / 60 = 2, second 5,
		// shown as "01:02:05". Sub-second remainders are dropped, and hours are not capped at 24.
		int totalSecond = (int)(dur/1000);
		int hour = totalSecond / 3600;
		int minute = 0;
		int second = 0;
		String time = "";
		
		// Under an hour, minutes are total/60. From an hour on, they come from the remainder after
		// whole hours, so minutes stay below 60.
		if(totalSecond/60 >= 1 && totalSecond / 3600  < 1){
			minute = totalSecond / 60;
		}else if( totalSecond / 3600 >= 1){
			int rest = totalSecond % 3600;
			minute = rest / 60;
		}
		
		second = totalSecond % 60;
			
		time = String.format("%02d", hour) + ":" +  String.format("%02d", minute) + ":"+  String.format("%02d", second);
		return time;
	}
	
	/**
	 * La fonction permet de supprimer le fichier sonore du SDcard
	 * 
	 * @param filePath
	 */
	public static void deleteFileInSDcard(String filePath){
		File file = new File(filePath);
		if(file.exists()){
			file.delete();
		}
	}
	
	/**
	 * La fonction permet de faire le play/pause sur un fichier sonore
	 * 
	 * @param path Le chemin d'acces au fichier son
	 * @param context
	 */
	public static void playSound(String path, Context context){
		try {
			if(Constants.mediaPlayer != null){
				Constants.mediaPlayer.reset();
			}
			
			File file = new File(path);
			// When the path does not exist, nothing plays and the previous, reset player stays in
			// the shared field.
			if(file.exists()){
				// The player that is replaced is released first.
				if(Constants.mediaPlayer != null){
					Constants.mediaPlayer.release();
				}
				Constants.mediaPlayer = MediaPlayer.create(context, Uri.parse(path));
				Constants.mediaPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * La fonction permet de stopper la lecture d'un fichier sonore
	 */
	public static void stopPlaySound(){
		try {
			if(Constants.mediaPlayer != null){
				Constants.mediaPlayer.stop();
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * La fonction permet d'obtenir la taille reeel du fichier sonore
	 * 
	 * @param selectedPath Chemin d'acces du fichier sonore
	 * @return
	 */
	public static int getFileSize(String selectedPath){
		File filenew = new File(selectedPath);
		// A missing file gives 0. A length above Integer.MAX_VALUE makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(String.valueOf(filenew.length()));
	}
	
	/**
	 * 
	 * @param size taille en byte du fichier sonore
	 * @return
	 */
	public static String formatSize(float size){
		String formatSize = "B";
		
		// For example, 2621440 bytes divides twice to 2.5 with "MB", giving "2.5MB". The #.##
		// pattern keeps at most two decimals and drops trailing zeros.
		if(size >= 1024){
			formatSize = "KB";
			size = size/1024;
			
			if(size >= 1024){
				formatSize = "MB";
				size = size/1024;
				if(size >= 1024){
					formatSize = "GB";
					size = size/1024;
				}
			}
		}
		
		DecimalFormat precision = new DecimalFormat("#.##");
		formatSize = precision.format(size) + formatSize;
		
		return formatSize;
	}
	
	/**
	 * La fonction permet de conbiner 2 flux audio en un
	 * 
	 * @param dataOne Premier flux audio
	 * @param dataTwo Second flux audio
	 * @return short[]
	 */
	public static short[] mergeFile(short[] dataOne, short[] dataTwo)
	 {
	    // The result is dataOne followed by dataTwo. Samples are appended, not mixed, so the
	    // lengths add up.
	    short[] newData = new short[dataOne.length + dataTwo.length];

	    for(int i = 0; i < dataOne.length; i++)
	    {
	    	newData[i] = dataOne[i];
	    }
	    
	    for(int i = 0; i < dataTwo.length; i++)
	    {
	    	newData[dataOne.length + i] = dataTwo[i];
	    }

	    return newData;
	 }
	
	/**
	 * La fonction permet de convertir un fichier sonore en byte
	 * 
	 * @param path C'est le chemin d'acces du fichier sonore
	 * @return Description des valeurs byte de fichier sonore
	 */
	public static byte[] readFileSdcard(String path){
		byte[] bytes = null;
		
		try{
			File file = new File(path);
			// A missing file has length 0, so the method returns an empty array rather than null.
			int size = (int) file.length();
		    bytes = new byte[size];
		       
		    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
			buf.read(bytes, 0, bytes.length);
			buf.close();
		    
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
	    }
	
	    return bytes;
	}
	
	/**
	 * La fonction permet de partager un fichier sonore vers d'autres application sur le mobile
	 * cible
	 * 
	 * @param context
	 * @param path Chemin d'acces du fichier sonore
	 */
	public static void share(Context context, String path){
		Intent shareCaptionIntent = new Intent(Intent.ACTION_SEND);
		shareCaptionIntent.setType("audio/*");
		shareCaptionIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+path));
		context.startActivity(Intent.createChooser(shareCaptionIntent,"Share Via"));
	}
}
