/*
 * Handles the single head image path of a profile record, read from the DbDataInfo by
 * ProfileInfo.init and written back with initDbDataInfo. Copying is handed to the inherited
 * ProcessFile with a 0 argument, and the possibly changed path is read back from the FileInfo.
 */
package com.weldario.mark.model.worker;

import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.model.entity.DataInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.ProfileInfo;

import java.util.ArrayList;

public class ProfileWorker extends BaseWorker {

    /**
     * Does nothing unless the category is "1000" and headImg is non-empty. Only then is the record
     * rewritten.
     */
    public static void ProcessPicData(String destpath, DbDataInfo dbDataInfo) {
        if (dbDataInfo.dataCategory.equals("1000")){
            ProfileInfo profileInfo = new ProfileInfo();
            profileInfo.init(dbDataInfo);
            if ( profileInfo.headImg != null && !profileInfo.headImg.isEmpty()){
                FileInfo headImg = new FileInfo();
                headImg.setFile(profileInfo.headImg);
                ProcessFile(destpath, headImg, 0);
                profileInfo.headImg = headImg.getPathFilename();
                profileInfo.initDbDataInfo(dbDataInfo);
            }
        }
    }

    public static Boolean ProcessPicInfo(String destpath, DataInfo dataInfo) {

        if (dataInfo.metaDataProfileInfo.headImg !=null && !dataInfo.metaDataProfileInfo.headImg.isEmpty()){
            FileInfo headImg = new FileInfo();
            headImg.setFile(dataInfo.metaDataProfileInfo.headImg);
            ProcessFile(destpath, headImg, 0);
            dataInfo.metaDataProfileInfo.headImg = headImg.getPathFilename();
        }

        return true;
    }

    /**
     * Has no category check here; an absent or empty headImg gives an empty list.
     */
    public static ArrayList<FileInfo> GetFileList(DbDataInfo dbDataInfo) {

        ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();

        ProfileInfo profileInfo = new ProfileInfo();
        profileInfo.init(dbDataInfo);
        if (profileInfo.headImg != null && !profileInfo.headImg.isEmpty()){
            FileInfo fileInfo = new FileInfo();
            fileInfo.setFile(profileInfo.headImg);
            fileList.add(fileInfo);
        }

        return fileList;
    }

    /**
     * Sets headImg's directory to cachpath while keeping its file name, then writes the profile
     * back. There is no category or emptiness check, and nothing on disk is touched.
     */
    public static void replaceFilePath(String cachpath, DbDataInfo dbDataInfo) {

        ProfileInfo profileInfo = new ProfileInfo();
        profileInfo.init(dbDataInfo);

        FileInfo headImgInfo = new FileInfo();
        headImgInfo.setFile(profileInfo.headImg);
        headImgInfo.filepath = cachpath;
        profileInfo.headImg = headImgInfo.getPathFilename();
        profileInfo.initDbDataInfo(dbDataInfo);
    }

}
