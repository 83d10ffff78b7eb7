/*
 * Handles picture records of category 1003, whose metaDataPictureInfo holds two paths: an original
 * picture and a compressed one. It can list both as FileInfo entries, repoint both at a cache
 * directory, list those not yet in the cache, or copy both into a destination and store the new
 * paths back into extMetaData. Each operation parses the JSON, edits a PictureDataInfo and
 * serialises the result back.
 */
package com.weldario.mark.service.worker;

import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.media.ImagePrcessor;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.PictureDataInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoWorker {

    /**
     * Uses the same copy rule as BaseWorker.ProcessFile but without the empty-filename check, WAV
     * encoding or level. A source whose path already contains destpath is left as is and false is
     * returned; otherwise images go through ImagePrcessor, other files are channel-copied, and
     * fileInfo is repointed at the copy.
     */
    public static Boolean ProcessFile(String destpath, FileInfo fileInfo) {
        Boolean b;
        File fromFile = new File(fileInfo.filepath, fileInfo.filename);
        File toFile = new File(destpath, fileInfo.filename);
        if (fileInfo.filepath.indexOf(destpath) < 0) {
            if (ImagePrcessor.isImg(fileInfo)) {
                ImagePrcessor.copyFileToFile(fromFile, toFile);
            } else {
                FileUtils.fileChannelCopy(fromFile, toFile);
            }

            fileInfo.setFile(toFile.getAbsolutePath());

            b = true;
        }else{
            b = false;
        }

        return b;
    }

    /**
     * Returns the original entry first and the compressed one second; the list is empty when the
     * picture info is absent or the JSON does not parse.
     */
    public static ArrayList<FileInfo> GetFileList(DbDataInfo dbDataInfo) {
        ArrayList<FileInfo> fileList = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(dbDataInfo.extMetaData);
            if (obj.has("subMetaData")){
                JSONObject subobj = obj.getJSONObject("subMetaData");
                if (subobj.has("metaDataPictureInfo")) {
                    PictureDataInfo pictureDataInfo = new PictureDataInfo();
                    pictureDataInfo.parseJSONObject(subobj.getJSONObject("metaDataPictureInfo"));

                    FileInfo oriFileInfo = new FileInfo();
                    oriFileInfo.setFile(pictureDataInfo.oriPicturePath);
                    fileList.add(oriFileInfo);

                    FileInfo comFileInfo = new FileInfo();
                    comFileInfo.setFile(pictureDataInfo.comPicturePath);
                    fileList.add(comFileInfo);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fileList;
    }

    public static Boolean replaceFilePath(final String cachpath, DbDataInfo dbDataInfo) {
        try {
            JSONObject obj = new JSONObject(dbDataInfo.extMetaData);
            if (obj.has("subMetaData")){
                JSONObject subobj = obj.getJSONObject("subMetaData");
                if (subobj.has("metaDataPictureInfo")) {
                    PictureDataInfo pictureDataInfo = new PictureDataInfo();
                    pictureDataInfo.parseJSONObject(subobj.getJSONObject("metaDataPictureInfo"));

                    FileInfo oriFileInfo = new FileInfo();
                    oriFileInfo.setFile(pictureDataInfo.oriPicturePath);
                    // Only filepath is overwritten after setFile, so getPathFilename combines
                    // cachpath with whatever file name setFile recorded.
                    oriFileInfo.filepath = cachpath;
                    pictureDataInfo.oriPicturePath=oriFileInfo.getPathFilename();

                    FileInfo comFileInfo = new FileInfo();
                    comFileInfo.setFile(pictureDataInfo.comPicturePath);
                    comFileInfo.filepath = cachpath;
                    pictureDataInfo.comPicturePath=comFileInfo.getPathFilename();

                    subobj.put("metaDataPictureInfo",pictureDataInfo.buildJSONObject());
                }

                // Always returns true; extMetaData is rewritten only when subMetaData exists, and
                // JSON errors are just printed.
                dbDataInfo.extMetaData = obj.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Lists the compressed picture first, then the original, keeping only paths that do not
     * contain cachepath as a substring; when both are already cached the list is empty.
     */
    public static ArrayList<FileInfo> GetClearFileList(final String cachepath, PictureDataInfo pictureDataInfo){
        ArrayList<FileInfo> fileList = new ArrayList<>();

        if (pictureDataInfo.comPicturePath.indexOf(cachepath)<0) {
            FileInfo fInfo = new FileInfo(pictureDataInfo.comPicturePath);
            fileList.add(fInfo);
        }

        if (pictureDataInfo.oriPicturePath.indexOf(cachepath)<0) {
            FileInfo fInfo = new FileInfo(pictureDataInfo.oriPicturePath);
            fileList.add(fInfo);
        }

        return fileList;
    }

    public static Boolean ProcessPicInfo(String destpath, DbDataInfo dbDataInfo) {
        // Only category 1003 records are processed; anything else returns false before the
        // metadata is parsed.
        if (!dbDataInfo.dataCategory.equals("1003")){
            return false;
        }

        Boolean b;
        JSONObject obj = dbDataInfo.parseExtMetaData();
        if (obj == null){
            b = false;
        } else {
            try{
                if (obj.has("subMetaData") && obj.getJSONObject("subMetaData").has("metaDataPictureInfo")) {
                    JSONObject picObj = obj.getJSONObject("subMetaData").getJSONObject("metaDataPictureInfo");
                    PictureDataInfo pictureDataInfo = new PictureDataInfo();
                    pictureDataInfo.parseJSONObject(picObj);

                    FileInfo oriFileInfo = new FileInfo();
                    oriFileInfo.setFile(pictureDataInfo.oriPicturePath);
                    // The result is ignored; when the file already sits under destpath the
                    // FileInfo is not repointed, and the path rebuilt from it is stored as is.
                    ProcessFile(destpath, oriFileInfo);
                    pictureDataInfo.oriPicturePath = oriFileInfo.getPathFilename();

                    FileInfo comFileInfo = new FileInfo();
                    comFileInfo.setFile(pictureDataInfo.comPicturePath);
                    ProcessFile(destpath, comFileInfo);
                    pictureDataInfo.comPicturePath = comFileInfo.getPathFilename();

                    obj.getJSONObject("subMetaData").put("metaDataPictureInfo", pictureDataInfo.buildJSONObject());

                    // extMetaData is written only inside this branch, so a record lacking picture
                    // info still returns true with its metadata untouched.
                    dbDataInfo.extMetaData = obj.toString();
                }
            } catch (JSONException e) {
                return false;
            }

            b = true;
        }

        return b;
    }
}
