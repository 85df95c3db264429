/*
 * Writes an Android Bitmap to a file and returns the full path, or null if any step throws.
 * savePicture joins directory and name, creates the directory if it is absent, then compresses the
 * bitmap into a buffered file stream. saveJPEGBasedSDRoot only prefixes the external storage root
 * before handing off to savePicture.
 */
package com.alibaba.wukong.demo.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {
	  /**
	   * fileDir is joined to fileName as plain text, so it must end with a separator:
	   * "/sdcard/pics/" and "a.jpg" give "/sdcard/pics/a.jpg", but "/sdcard/pics" would give
	   * "/sdcard/picsa.jpg". A null return means the write failed.
	   */
	  public static String savePicture(Bitmap bm,String fileDir,String fileName,Bitmap.CompressFormat format)
	  {
	   String file2SaveName =null;
	   try {
	    file2SaveName = 
	     fileDir + fileName;

	    File iconfileExist = new File(fileDir);
	    if (!iconfileExist.exists()) {
	     iconfileExist.mkdirs();
	    }

	    File myCaptureFile = new File(file2SaveName);

	    BufferedOutputStream bos = null;

	    try {
	     bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
	     // Quality 100 asks lossy formats for the highest setting; lossless formats such as PNG
	     // ignore it.
	     bm.compress(format, 100, bos); 
	     bos.flush();
	    } catch (Exception e) {
	     e.printStackTrace();
	     // Clearing the path here tells the caller the write failed, even though the finally block
	     // still closes the stream.
	     file2SaveName = null;
	    } finally {
	     if (bos != null) {
	      try {
	       bos.close();
	      } catch (IOException e) {
	       e.printStackTrace();
	      }
	     }
	    }
	   } catch (Exception e) {
	    e.printStackTrace();
	    file2SaveName = null;
	   }
	   return file2SaveName;
	  }
	  public static  String saveJPEGBasedSDRoot(Bitmap bm,String fileRelativeDir,String fileName,Bitmap.CompressFormat format)
	  {
	      // The root is taken with no trailing slash, so "/" is inserted. fileRelativeDir must
	      // still end with "/" for savePicture's join to work.
	      String  fileDir =  Environment.getExternalStorageDirectory().toString() + "/" + fileRelativeDir ;
	      return savePicture(bm, fileDir, fileName, format);
	  }
	}
