/*
 * Prepares note records of categories 1001 and 1009 by working on the note JSON kept in
 * DbDataInfo.extMetaData under subMetaData. Attachments can be listed or merged without
 * duplicates. They can be copied into a destination through BaseWorker.ProcessFile, with the text
 * content rewritten to the new paths, or repointed to a cache directory with cid: references for
 * mail HTML. mapDataToDb applies import-time defaults: it requests a template or theme download
 * when the zip is absent, files unassigned 1001 notes into the fixed archive notebook, and creates
 * that notebook when the database lacks it.
 */
package com.weldario.mark.service.worker;

import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.mail.MailParse;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.CardStoryInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.entity.ThemeInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.LocationManager;
import com.weldario.mark.service.manager.DBManager;
import com.weldario.mark.service.manager.NotebookManager;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.TemplateManager;
import com.weldario.mark.model.worker.RemindWorker;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteWorker extends BaseWorker{
    /**
     * Returns a new list holding the same FileInfo objects as the note's filelist, so edits to
     * entries reach those objects but adding or removing items does not; a null or empty filelist
     * yields an empty list.
     */
    public static ArrayList<FileInfo> GetFileList(DbDataInfo dbDataInfo) {
        ArrayList<FileInfo> fileList = new ArrayList<>();
        NoteDataInfo noteDataInfo = new NoteDataInfo();
        noteDataInfo.init(dbDataInfo);
        if (noteDataInfo.filelist==null||noteDataInfo.filelist.isEmpty()){
            return fileList;
        }

        for(FileInfo fileInfo : noteDataInfo.filelist){
            fileList.add(fileInfo);
        }

        return fileList;
    }

    public static void replaceFilePath(final String cachepath, DbDataInfo dbDataInfo){

        NoteDataInfo noteDataInfo = new NoteDataInfo();
        noteDataInfo.init(dbDataInfo);

        for(FileInfo fileInfo : noteDataInfo.filelist){
            // Each pass reads the content already rewritten by the previous pass, so the changes
            // accumulate; for a file named a.png the quoted "a.png" becomes "cid:a.png".
            String dataContent = noteDataInfo.dataContent.replace("\"" +fileInfo.filename + "\"", "\"cid:" + fileInfo.filename+ "\"");
            // The cache directory is set before getPathFilename is called, so the mail filter
            // receives the cached location.
            fileInfo.filepath = cachepath;

            noteDataInfo.dataContent = MailParse.filterMailToHtmlFileName(dataContent, fileInfo.filename, fileInfo.getPathFilename());
        }

        // Nothing reaches dbDataInfo until the rebuilt note is written back here.
        noteDataInfo.initDbDataInfo(dbDataInfo);
    }

    /**
     * Merges filelist into the note's attachments, skipping an entry when one with the same
     * filename and filetype is already present. Added entries join the list being searched, so
     * duplicates inside filelist are skipped too. Always returns true, even after a JSON error,
     * which is only printed.
     */
    public static Boolean addFileList(final ArrayList<FileInfo> filelist,DbDataInfo dbDataInfo){
        try {
            JSONObject obj = new JSONObject(dbDataInfo.extMetaData);
            if (obj.has("subMetaData")){
                JSONObject subobj = obj.getJSONObject("subMetaData");
                if (subobj.has("metaDataNewNoteInfo")) {
                    NoteDataInfo NoteInfo = new NoteDataInfo();
                    NoteInfo.parseJSONObject(subobj.getJSONObject("metaDataNewNoteInfo"));

                    for (FileInfo fileInfo : filelist) {
                        Boolean flag = true;
                        for (FileInfo finfo : NoteInfo.filelist) {
                            if (fileInfo.filename.equals(finfo.filename) && fileInfo.filetype.equals(finfo.filetype)) {
                                flag = false;
                            }
                        }

                        if (flag) {
                            NoteInfo.filelist.add(fileInfo);
                        }
                    }

                    subobj.put("metaDataNewNoteInfo", NoteInfo.buildJSONObject());
                }

                // The JSON is serialised back even when metaDataNewNoteInfo was absent, which
                // leaves it unchanged in that case.
                dbDataInfo.extMetaData = obj.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Only categories 1001 and 1009 are handled; other records pass through untouched.
     */
    public static void mapDataToDb(DBManager dbManager,UserInfo userInfo, DbDataInfo dbDataInfo){
        if (dbDataInfo.dataCategory.equals("1001") || dbDataInfo.dataCategory.equals("1009")) {
            NoteDataInfo noteDataInfo = new NoteDataInfo();
            noteDataInfo.init(dbDataInfo);

            //检查是否有模板名称，如果有，检查本地是否存在zip包。如果没有，触发下载模板事件。
            checkTemplate(noteDataInfo);

            // Must run before checkNoteBook, which reads notebookId.
            archiveNoteData(dbDataInfo);

            // By this point a 1001 note without a notebook carries the archive key, so the archive
            // notebook is created in the database if it is missing.
            checkNoteBook(dbManager, dbDataInfo);
        }
    }

    /**
     * Copies every note and card-story attachment into destpath and updates the metadata. Returns
     * false for other categories, for extMetaData that does not parse, or on a JSON error;
     * otherwise returns true, including when neither sub-object is present.
     */
    public static Boolean ProcessNoteInfo(String destpath, DbDataInfo dbDataInfo) {
        if (!dbDataInfo.dataCategory.equals("1001") && !dbDataInfo.dataCategory.equals("1009")){
            return false;
        }

        Boolean b;
        JSONObject obj = dbDataInfo.parseExtMetaData();
        if (obj == null){
            b = false;
        } else {
            try{
                if (obj.has("subMetaData") && obj.getJSONObject("subMetaData").has("metaDataNewNoteInfo")) {
                    JSONObject noteObj = obj.getJSONObject("subMetaData").getJSONObject("metaDataNewNoteInfo");
                    NoteDataInfo noteDataInfo = new NoteDataInfo();
                    noteDataInfo.parseJSONObject(noteObj);
                    // Every file gets the attachment count as its level, for example 3 for a note
                    // with three files.
                    int level = noteDataInfo.filelist.size();
                    for (FileInfo fileInfo : noteDataInfo.filelist) {
                        // The old path must be captured before ProcessFile repoints fileInfo; it
                        // is replaced throughout textContent only when a copy actually happened.
                        String oldFileName = fileInfo.getPathFilename();
                        if (ProcessFile(destpath, fileInfo, level)) {
                            dbDataInfo.textContent = dbDataInfo.textContent.replace(oldFileName, fileInfo.getPathFilename());
                        }
                    }

                    // With remindTime 0 the reminder is skipped and nextTime keeps its value;
                    // otherwise the computed next time is copied onto the record.
                    if (noteDataInfo.remindInfo.remindTime!=0) {
                        RemindWorker.calculateNextRemindTime(noteDataInfo.remindInfo);
                        dbDataInfo.nextTime = noteDataInfo.remindInfo.nextRemindTime;
                    }

                    // A missing location, or one whose flag is false, is replaced by the current
                    // location from LocationManager.
                    if (noteDataInfo.locationInfo == null || !noteDataInfo.locationInfo.flag) {
                        noteDataInfo.locationInfo = LocationManager.getInstance().getLocationInfo();
                    }

                    obj.getJSONObject("subMetaData").put("metaDataNewNoteInfo", noteDataInfo.buildJSONObject());
                }

                if (obj.has("subMetaData") && obj.getJSONObject("subMetaData").has("metaDataCardStoryInfo")) {
                    JSONObject CardStoryObj = obj.getJSONObject("subMetaData").getJSONObject("metaDataCardStoryInfo");
                    CardStoryInfo cardStoryInfo = new CardStoryInfo();
                    cardStoryInfo.parseJSONObject(CardStoryObj);
                    // Sections without a file still count toward the level, so four sections with
                    // two images give level 4.
                    int level = cardStoryInfo.sections.size();
                    for (CardStoryInfo.SectionInfo sectionInfo : cardStoryInfo.sections) {
                        // Empty filenames are skipped here; ProcessFile would also return false
                        // for them.
                        if (!sectionInfo.fileInfo.filename.equals("")) {
                            String oldFileName = sectionInfo.fileInfo.getPathFilename();
                            if (ProcessFile(destpath, sectionInfo.fileInfo, level)) {
                                dbDataInfo.textContent = dbDataInfo.textContent.replace(oldFileName, sectionInfo.fileInfo.getPathFilename());
                            }
                        }
                    }

                    obj.getJSONObject("subMetaData").put("metaDataCardStoryInfo", cardStoryInfo.buildJSONObject());
                }

                dbDataInfo.extMetaData = obj.toString();
            } catch (JSONException e) {
                // Files copied and textContent edits made before the exception stay in place, but
                // extMetaData is not rewritten.
                return false;
            }

            b = true;
        }

        return b;
    }

    /**
     * Any non-empty ntype other than "note" gives "text"; a null, empty or "note" type gives
     * "html".
     */
    public static String getContentType(DbDataInfo dbDataInfo) {
        NoteDataInfo noteDataInfo = new NoteDataInfo();
        noteDataInfo.init(dbDataInfo);
        if (noteDataInfo.ntype != null && !noteDataInfo.ntype.isEmpty() && !noteDataInfo.ntype.equals("note")) {
            return "text";
        } else {
            return "html";
        }
    }

    /**
     * Themed notes look for THEME_ZIP_PATH/<ntype>/<templateName>.zip and plain notes for
     * TEMPLATE_ZIP_PATH/<templateName>.zip. A download broadcast is sent only when that file is
     * absent, and nothing happens when templateName is empty.
     */
    private static void checkTemplate(NoteDataInfo noteDataInfo){
        if (!noteDataInfo.templateName.equals("")) {
            File templateFile;
            if (noteDataInfo.ntype != null && !noteDataInfo.ntype.isEmpty() && !noteDataInfo.ntype.equals("note")) {
                templateFile = new File(ResourceManager.THEME_ZIP_PATH + File.separator + noteDataInfo.ntype,  noteDataInfo.templateName+".zip");
                if (!templateFile.exists()){
                    TemplateInfo templateInfo = TemplateManager.getThemeTemplateInfo(noteDataInfo.ntype, noteDataInfo.templateName);
                    ThemeInfo themeInfo = new ThemeInfo();
                    themeInfo.initFromTemplateInfo(templateInfo);
                    TemplateWorker.broadcastDownloadTheme(CommUtils.getContext(), themeInfo);
                }
            } else {
                templateFile = new File(ResourceManager.TEMPLATE_ZIP_PATH,  noteDataInfo.templateName+".zip");
                if (!templateFile.exists()){
                    TemplateInfo templateInfo = TemplateManager.getTemplateUrlByName(noteDataInfo.templateName);
                    // A plain template is requested only when TemplateManager finds an entry for
                    // the name.
                    if (templateInfo!=null) {
                        TemplateWorker.broadcastDownloadTemplate(CommUtils.getContext(),templateInfo);
                    }
                }
            }
        }
    }

    // 1010_1470585600000 为归档账本主键ID
    public static void archiveNoteData(DbDataInfo dbDataInfo) {
        //没有notebookid 时，默认存放到归档账本
        if (dbDataInfo.dataCategory.equals("1001")&&(dbDataInfo.notebookId==null||dbDataInfo.notebookId.equals(""))) {
            // Only category 1001 gets this default; 1009 notes keep whatever notebookId they had.
            dbDataInfo.notebookId = "1010_1470585600000";
        }
    }

    /**
     * Acts only when the record points at the archive notebook. A lookup returning null or an
     * empty bookId means the notebook is not in the database yet, so initDefaultNotebook creates
     * it under the same key.
     */
    public static void checkNoteBook(DBManager dbManager, DbDataInfo dbDataInfo){
        if ("1010_1470585600000".equals(dbDataInfo.notebookId)) {
            NotebookManager notebookManager = new NotebookManager(dbManager);
            NoteBookInfo noteBookInfo = notebookManager.getNoteBookInfo("1010_1470585600000");
            if (noteBookInfo==null||noteBookInfo.bookId.equals("")) {
                notebookManager.initDefaultNotebook("1010_1470585600000", 0, "");
            }
        }
    }
}
