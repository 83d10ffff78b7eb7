/*
 * Static helpers that place, send, fetch, encrypt and index the .eml files behind each user's data
 * records. Local paths come from the record's category code and the per-user directories of
 * FileAccessor. The user's DataDAO is found by stripping MailHostInfo.domain from the mail account
 * name. Sending goes through MailSMTP and server folder work through MailIMAP. mapMailToSQL turns
 * a received file into a stored, tagged database record. The class has no fields, so calls share
 * no state beyond the files, the database and the server.
 */
package com.weldario.mark.model.manager;

import com.weldario.mark.common.file.FileAccessor;
import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.file.GlobalFileAccessor;
import com.weldario.mark.common.mail.MailConfig;
import com.weldario.mark.common.mail.MailHostInfo;
import com.weldario.mark.common.mail.MailIMAP;
import com.weldario.mark.common.mail.MailInfo;
import com.weldario.mark.common.mail.MailParse;
import com.weldario.mark.common.mail.MailSMTP;
import com.weldario.mark.common.mail.ReceiveMailInfo;
import com.weldario.mark.common.security.NoPaddingAES;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.model.database.DataDAO;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.worker.NoteWorker;

import java.io.File;

import javax.mail.Store;

public class MailManager {

    /**
     * 获得对应日志路劲
     * @param userId 用户iD
     * @param info 日志信息
     * @return 对应路劲
     */
    public static String getMailPath(String userId, DbDataInfo info) {
        // Each category code picks one FileAccessor directory for the user, and the file name is
        // dataId plus ".eml". For example, category "1007" with dataId "1007_1500" gives
        // categoryMarkDataPath/1007_1500.eml. Any unlisted code, "1005" included, falls to the
        // profile directory like "1000", so a non-null info always yields a path.
        File mailFile;
        switch (info.dataCategory) {
            case "1001": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryNotePath, info.dataId.concat(".eml"));
                break;
            }
            case "1002": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryRemindPath, info.dataId.concat(".eml"));
                break;
            }
            case "1003": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryPicturePath, info.dataId.concat(".eml"));
                break;
            }
            case "1004": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryFeedbackPath, info.dataId.concat(".eml"));
                break;
            }
            case "1000": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryProfilePath, info.dataId.concat(".eml"));
                break;
            }
            case "1006": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryCollectionPath, info.dataId.concat(".eml"));
                break;
            }
            case "1007": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryMarkDataPath, info.dataId.concat(".eml"));
                break;
            }
            case "1008": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryMemoPath, info.dataId.concat(".eml"));
                break;
            }
            case "1009": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryCardStoryPath, info.dataId.concat(".eml"));
                break;
            }
            case "1010": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryNoteBookPath, info.dataId.concat(".eml"));
                break;
            }
            default: {
                mailFile = new File(FileAccessor.getInstance(userId).categoryProfilePath, info.dataId.concat(".eml"));
                break;
            }
        }

        return mailFile.getAbsolutePath();
    }

    /**
     * 重新生成日志文件
     */
    public static File ReNewMailFile(String userId, DbDataInfo info) {
        // Unlike getMailPath, unmatched codes have no default here: mailFile stays null, the
        // method returns null and no file is touched.
        File mailFile = null;
        switch (info.dataCategory) {
            case "1000": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryProfilePath, info.dataId.concat(".eml"));
                break;
            }
            case "1001": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryNotePath, info.dataId.concat(".eml"));
                break;
            }
            case "1002": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryRemindPath, info.dataId.concat(".eml"));
                break;
            }
            case "1003": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryPicturePath, info.dataId.concat(".eml"));
                break;
            }
            case "1004": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryFeedbackPath, info.dataId.concat(".eml"));
                break;
            }
            case "1006": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryCollectionPath, info.dataId.concat(".eml"));
                break;
            }
            case "1008": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryMemoPath, info.dataId.concat(".eml"));
                break;
            }
            case "1009": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryCardStoryPath, info.dataId.concat(".eml"));
                break;
            }
            case "1010": {
                mailFile = new File(FileAccessor.getInstance(userId).categoryNoteBookPath, info.dataId.concat(".eml"));
                break;
            }
            default:
                break;
        }

        File mailTmpFile = null;
        if (mailFile != null) {
            // An existing .eml at the computed path is removed first, so the returned File names
            // that location but normally nothing is on disk there afterwards.
            if (mailFile.exists())
                FileUtils.deleteFile(mailFile);

            mailTmpFile = new File(mailFile.getAbsolutePath());
        }

        return mailTmpFile;
    }

    /**
     * 从文件中读出日志文件内容
     */
    public static ReceiveMailInfo readMailInfoFromFile(File mailFile, MailConfig mConfig) {
        ReceiveMailInfo receiveMail = null;
        try {
            // Any parse failure is printed and swallowed, so callers get null rather than an
            // exception.
            MailParse mailParse = new MailParse();
            receiveMail = mailParse.mailParse(mailFile, mConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return receiveMail;
    }

    public static Boolean deleteMailFile(String mailFilePath) {
        return FileUtils.deleteFile(new File(mailFilePath));
    }

    public static void sendMail(MailInfo info, MailConfig mConfig) {
        // A null info is only logged; otherwise the text mail is sent over SMTP and no result is
        // returned.
        if (info == null) {
            CommLog.d("mail info is null ...");
            return;
        } else
            MailSMTP.sendTextMail(info, mConfig);
    }

    public static int sendMail(String dataId, MailConfig mConfig) {
        // The result stays -1 when the data record has no mail path or the file is gone; otherwise
        // the value from MailSMTP.sendMailFromFile is returned unchanged.
        int sendresult = -1;
        String mailfilepath = null;
        // The DAO is chosen by user id, which is taken to be the account name with
        // MailHostInfo.domain removed.
        DataDAO dataDao = DBManager.getDataDAO(CommUtils.getContext(),
                mConfig.userName.replace(MailHostInfo.domain, ""));
        mailfilepath = dataDao.findMailPathById(dataId);
        if (mailfilepath != null) {
            File mailfile = new File(mailfilepath);
            CommLog.d(Thread.currentThread().getName() +
                    ":mailConfig.userName: " + mConfig.userName);
            if (mailfile.exists())
                sendresult = MailSMTP.sendMailFromFile(mailfile, mConfig);
        }
        return sendresult;
    }

    public static int sendMail(DbDataInfo info, MailConfig mConfig) {
        // Same as the dataId overload, but the path is read from the record itself, so no database
        // lookup is made.
        int sendresult = -1;
        String mailfilepath = info.mailPath;
        if (mailfilepath != null) {
            File mailfile = new File(mailfilepath);
            CommLog.d(Thread.currentThread().getName() +
                    ":mailConfig.userName: " + mConfig.userName);
            if (mailfile.exists())
                sendresult = MailSMTP.sendMailFromFile(mailfile, mConfig);
        }
        return sendresult;
    }

    public static File existMail(String dataId, MailConfig mConfig) {
        // Returns the local .eml only when the database holds a path for the id and that file
        // exists on disk; otherwise returns null.
        File mailfile = null;
        String mailfilepath = null;
        DataDAO dataDao = DBManager.getDataDAO(CommUtils.getContext(),
                mConfig.userName.replace(MailHostInfo.domain, ""));
        mailfilepath = dataDao.findMailPathById(dataId);
        if (mailfilepath == null)
            return null;
        mailfile = new File(mailfilepath);
        if (!mailfile.exists())
            mailfile = null;

        return mailfile;
    }


    public static String saveMailToSecMail(String deseckey, FileInfo mailfileinfo) {
        // Reads the whole mail file as one string and encrypts its bytes with the key and the
        // key's first 16 characters. Writes the result beside the source under the "sec" file type
        // and returns its absolute path.
        String secfilepath = "";
        String mailstring = FileUtils.getFileContent(mailfileinfo.getPathFilename());
        String secmailstring = "";
        // A key shorter than 16 characters makes substring throw inside this try, so that case
        // returns the empty path, like any encryption error.
        try {
            secmailstring = new String(NoPaddingAES.encrypt(mailstring.getBytes()
                            , deseckey.getBytes()
                            , deseckey.substring(0, 16).getBytes())
            );
        } catch (Exception e) {
            e.printStackTrace();
            return secfilepath;
        }
        // A new FileInfo is built from the source one with its type set to "sec", and its
        // getPathFilename decides where the encrypted text is written.
        FileInfo secmailfileinfo = new FileInfo(mailfileinfo);
        secmailfileinfo.setFileType("sec");
        File secfile = new File(secmailfileinfo.getPathFilename());
        FileUtils.saveContentToFile(secmailstring, secfile);

        secfilepath = secfile.getAbsolutePath();
        return secfilepath;
    }

    public static String readSecMailToString(String deseckey, FileInfo secmailfileinfo) {
        // Returns the empty string when the file type is not "sec" or when decryption throws, a
        // key under 16 characters included; such errors are not logged.
        String mailstring = "";
        if (secmailfileinfo.filetype.equals("sec")) {
            String secstring = FileUtils.getFileContent(secmailfileinfo.getPathFilename());
            try {
                mailstring = new String(NoPaddingAES.desEncrypt(
                                secstring.getBytes(),
                                deseckey.getBytes(),
                                deseckey.substring(0, 16).getBytes())
                );
            } catch (Exception e) {
            }
        }
        return mailstring;
    }

    public static FileInfo saveSecMailToMail(String deseckey, FileInfo secmailfileinfo) {

        // Reverses saveMailToSecMail: decrypts with the same key and its first 16 characters, then
        // writes the text as an "eml" FileInfo. Returns that FileInfo, not a path, or null if
        // decryption throws.
        String mailstring = "";

        String secstring = FileUtils.getFileContent(secmailfileinfo.getPathFilename());
        try {
            mailstring = new String(NoPaddingAES.desEncrypt(
                            secstring.getBytes()
                            , deseckey.getBytes()
                            , deseckey.substring(0, 16).getBytes())
            );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        FileInfo mailfileinfo = new FileInfo(secmailfileinfo);
        mailfileinfo.setFileType("eml");
        File mailfile = new File(mailfileinfo.getPathFilename());
        FileUtils.saveContentToFile(mailstring, mailfile);

        return mailfileinfo;
    }


    /******************************* IMAP 收取日志 ************************************************/
    public static File[] receiveMailByIMAP(String mailFolder, String fromEmail, String saveFilePath, MailConfig mConfig) {
        // The IMAP helpers below mostly forward their arguments straight to MailIMAP.
        return MailIMAP.receiveMailToFile(mailFolder, fromEmail, saveFilePath, mConfig);
    }

    public static boolean searchMailByIMAP(String searchStr, MailConfig mConfig) {
        return MailIMAP.searchMail(searchStr, mConfig);
    }

    public static boolean deleteMailByIMAP(String folder, String dataId, MailConfig mConfig) {
        return MailIMAP.deleteMail(folder, dataId, mConfig);
    }

    public static boolean deleteMailByIMAP(String dataId, MailConfig mConfig) {
        // The server folder is derived from the id's category. convertMailPath yields null for
        // unknown categories or malformed ids, and that null is passed on as the folder.
        String folder = convertMailPath(dataId);

        return MailIMAP.deleteMail(folder, dataId, mConfig);
    }

    public static File receiveMailToFileByDataId(String folder, String mailDataId, String mailfilePath, Store store) {
        // Fetching happens only after the message is confirmed on the server, so a missing message
        // gives null. The Store comes from getStore and is left open here for the caller to
        // release with closeStore.
        File mailfile = null;
        if (MailIMAP.isMailExits(store, folder, mailDataId))
            mailfile = MailIMAP.receiveMailToFileByDataId(folder, mailDataId, mailfilePath,
                    store);
        return mailfile;
    }

    public static Store getStore(MailConfig mConfig) {
        return MailIMAP.getStore(mConfig);
    }

    public static void closeStore(Store store) {
        MailIMAP.closeStore(store);
    }

    public static boolean moveMailByIMAP(String folder, String dataId, MailConfig mConfig) {
        return MailIMAP.moveMail(folder, dataId, mConfig);
    }

    public static void sendMail(File eml, MailConfig mConfig) {
        //Instant send
        MailSMTP.sendMailFromFile(eml, mConfig);
    }

    public static boolean addFolderByIMAP(String folder, String checkdata, MailConfig mConfig) {
        return MailIMAP.addFolder(folder, checkdata, mConfig);
    }

    /********************************** 邮件与本地数据库映射 *****************************************/
    public static boolean mapMailToSQL(UserInfo userInfo, final File mailFile, final MailConfig config) {

        // Parses the received mail and extracts it into the shared data cache directory. Records
        // the .eml location so sendMail(DbDataInfo, ...) can later find the file. The record
        // passes through NoteWorker and gets tags unless its category is "1005". It is then stored
        // by deleting any row with the same dataId and adding it again, so repeated imports leave
        // one row. A null userInfo or any exception gives false.
        boolean isSuccess = false;
        if (userInfo != null) {
            try {
                MailParse mParse = new MailParse();
                ReceiveMailInfo rInfo = mParse.mailParse(mailFile, config);

                DbDataInfo dbData = CacheManager.extractMailToCache(GlobalFileAccessor.getInstance().dataCacheDir.getAbsolutePath(), rInfo);
                if (dbData != null) {
                    dbData.mailPath = mailFile.getAbsolutePath();
                    dbData.dataCategory.hashCode();
                    NoteWorker.mapDataToDb(dbData);

                    if (!dbData.dataCategory.equals("1005")) {
                        TagManager.addDataTag(dbData);
                    }
                    DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).deleteData(dbData.dataId);
                    DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).addData(dbData);

                    isSuccess = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }


    /**
     * dataId类型对应收件箱
     */
    private static String convertMailPath(String dataId) {

        // Maps the first four characters of dataId to a server folder. "1005" goes to INBOX;
        // "1004", "1002" and "1000" use the code itself. "1001" and "1003" use a year_month folder
        // built from the millisecond timestamp after the five-character prefix, so "1001_<millis>"
        // becomes "yyyy_MM/1001" for that month. Other codes give null, as do null, empty or
        // too-short ids and a timestamp that does not parse as a long.
        String folder = null;
        try {
            if (dataId == null || dataId.equals(""))
                return folder;

            String categoryId = dataId.substring(0, 4);
            if (categoryId.equals("1005"))
                folder = "INBOX";
            else if (categoryId.equals("1004")
                    || categoryId.equals("1002")
                    || categoryId.equals("1000")) {
                folder = categoryId;
            } else if (categoryId.equals("1001")
                    || categoryId.equals("1003")) {
                String timestamp = dataId.substring(5);
                folder = CommUtils.paserTimeToYMD(Long.parseLong(timestamp), "yyyy_MM")
                        + "/"
                        + categoryId;

            }
        } catch (Exception e) {
            return null;
        }

        return folder;
    }

}
