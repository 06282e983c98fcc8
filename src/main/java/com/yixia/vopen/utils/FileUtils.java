/*
 * Static helpers for paths and the file system: taking the last path segment, lower-cased
 * extensions, copying, deleting files or directory trees, and formatting sizes, including the
 * external storage's total and free space. Each method stands alone and reports failure through
 * its return value.
 */
package com.yixia.vopen.utils;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.yixia.vopen.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
	
	private static final String TAG = "FileUtils";
	private static final double MB = 1024.0*1024.0;
	private static final double KB = 1024.0;
	private static final double GB = 1024.0*1024.0*1024.0;
	
	
	/**
	 * Returns the text after the last '/', e.g. "/sdcard/a.mp4" gives "a.mp4"; a name without '/'
	 * is returned whole, and a null or empty name gives an empty string.
	 */
	public static String getFileName(String name){
		String value = "";
		if(!TextUtils.isEmpty(name)){
			int pos = name.lastIndexOf('/');
			if(pos >= 0){
				value = name.substring(pos + 1);
			}else{
				value = name;
			}
		}
		return value;
	}
	
	public static String getExtension(File file){
		String extension = "";
        String fileName = file.getName();
        // The extension keeps its dot and is lower-cased, e.g. "Clip.MP4" gives ".mp4"; a name
        // without a dot gives an empty string.
        int pos = fileName.lastIndexOf(".");
        if(pos >= 0){
            extension = fileName.substring(pos);
        }
        if(!"".equals(extension)){
        	extension = extension.toLowerCase();
        }
        return extension;
	}
	
	public static String getExtension(String name){
		
		String extension = "";
        // Same rule as the File overload, but a null name gives an empty string.
        if(name != null){
	        int pos = name.lastIndexOf(".");
	        if(pos >= 0){
	            extension = name.substring(pos);
	        }
        }
        if(!"".equals(extension)){
        	extension = extension.toLowerCase();
        }
        return extension;
	}
	
	
	public static boolean fileCopy(String soure,String destination){

		boolean returnValue = false;
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		// Copies in 1024-byte chunks and returns true only after the whole source has been written
		// and flushed; any exception is logged and gives false.
		try {
			int length;
		    inputStream = new FileInputStream(soure);
		    outputStream = new FileOutputStream(destination);
		        
		    byte[] buffer=new byte[1024];
		    while ((length=inputStream.read(buffer))!=-1) {
		        outputStream.write(buffer,0,length);
		    }
		    outputStream.flush();
		    returnValue = true;
		} catch (FileNotFoundException e) {
		    Logger.printStackTrace(TAG, e);
		    
		} catch (IOException e) {
			Logger.printStackTrace(TAG, e);
		} catch (Exception e) {
			Logger.printStackTrace(TAG, e);
		} finally{
			// Both streams are closed whether or not copying succeeded, and errors while closing
			// are ignored.
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			if(outputStream != null){
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return returnValue;
	}
    
	
	public static void deleteFile(File f) {  
        if (!f.exists())return;  
        // Only plain files are deleted; a missing path or a directory is left untouched.
        if (f.isDirectory()) return;  
        f.delete();  
    }  
  
    public static void deleteDir(File f) {  
        if (!f.exists())return;  
        File[] files = f.listFiles();
        if (files != null) {  
            for (File file : files) {  
            	// Subdirectories are emptied recursively first, because File.delete removes a
            	// directory only when it is empty.
            	if (file.isDirectory()){  
                    deleteDir(file);  
                } 
            	file.delete();
            }  
            f.delete();  
        }  
    }  
	
    /** 
     * 获得可用的和总的磁盘空间信息 
     */  
    public static String showFileAvailable(){  
        String state = Environment.getExternalStorageState();  
        if (Environment.MEDIA_MOUNTED.equals(state)){
            File sdcardDir = Environment.getExternalStorageDirectory();  
            StatFs sf = new StatFs(sdcardDir.getPath());  
            // Sizes are block size times block count, both for the whole volume and for the blocks
            // still available.
            long blockSize = sf.getBlockSize();  
            long blockCount = sf.getBlockCount();  
            long availCount = sf.getAvailableBlocks();  
            return "总空间"+showFileSize(blockSize*blockCount) + "/" + "可用空间"+showFileSize(blockSize*availCount);  
        }else{
        	return "";
        }
    }  
       
    public static String showFileSize(long size){  
        // Picks the largest unit the size reaches and shows one decimal: 500 gives "500B", and
        // 1536 gives 1536/1024 = "1.5K".
        if(size<KB){  
            return size + "B";  
        }else if(size<MB){  
              
            return String.format("%.1f", size/KB) + "K";  
        }else if(size<GB){  
              
            return String.format("%.1f", size/MB) + "M";  
        }else {  
              
            return String.format("%.1f", size/GB)+"G";  
        }  
    }  
    
    
}
