/*
 * Copies and re-points the picture files named in a record's extMetaData JSON under
 * subMetaData.metaDataPictureInfo, which is parsed into a PictureDataInfo holding oriPicturePath
 * and comPicturePath. ProcessPicData and both ProcessPicInfo overloads copy each file into a
 * destination directory through ProcessFile and store the new paths. GetFileList only reads the
 * two paths out. replaceFilePath swaps each directory for a cache directory without touching disk,
 * and GetClearFileList picks the paths outside that cache directory. The DbDataInfo variants edit
 * a PictureDataInfo and then re-serialise the whole tree into extMetaData, so the record changes
 * only at that last step.
 */
package com.weldario.mark.model.worker;

import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.media.ImagePrcessor;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.model.entity.DataInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.PictureDataInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoWorker {

    /**
     * Returns false when the category is not "1003", when parseExtMetaData yields null, or when
     * any JSON access throws. A record without subMetaData.metaDataPictureInfo is left unchanged
     * and still returns true. A JSONException thrown after the copies leaves the files copied but
     * extMetaData unchanged.
     */
    public static Boolean ProcessPicData(String destpath, DbDataInfo dbDataInfo)
    {
        if (!dbDataInfo.dataCategory.equals("1003")){
            return false;
        }
        JSONObject jData = dbDataInfo.parseExtMetaData();
        if (jData == null){
            return false;
        }
        try {
            if (jData.has("subMetaData") && jData.getJSONObject("subMetaData").has("metaDataPictureInfo")) {
                JSONObject JsonObject = jData.getJSONObject("subMetaData").getJSONObject("metaDataPictureInfo");
                PictureDataInfo pictureDataInfo = new PictureDataInfo();
                pictureDataInfo.parseJSONObject(JsonObject);
                {
                    // ProcessFile works on the FileInfo's filepath and filename and re-points it
                    // only when it copies. Reading getPathFilename back therefore gives the new
                    // path, or the old one when the copy was skipped.
                    FileInfo oriFileInfo = new FileInfo();
                    oriFileInfo.setFile(pictureDataInfo.oriPicturePath);
                    PhotoWorker.ProcessFile(destpath, oriFileInfo);
                    pictureDataInfo.oriPicturePath = oriFileInfo.getPathFilename();
                }
                {
                    FileInfo comFileInfo = new FileInfo();
                    comFileInfo.setFile(pictureDataInfo.comPicturePath);
                    PhotoWorker.ProcessFile(destpath, comFileInfo);
                    pictureDataInfo.comPicturePath = comFileInfo.getPathFilename();
                }
                // The rebuilt PictureDataInfo replaces the old JSON object; only the following
                // re-serialisation makes the new paths visible in the record.
                jData.getJSONObject("subMetaData").put("metaDataPictureInfo", pictureDataInfo.buildJSONObject());
                dbDataInfo.extMetaData = jData.toString();
            }
        } catch (JSONException e) {
            return false;
        }

        return true;
    }

    /**
     * Does the same two-file copy on an already parsed DataInfo, with no category check and no
     * JSON step. metaDataPictureInfo must be non-null. Always returns true, whether or not a file
     * was copied.
     */
    public static Boolean ProcessPicInfo(String destpath, DataInfo dataInfo)
    {
        {
            FileInfo oriFileInfo = new FileInfo();
            oriFileInfo.setFile(dataInfo.metaDataPictureInfo.oriPicturePath);
            PhotoWorker.ProcessFile(destpath, oriFileInfo);
            dataInfo.metaDataPictureInfo.oriPicturePath = oriFileInfo.getPathFilename();
        }
        {
            FileInfo comFileInfo = new FileInfo();
            comFileInfo.setFile(dataInfo.metaDataPictureInfo.comPicturePath);
            PhotoWorker.ProcessFile(destpath, comFileInfo);
            dataInfo.metaDataPictureInfo.comPicturePath = comFileInfo.getPathFilename();
        }
        return true;
    }

    /**
     * Copies filepath/filename to destpath under the same file name and re-points fileInfo at the
     * copy's absolute path. Files accepted by ImagePrcessor.isImg go through
     * ImagePrcessor.copyFileToFile and all others through FileUtils.fileChannelCopy. Returns true
     * only when a copy was made; on false, fileInfo is untouched.
     */
    public static Boolean ProcessFile(String destpath, FileInfo fileInfo)
    {
        Boolean ret = false;
        File fromFile = new File(fileInfo.filepath, fileInfo.filename);
        File toFile = new File(destpath, fileInfo.filename);

        // The skip test is a substring match, not a path comparison. With destpath "/data/pic", a
        // file in "/data/pic" or in "/data/pic/old" stays where it is, so running again over an
        // already moved record copies nothing.
        if (fileInfo.filepath.indexOf(destpath) < 0){
            if (ImagePrcessor.isImg(fileInfo)) {
                ImagePrcessor.copyFileToFile(fromFile, toFile);
            }
            else{
                FileUtils.fileChannelCopy(fromFile, toFile);
            }
            fileInfo.setFile(toFile.getAbsolutePath());
            ret = true;
        }

        return ret;
    }

    /**
     * Lists the two picture files without touching disk, ori first and then com, with no category
     * check. Missing keys give an empty list. On a JSONException the stack trace is printed and
     * whatever was collected so far is returned.
     */
    public static ArrayList<FileInfo> GetFileList(DbDataInfo dbDataInfo)
    {
        ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
        try {
            JSONObject jData = new JSONObject(dbDataInfo.extMetaData);
            if (jData.has("subMetaData")){
                JSONObject subobj = jData.getJSONObject("subMetaData");
                if (subobj.has("metaDataPictureInfo")){
                    PictureDataInfo pictureDataInfo = new PictureDataInfo();
                    pictureDataInfo.parseJSONObject(subobj.getJSONObject("metaDataPictureInfo"));
                    {
                        FileInfo oriFileInfo = new FileInfo();
                        oriFileInfo.setFile(pictureDataInfo.oriPicturePath);
                        fileList.add(oriFileInfo);
                    }
                    {
                        FileInfo comFileInfo = new FileInfo();
                        comFileInfo.setFile(pictureDataInfo.comPicturePath);
                        fileList.add(comFileInfo);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fileList;
    }

    /**
     * Keeps each picture's file name but sets its directory to cachpath, without checking or
     * moving any file. Returns true even when parsing fails; in that case the stack trace is
     * printed and extMetaData stays as it was.
     */
    public static Boolean replaceFilePath(String cachpath, DbDataInfo dbDataInfo) {
        try {
            JSONObject jMetaData = new JSONObject(dbDataInfo.extMetaData);
            if(jMetaData.has("subMetaData")){
                JSONObject jSubMetaData = jMetaData.getJSONObject("subMetaData");
                if(jSubMetaData.has("metaDataPictureInfo")) {
                    PictureDataInfo pictureDataInfo = new PictureDataInfo();
                    pictureDataInfo.parseJSONObject(jSubMetaData.getJSONObject("metaDataPictureInfo"));             //3、解析picturedatainfo
                    {
                        FileInfo oriFileInfo = new FileInfo();
                        oriFileInfo.setFile(pictureDataInfo.oriPicturePath);
                        oriFileInfo.filepath = cachpath;
                        pictureDataInfo.oriPicturePath = oriFileInfo.getPathFilename();
                    }
                    {
                        FileInfo comFileInfo = new FileInfo();
                        comFileInfo.setFile(pictureDataInfo.comPicturePath);
                        comFileInfo.filepath = cachpath;
                        pictureDataInfo.comPicturePath = comFileInfo.getPathFilename();
                    }
                    // 4、还原picturedatainfo
                    jSubMetaData.put("metaDataPictureInfo",pictureDataInfo.buildJSONObject());
                    // 5、还原json字符串
                }
                // This write sits outside the metaDataPictureInfo check, so a record with
                // subMetaData but no picture info is still re-serialised, with unchanged content.
                dbDataInfo.extMetaData = jMetaData.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns the picture files whose path does not contain cachepath anywhere, the same substring
     * test ProcessFile uses, with com before ori. Both paths must be non-null.
     */
    public static ArrayList<FileInfo> GetClearFileList(String cachepath, PictureDataInfo pictureDataInfo)
    {
        ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();

        if (pictureDataInfo.comPicturePath.indexOf(cachepath) < 0){
            FileInfo fInfo = new FileInfo(pictureDataInfo.comPicturePath);
            fileList.add(fInfo);
        }

        if (pictureDataInfo.oriPicturePath.indexOf(cachepath) < 0){
            FileInfo fInfo = new FileInfo(pictureDataInfo.oriPicturePath);
            fileList.add(fInfo);
        }

        return fileList;
    }

    /**
     * Takes the same steps with the same results as ProcessPicData: the "1003" category gate, the
     * copy of both files into destpath, the path rewrite and the re-serialisation of extMetaData.
     */
    public static Boolean ProcessPicInfo(String destpath, DbDataInfo dbDataInfo) {
        if (!dbDataInfo.dataCategory.equals("1003")) {
            return false;
        }
        JSONObject jData = dbDataInfo.parseExtMetaData();
        if (jData == null) {
            return false;
        }
        try {
            if (jData.has("subMetaData") && jData.getJSONObject("subMetaData").has("metaDataPictureInfo")) {
                JSONObject JsonObject = jData.getJSONObject("subMetaData").getJSONObject("metaDataPictureInfo");
                PictureDataInfo pictureDataInfo = new PictureDataInfo();
                pictureDataInfo.parseJSONObject(JsonObject);
                {
                    FileInfo oriFileInfo = new FileInfo();
                    oriFileInfo.setFile(pictureDataInfo.oriPicturePath);
                    PhotoWorker.ProcessFile(destpath, oriFileInfo);
                    pictureDataInfo.oriPicturePath = oriFileInfo.getPathFilename();
                }
                {
                    FileInfo comFileInfo = new FileInfo();
                    comFileInfo.setFile(pictureDataInfo.comPicturePath);
                    PhotoWorker.ProcessFile(destpath, comFileInfo);
                    pictureDataInfo.comPicturePath = comFileInfo.getPathFilename();
                }
                jData.getJSONObject("subMetaData").put("metaDataPictureInfo", pictureDataInfo.buildJSONObject());
                dbDataInfo.extMetaData = jData.toString();
            }
        } catch (JSONException e) {
            return false;
        }

        return true;
    }

}
