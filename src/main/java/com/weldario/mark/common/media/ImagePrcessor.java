/*
 * Helpers that classify image files by extension, pixel bounds and byte size, and write JPEG
 * copies of them. The copy methods chain these checks: a size check chooses between a plain
 * channel copy and recompression, and a second check on the written file decides whether to
 * recompress from the source at lower quality.
 */
package com.weldario.mark.common.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.utils.BitmapUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class ImagePrcessor {
	/**
	 * Only the keys are used, and lookups are exact, so only lowercase jpg, jpeg and png match; an
	 * uppercase JPG is not counted as an image.
	 */
	public static final HashMap<String, String> typeMap = new HashMap<String, String>();
	
	static {
		typeMap.put("jpg", "");
		typeMap.put("jpeg", "");
		typeMap.put("png", "");
	}
	
	/**判断是否图片
	 * @param filename
	 * @return
	 */
	public static Boolean isImg(String filename) {
		String sub = FileType.getFileSub(filename);
		if (!typeMap.containsKey(sub)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**判断是否图片
	 * @param fileInfo
	 * @return
	 */
	public static Boolean isImg(FileInfo fileInfo) {
		String sub = fileInfo.filetype;
		if (!typeMap.containsKey(sub)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**超过最大限制的Img文件
	 * @param filename
	 * @return
	 */
	public static Boolean isBigSizeImg(String filename){
		BitmapFactory.Options options = new BitmapFactory.Options();  
		options.inJustDecodeBounds = true;  
		BitmapFactory.decodeFile(filename,options); 
		int heigth = options.outHeight;
		int width = options.outWidth;
		// Either dimension alone is enough: a 600x1100 image counts as big because its width
		// exceeds 1024.
		if (heigth > 800) {
			return true;
		}
		
		if (width > 1024) {
			return true;
		}
		
		return false;
	}
	
	/**超过最大限制的Img文件
	 * @param filename
	 * @return
	 */
	public static Boolean isBigFileImg(String filename){
		File file = new File(filename);
		if (!file.exists()) {
			return false;
		}
		try {
			FileInputStream fis = new FileInputStream(file);
			// available() on a freshly opened stream is taken as the file length, and the limit is
			// 200*1024 = 204800 bytes; a file that cannot be opened counts as not big.
			long len = fis.available();
			if (len > 200*1024l) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**超过最大限制的Img文件
	 * @param filename
	 * @return
	 */
	public static Boolean isBigFileImg(String filename,int level){
		File file = new File(filename);
		if (!file.exists()) {
			return false;
		}
		try {
			FileInputStream fis = new FileInputStream(file);
			long len = fis.available();
			// A positive level raises the threshold to 2048000/level bytes when that is above
			// 204800. With level 4, a 400000-byte file returns false here; with level 20 the
			// cutoff is 102400, so the 204800 limit decides.
			if (level > 0 && len < 2000*1024l/level) {
				return false;
			}
			if (len > 200*1024l) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**判断文件后缀名与解析特征是否相符
	 * @param filename
	 * @return
	 */
	public static Boolean isTrueType(String filename){
		String fsub = FileType.getFileSub(filename);
		String ftag = FileType.getFileType(filename);
		if(fsub.equals(ftag)){
			return true;
		}else{
			return false;
		}
	}
	
	public static Boolean copyFileToFile(File fromfile,File tofile){
		if(isBigFileImg(fromfile.getAbsolutePath())){
			// Quality 70 is tried first; if the output is still over the limit, it is recompressed
			// from the original source at quality 50. True is returned whatever the compress calls
			// report.
			compressImgToFile(fromfile,tofile, 70);
			if (isBigFileImg(tofile.getAbsolutePath())) {
				compressImgToFile(fromfile,tofile, 50);
			}
		}else{
			FileUtils.fileChannelCopy(fromfile, tofile);
		}

		return true;
	}
	
	public static Boolean copyFileToFile(File fromfile,File tofile,int level){
		if(isBigFileImg(fromfile.getAbsolutePath(),level)){
			compressImgToFile(fromfile,tofile, 70);
			if (isBigFileImg(tofile.getAbsolutePath(),level)) {
				compressImgToFile(fromfile,tofile, 50);
			}
		}else{
			FileUtils.fileChannelCopy(fromfile, tofile);
		}

		return true;
	}
	
	public static Boolean compressImgToFile(File fromfile,File tofile,int percent){
		try { 
			
			// The target is created and then opened for writing, which empties it; if decoding
			// gives null, the target stays empty and false is returned.
			if (!tofile.exists()) { 
				tofile.createNewFile(); 
			}
	        FileOutputStream out = new FileOutputStream(tofile); 
	        Bitmap bitmap = BitmapUtils.getSampledBitmap(fromfile.getAbsolutePath(), 720, 1280);
	        if (bitmap == null) {
	        	out.close();
	        	return false;
	        }
	        // Output is always JPEG, so a PNG source becomes JPEG data whatever the target name
	        // says.
	        bitmap.compress(Bitmap.CompressFormat.JPEG, percent, out); 
	        out.flush(); 
	        out.close();
	        
	        if (bitmap != null && !bitmap.isRecycled()){
		        bitmap.recycle();   //回收图片所占的内存
	        }
		}catch(FileNotFoundException e){ 
			return false;
		}catch(IOException e){
			return false;
		} 
    
		return true;
	}
	
	public static Boolean compressImgToFile(String fpath,String fromfname,String tpath,String tofname,int percent){
		// Directory and name are joined by plain concatenation, so the directory must already end
		// with a separator.
		String fromfile=fpath+fromfname;
		String tofile=tpath+tofname;
		return compressImgToFile(fromfile,tofile,percent);
	}
	
	public static Boolean compressImgToFile(String fromfname,String path,String tofname,int percent){
		String tofile=path+tofname;
		return compressImgToFile(fromfname,tofile,percent);
	}
	
	public static Boolean compressImgToFile(String fromfname,String tofname,int percent){
		try { 
		
			File outfile=new File(tofname);
			if (!outfile.exists()) { 
				outfile.createNewFile(); 
			}
	
	        FileOutputStream out = new FileOutputStream(outfile); 
	        // Unlike the File overload, this decodes the full image without sampling to 720 by
	        // 1280.
	        Bitmap bitmap = BitmapFactory.decodeFile(fromfname); 
	        if (bitmap == null) {
	        	out.close();
	        	return false;
	        }
	        bitmap.compress(Bitmap.CompressFormat.JPEG, percent, out); 
	        out.flush(); 
	        out.close();
	        
		}catch(FileNotFoundException e){ 
			return false;
		}catch(IOException e){
			return false;
		} 

		return true;
	}
	
	public static File saveBitmapToFile(Bitmap bitmap,File path,String fname,int percent){
		File file = null;
        try {  
        	file = new File(path, fname);
        	file.createNewFile();
            FileOutputStream outStream = new FileOutputStream(file);  
            bitmap.compress(Bitmap.CompressFormat.JPEG, percent, outStream);  
            outStream.flush();  
            outStream.close();  
        } catch (Exception e) {  
        	// Failures are only logged; the File is still returned, so its path may hold nothing
        	// or only part of an image.
        	CommLog.d(e.toString());  
        }  
        
        return file;
	}
}
