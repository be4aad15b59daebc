package com.obbemex.tasksntodos.Util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FolderUtil {

	/**
	 * Paths are appended directly to the storage root, so they must begin with "/".
	 */
	private static String folderName = "/TNT";
	private static String backupPath = "/TNT/DATA/tnt_.xml";
	/*
	 * create root folder ex: <root>/TNT
	 */
	public static void CreateFolder() {
		File root = Environment.getExternalStorageDirectory();
		File folder = new File(root + folderName);
		// mkdirs result is not checked; failure is silent.
		if (!folder.exists())
			folder.mkdirs();
	}
	
	public static void CreateFolder(String folderName) {
		File root = Environment.getExternalStorageDirectory();
		File folder = new File(root + folderName);
		if (!folder.exists())
			folder.mkdirs();
	}
	
	public static boolean isBackupExists() {
		File root = Environment.getExternalStorageDirectory();
		File folder = new File(root + backupPath);
		return folder.exists();
	}
	
	/*
	 * path : relative to root
	 * return the folder itself
	 */
	public static File createFolderAt(String path) {
		File root = Environment.getExternalStorageDirectory();
		File folder = new File(root + path);
		if (!folder.exists())
			folder.mkdirs();
		return folder;
	}
	
	/**
	 * Checks if there is storage and optionally if it can be written
	 * 
	 * @param requireWriteAccess
	 * @return boolean true if write access is requested and there is storage or
	 *         if write access is not requested and storage is available
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		// Read-only media counts only when write access is not required.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		if (!requireWriteAccess
				&& Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;

	}

	/**
	 * Copies in 1 KB chunks until read returns -1; destination is overwritten.
	 */
	public static void copy(File source, File destination) throws IOException {
	     InputStream in = null;

	     in = new FileInputStream(source);
	     try {
	        OutputStream out = new FileOutputStream(destination);
	        try {
	           byte[] buf = new byte[1024];
	           int len;
	           while ((len = in.read(buf)) >= 0) {
	              out.write(buf, 0, len);
	           }
	        } finally {
	           out.close();
	        }
	     } finally {
	        in.close();
	     }
	}
	
}
