package com.cymevel.entities;

/**
 * 
 * La classe permet de contenir les informations d'un fichier sonore enregistre
 *
 */
public class VoiceRecorderEntity {
	/**
	 * La variable permet de contenir le rang du fichier dans la liste
	 */
	private int id;

	/**
	 * La variable permet de contenir le nom du fichier
	 */
	private String fileName;

	/**
	 * La variable permet de contenir la taille formatee du fichier
	 */
	private String fileSize;

	/**
	 * La variable permet de contenir le temps de creation du fichier
	 */
	private String createTime;

	/**
	 * La variable permet de contenir la duree du fichier en milliseconds
	 */
	private long duration;

	public void setId(int id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
