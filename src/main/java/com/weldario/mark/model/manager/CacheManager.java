/*
 * Rebuilds cached note data from stored mail files: the extract methods save a mail's attachments
 * into a per-item folder under a cache directory, read the "<subject>.json" attachment, and fill a
 * DbDataInfo whose file paths point into that folder. The recovery methods first ask the
 * category's worker which files an item needs. Only when one is missing on disk do they re-read
 * the saved mail, or broadcast a request to pull the item again if no mail file exists.
 * isInsideDir checks folder and attachment paths built from mail subjects and attachment names
 * before anything is written there.
 */
package com.weldario.mark.model.manager;

import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.file.GlobalFileAccessor;
import com.weldario.mark.common.mail.MailConfig;
import com.weldario.mark.common.mail.MailParse;
import com.weldario.mark.common.mail.ReceiveMailInfo;
import com.weldario.mark.common.mail.UserMailConfig;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.model.entity.DataInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.worker.BaseWorker;
import com.weldario.mark.model.worker.FavoriteWorker;
import com.weldario.mark.model.worker.FeedBackWorker;
import com.weldario.mark.model.worker.NoteWorker;
import com.weldario.mark.model.worker.NotebookWorker;
import com.weldario.mark.model.worker.PhotoWorker;
import com.weldario.mark.model.worker.ProfileWorker;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.mail.Part;

public class CacheManager {
	/*
	 * 恢复pull DbDataInfo，用来get dataInfo的时候发现缓存不存在，就要从邮件恢复数据
	 */
	public static ArrayList<DataInfo> recoveryDataInfo(ArrayList<DbDataInfo> DbDataInfoList) {
		// Builds one DataInfo per entry that has a category, repairing its cache first. Entries
		// with a null dataCategory are skipped. A null input list gives an empty result.
		ArrayList<DataInfo> dataInfoList = new ArrayList<DataInfo>();
		
		if(DbDataInfoList != null) {
			UserManager.getInstance().getUserInfo();
			
			for (DbDataInfo dbDataInfo : DbDataInfoList) {
				if(dbDataInfo.dataCategory != null) {
					// Recovery runs before iniDataInfo so the DataInfo copies file paths that have
					// already been rewritten to the cache folder.
					recoveryDataInfo(dbDataInfo);
				
					DataInfo dataInfo = new DataInfo();
					dbDataInfo.iniDataInfo(dataInfo);
						
					dataInfoList.add(dataInfo);
				
					if(dbDataInfo.dataCategory.equals("1003") && dataInfo.metaDataPictureInfo.comPicturePath != null) {
						//名片以图片的格式发过来，还是要把他按照卡片来显示
						FileInfo picfileInfo = new FileInfo(dataInfo.metaDataPictureInfo.comPicturePath);
						dataInfo.metaDataNewNoteInfo.filelist.add(picfileInfo);
						dataInfo.metaDataNewNoteInfo.templateName ="TheCard";
						dataInfo.fullContent = "<p><img src=\"file://" + picfileInfo.getPathFilename() + "\">" + "</p>";
						dataInfo.dataCategory = "1001";
					
					}
				}
			}
		}
		
		return dataInfoList;		
	}
	
	public static void recoveryDataInfo(DbDataInfo dbDataInfo) {
		// Works only with a non-empty dataId and a logged-in user with a userid. Nothing happens
		// if CheckDbDataInfoCache finds no missing file.
		if(dbDataInfo != null && !dbDataInfo.dataId.equals("")) {
			UserInfo userInfo = UserManager.getInstance().getUserInfo();
			
			if(userInfo != null && userInfo.userid != null) {
				FileInfo fileInfo = CheckDbDataInfoCache(dbDataInfo);
				if(fileInfo != null) {		
					File attachFilePath = new File(GlobalFileAccessor.getInstance().dataCacheDir.getAbsolutePath(), dbDataInfo.dataId);
					String cachePath = attachFilePath.getAbsolutePath();
					recoverDbDataInfoToCache(userInfo, dbDataInfo);	
					// After recovery, the item's file paths are rewritten to point at
					// cacheDir/dataId.
					dbDataInfo.replaceFilePath(cachePath);
				}
			}

		}
		
	}
	
	//恢复缓存不存在的邮件
	public static Boolean recoverDbDataInfoToCache(UserInfo userInfo, DbDataInfo dbDataInfo) {
		// When the local mail file exists, its attachments are extracted into the cache and the
		// returned DbDataInfo is discarded. Otherwise a pull broadcast asks for the data by userid
		// and dataId. Exceptions are printed, and true is still returned once the guard passes.
		if(dbDataInfo != null && dbDataInfo.dataId != "") {	
			MailConfig mailConfig = new UserMailConfig(userInfo.getMailUserInfo());
			String mailPath = MailManager.getMailPath(userInfo.userid, dbDataInfo);
			File mailfile = new File(mailPath);
			
			try {
				if(mailfile.exists()){
					ReceiveMailInfo receiveMailInfo = MailManager.readMailInfoFromFile(mailfile, mailConfig);
					String cachepath = GlobalFileAccessor.getInstance().dataCacheDir.getAbsolutePath();
					CacheManager.extractMailToCache(cachepath, receiveMailInfo);	
					
				} else {						
					//发送广播 请求拉取dbdataInfo
					BaseWorker.broadcastPullLostData(userInfo.userid, dbDataInfo.dataId);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}		

		} else {
			return false;
		}
		
		return true;
	}
	
	public static void extractDbDataInfoToCache(DbDataInfo dbDataInfo) {
		if(dbDataInfo != null) {	
			// The item folder is named by dataId and is created before dispatch. 1001 and 1002
			// both go to NoteWorker. Any other category only leaves the folder created.
			File attachFilePath = new File(GlobalFileAccessor.getInstance().dataCacheDir, dbDataInfo.dataId); 
			if (!attachFilePath.exists())
				attachFilePath.mkdirs();
			
			switch(dbDataInfo.dataCategory){
			case "1001":
				NoteWorker.ProcessPicData(attachFilePath.getAbsolutePath(), dbDataInfo);
				break;
				
			case "1002":
				NoteWorker.ProcessPicData(attachFilePath.getAbsolutePath(), dbDataInfo);
				break;
			case "1003":
				PhotoWorker.ProcessPicData(attachFilePath.getAbsolutePath(), dbDataInfo);
				break;
			case "1004":
				FeedBackWorker.ProcessPicData(attachFilePath.getAbsolutePath(), dbDataInfo);
				break;
			case "1000":
				ProfileWorker.ProcessPicData(attachFilePath.getAbsolutePath(), dbDataInfo);
				break;
			case "1010":
				NotebookWorker.ProcessPicData(attachFilePath.getAbsolutePath(), dbDataInfo);
				break;
			}
		}
	}
	
	public static DbDataInfo extractOldMailToCache(String cachepath, ReceiveMailInfo rmailInfo) {
		// Both objects start empty. If the subject is blank, unsafe or has no attachments, or if
		// the json attachment is missing, this empty DbDataInfo is returned.
		DbDataInfo dbdataInfo = new DbDataInfo();
		
		DataInfo dataInfo = new DataInfo();
		
		if(rmailInfo != null && rmailInfo.subject != null && !rmailInfo.subject.equals("")
				&& isInsideDir(new File(cachepath), new File(cachepath, rmailInfo.subject))) {
			File attachFilePath = new File(cachepath, rmailInfo.subject); 
			if (!attachFilePath.exists())
				attachFilePath.mkdir();				
				
			if(rmailInfo != null) {
				// Holds only the attachments actually saved, in mail order, so indexes 1 and 2
				// below depend on that order.
				ArrayList<String> attachFileList = new ArrayList<String>();
											
				if(rmailInfo.attachFileNames.size() == 0){
					//数据不完整
					CommLog.d("extracMailToCache: mailInfo.attachFileNames size 0  mail is bad!!! pull delete");
				} else {
					dataInfo.fullContent = rmailInfo.content;
					
					File jsongfile = null;
					
                    try {
                    	if(rmailInfo.attachFileNames != null && rmailInfo.attachFileNames.size() > 0) {
    						for(String fileName : rmailInfo.attachFileNames) {    							
    							File attachfile = new File(attachFilePath, fileName);
    							// Skips any attachment name that would resolve outside the item
    							// folder, for example "../x".
    							if(!isInsideDir(attachFilePath, attachfile)) {
    								continue;
    							}
    							Part attachPart = rmailInfo.attachFilePart.get(fileName);
    							FileUtils.saveStreamToFile(attachPart.getInputStream(), attachfile);
    							attachFileList.add(attachfile.getAbsolutePath());
		    								    							
    							if(fileName.equals(rmailInfo.subject + ".json")) {
    								jsongfile = attachfile;  
    							}
    						}
    					}
                    	
                    	
					} catch (Exception ex) {
						ex.printStackTrace();
						CommLog.d("extracMailToCache ex:" + ex.toString());
					}

                    // If no "<subject>.json" attachment was saved, the mail is unusable and an
                    // empty DbDataInfo is returned.
                    if(jsongfile == null) {
                    	CommLog.d("extracMailToCache: json attachment missing, mail is bad!!!");
                    	return dbdataInfo;
                    }
                    String jsonContent = FileUtils.getFileContent(jsongfile.getAbsolutePath());  
                	
					dataInfo.parseJSON(jsonContent);						

					// For 1003 items, the second saved attachment becomes the picture and
					// compressed path and the third becomes the original picture. With fewer than
					// three saved attachments the paths are left as parsed.
					if(dataInfo.dataCategory.equals("1003")) {
						if(attachFileList.size() >= 3) {
							dataInfo.picPath = attachFileList.get(1);
							dataInfo.metaDataPictureInfo.oriPicturePath = attachFileList.get(2);
							dataInfo.metaDataPictureInfo.comPicturePath = dataInfo.picPath;
						}
					} else {
						for(DataInfo.MetaDataNoteInfo minfo : dataInfo.metaDataNoteInfos) {
							FileInfo fileInfo = new FileInfo();
							fileInfo.setFile(minfo.path);
							// The note's stored path holds only a file name, so each file is
							// re-anchored in the item folder before filterHtml rewrites the
							// content against this list.
							fileInfo.filepath = attachFilePath.getAbsolutePath();//因为path只存文件名  这里补上路径
							dataInfo.metaDataNewNoteInfo.filelist.add(fileInfo);
						}
						
						dataInfo.fullContent = dataInfo.fullContent.replace("\n", "<br>");			
						dataInfo.fullContent = MailParse.filterHtml(dataInfo.fullContent, dataInfo.metaDataNewNoteInfo.filelist);	
					}
					
					dbdataInfo.iniFromDataInfo(dataInfo);						
				}
				
			}		
		}
		
		return dbdataInfo;
	}
	
	/**
	 * The prefix ends in a separator, so with base /c/a the path /c/ab is rejected while /c/a/x
	 * passes, and the base itself is also rejected. Canonical paths resolve ".." and symlinks. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Deletes each listed file that exists and skips the rest. An empty list does nothing. The
	 * result is always true.
	 */
	private static Boolean  ClearFileList(ArrayList<FileInfo> clearFileList) {
		if(clearFileList.isEmpty()) {
			
		} else {
			for (FileInfo fileInfo : clearFileList) {
				File delFile = new File(fileInfo.filepath, fileInfo.filename);
				if (delFile.exists()){
					FileUtils.deleteFile(delFile);
				} 
			}
		}
		
		return true;
	}
	
	/**
	 * Unlike extractOldMailToCache, this fills the DbDataInfo directly: the sender as a
	 * one-element JSON array, the receivers as JSON, the mail body as text, then the fields parsed
	 * from "<subject>.json".
	 */
	public static DbDataInfo extractMailToCache(String cachepath, ReceiveMailInfo rmailInfo) {
		DbDataInfo dbdataInfo = new DbDataInfo();
				
		if(rmailInfo != null && rmailInfo.subject != null && !rmailInfo.subject.equals("")
				&& isInsideDir(new File(cachepath), new File(cachepath, rmailInfo.subject))) {
			File attachFilePath = new File(cachepath, rmailInfo.subject); 
			if (!attachFilePath.exists())
				attachFilePath.mkdirs();				
				
			if(rmailInfo != null) {	
				if(rmailInfo.attachFileNames.size() == 0){
					//数据不完整
					CommLog.d("extracMailToCache: mailInfo.attachFileNames size 0  mail is bad!!! pull delete");
				} else {					
					ArrayList<String> fromList = new ArrayList<String>();
					fromList.add(rmailInfo.from);
					
					dbdataInfo.dataFrom = new Gson().toJson(fromList);
					dbdataInfo.dataTo = new Gson().toJson(rmailInfo.receivers);
					dbdataInfo.textContent = rmailInfo.content;
					
					File jsongfile = null;					
                    try {
                    	if(rmailInfo.attachFileNames != null && rmailInfo.attachFileNames.size() > 0) {
    						for(String fileName : rmailInfo.attachFileNames) {    							
    							File attachfile = new File(attachFilePath, fileName);
    							if(!isInsideDir(attachFilePath, attachfile)) {
    								continue;
    							}
    							Part attachPart = rmailInfo.attachFilePart.get(fileName);
    							FileUtils.saveStreamToFile(attachPart.getInputStream(), attachfile);
    							
    							if(fileName.equals(rmailInfo.subject + ".json")) {
    								jsongfile = attachfile;  
    							}
    						}
    					}
                    	
                    	
					} catch (Exception ex) {
						ex.printStackTrace();
						CommLog.d("extracMailToCache ex:" + ex.toString());
					}

                    if(jsongfile != null) {
	                    String jsonContent = FileUtils.getFileContent(jsongfile.getAbsolutePath());  
	                	
	                    dbdataInfo.parseJSON(jsonContent);	
	                    // Parsed file paths are then pointed at the item folder named by the
	                    // subject.
	                    dbdataInfo.replaceFilePath(attachFilePath.getAbsolutePath());
                    }
				}			
			}		
		}
		
		return dbdataInfo;
	}
	
	
	private static FileInfo CheckDbDataInfoCache(DbDataInfo dbDataInfo) {	
		
		// Returns the first file from the category's worker list that is missing on disk. It
		// returns null when all files exist or the category is not one of 1001, 1003, 1004, 1000,
		// 1010 or 1006. dataCategory must be non-null, because switching on a null String throws
		// NullPointerException.
		switch (dbDataInfo.dataCategory) {
		
		case "1001":
			ArrayList<FileInfo> filelist =  NoteWorker.GetFileList(dbDataInfo);
			for(FileInfo fileInfo : filelist) {
				File file = new File(fileInfo.filepath, fileInfo.filename);
				if(!file.exists()) {
					return fileInfo;					
				}
			}
			
			return null;

		case "1003":					
			filelist =  PhotoWorker.GetFileList(dbDataInfo);
			for(FileInfo fileInfo : filelist) {
				File file = new File(fileInfo.filepath, fileInfo.filename);
				if(!file.exists()) {
					return fileInfo;					
				}
			}
			
			return null;
			
		case "1004":
			filelist =  FeedBackWorker.GetFileList(dbDataInfo);
			for(FileInfo fileInfo : filelist) {
				File file = new File(fileInfo.filepath, fileInfo.filename);
				if(!file.exists()) {
					return fileInfo;					
				}
			}
			
			return null;
			
		case "1000":
			filelist =  ProfileWorker.GetFileList(dbDataInfo);
			for(FileInfo fileInfo : filelist) {
				File file = new File(fileInfo.filepath, fileInfo.filename);
				if(!file.exists()) {
					return fileInfo;					
				}
			}
			
			return null;
			
		case "1010":
			filelist =  NotebookWorker.GetFileList(dbDataInfo);
			for(FileInfo fileInfo : filelist) {
				File file = new File(fileInfo.filepath, fileInfo.filename);
				if(!file.exists()) {
					return fileInfo;					
				}
			}
			
			return null;
			
		case "1006":
			filelist =  FavoriteWorker.GetFileList(dbDataInfo);
			for(FileInfo fileInfo : filelist) {
				File file = new File(fileInfo.filepath, fileInfo.filename);
				if(!file.exists()) {
					return fileInfo;					
				}
			}
			
			return null;
			
		}
				
		return null;
	}
}
