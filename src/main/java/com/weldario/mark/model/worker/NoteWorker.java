package com.weldario.mark.model.worker;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.mail.MailParse;
import com.weldario.mark.common.media.ImagePrcessor;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ScreenUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.CardStoryInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.TemplateManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App side worker of notes (categories 1001, 1002 and 1009; their metadata is
 * subMetaData.metaDataNewNoteInfo, and a card story also has metaDataCardStoryInfo): attachments,
 * the first picture shown in the lists, and the mapping of a pulled note into the database.
 */
public class NoteWorker extends BaseWorker {

	/** Id of the archive notebook that takes the notes without a notebook. */
	private static final String ARCHIVE_NOTEBOOK_ID = "1010_1470585600000";

	/**
	 * Full path of the first picture among the note's attachments, or null when the record is
	 * not a note or has no picture.
	 */
	public static String getFirstPicPath(BaseDataInfo dataInfo) {
		// Any record that is not a NoteDataInfo has no list picture.
		if (!(dataInfo instanceof NoteDataInfo)) {
			return null;
		}
		for (FileInfo fileInfo : ((NoteDataInfo) dataInfo).filelist) {
			if (ImagePrcessor.isImg(fileInfo)) {
				return fileInfo.getPathFilename();
			}
		}
		return null;
	}

	/**
	 * Height in pixels of a list picture in a two-column list: the column is half the screen less
	 * dx dp wide, and the height is that width times the picture's height/width ratio, kept between
	 * minScale and maxScale (equal values give a fixed shape). A picture that can't be read takes
	 * minScale.
	 */
	public static int getFirstPicHeight(String path, float minScale, float maxScale, int dx) {
		Context ctx = CommUtils.getContext();
		// Integer pixels. A 1080 px screen with dx 10 at density 3 gives 540 - 30 = 510.
		float width = ScreenUtils.getScreenWidth(ctx) / 2 - ScreenUtils.dip2px(ctx, dx);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the size is read; no pixels are decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		float scale = minScale;
		// An unreadable file leaves the sizes non-positive, so minScale is used.
		if (options.outWidth > 0 && options.outHeight > 0) {
			// A 800x1200 picture gives 1.5. With maxScale 1.33 that is clamped to 1.33, and the
			// height is 510 * 1.33 = 678.
			scale = (float) options.outHeight / options.outWidth;
			scale = Math.max(minScale, Math.min(maxScale, scale));
		}
		return (int) (width * scale);
	}

	/**
	 * Returns a fresh list of the note's attachments; empty, never null, when the note has none.
	 */
	public static ArrayList<FileInfo> GetFileList(DbDataInfo dbDataInfo) {
		NoteDataInfo noteDataInfo = new NoteDataInfo();
		noteDataInfo.init(dbDataInfo);
		return new ArrayList<FileInfo>(noteDataInfo.filelist);
	}

	/**
	 * Copies the note's and the card story's attachments into destpath (its folder in the data
	 * cache), rewriting their paths in the metadata and in textContent, and sets nextTime from the
	 * note's reminder. Other categories, and records whose metadata doesn't parse, are left as
	 * they are.
	 */
	public static void ProcessPicData(String destpath, DbDataInfo dbDataInfo) {
		// Only notes 1001, 1002 and 1009 are processed.
		if (!dbDataInfo.dataCategory.equals("1001") && !dbDataInfo.dataCategory.equals("1002")
				&& !dbDataInfo.dataCategory.equals("1009")) {
			return;
		}
		JSONObject obj = dbDataInfo.parseExtMetaData();
		if (obj == null || !obj.has("subMetaData")) {
			return;
		}

		try {
			JSONObject subObj = obj.getJSONObject("subMetaData");
			if (subObj.has("metaDataNewNoteInfo")) {
				NoteDataInfo noteDataInfo = new NoteDataInfo();
				noteDataInfo.parseJSONObject(subObj.getJSONObject("metaDataNewNoteInfo"));
				// level is the attachment count of this note, handed to the image copy.
				int level = noteDataInfo.filelist.size();
				for (FileInfo fileInfo : noteDataInfo.filelist) {
					// Taken before ProcessFile repoints fileInfo.
					String oldFileName = fileInfo.getPathFilename();
					if (ProcessFile(destpath, fileInfo, level)) {
						dbDataInfo.textContent = dbDataInfo.textContent.replace(oldFileName, fileInfo.getPathFilename());
					}
				}

				// A remindTime of 0 means no reminder, so nextTime is left as it was.
				if (noteDataInfo.remindInfo.remindTime != 0) {
					// nextTime is the next reminder computed from remindInfo.
					RemindWorker.calculateNextRemindTime(noteDataInfo.remindInfo);
					dbDataInfo.nextTime = noteDataInfo.remindInfo.nextRemindTime;
				}

				subObj.put("metaDataNewNoteInfo", noteDataInfo.buildJSONObject());
			}

			if (subObj.has("metaDataCardStoryInfo")) {
				CardStoryInfo cardStoryInfo = new CardStoryInfo();
				cardStoryInfo.parseJSONObject(subObj.getJSONObject("metaDataCardStoryInfo"));
				// For a card story, level is its section count.
				int level = cardStoryInfo.sections.size();
				for (CardStoryInfo.SectionInfo sectionInfo : cardStoryInfo.sections) {
					String oldFileName = sectionInfo.fileInfo.getPathFilename();
					if (ProcessFile(destpath, sectionInfo.fileInfo, level)) {
						dbDataInfo.textContent = dbDataInfo.textContent.replace(oldFileName, sectionInfo.fileInfo.getPathFilename());
					}
				}
				subObj.put("metaDataCardStoryInfo", cardStoryInfo.buildJSONObject());
			}

			// Written whenever the tree parsed, including when only the card story changed.
			dbDataInfo.extMetaData = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Points the attachments at cachepath (where the mail's attachments were extracted) and
	 * rewrites their links in the html: first to "cid:" + name, then from there to the new path.
	 */
	public static void replaceFilePath(String cachepath, DbDataInfo dbDataInfo) {
		NoteDataInfo noteDataInfo = new NoteDataInfo();
		noteDataInfo.init(dbDataInfo);

		for (FileInfo fileInfo : noteDataInfo.filelist) {
			// The quoted bare file name is first turned into its cid: form, which
			// filterMailToHtmlFileName then maps to the full path. Each pass starts from the
			// previous pass's content.
			String dataContent = noteDataInfo.dataContent.replace("\"" + fileInfo.filename + "\"", "\"cid:" + fileInfo.filename + "\"");
			// Set before getPathFilename so that the link points into cachepath.
			fileInfo.filepath = cachepath;
			noteDataInfo.dataContent = MailParse.filterMailToHtmlFileName(dataContent, fileInfo.filename, fileInfo.getPathFilename());
		}

		// Writes the new paths and content back into dbDataInfo.
		noteDataInfo.initDbDataInfo(dbDataInfo);
	}

	/**
	 * Readies a pulled note for the database: asks for its template when it isn't installed, puts
	 * a category 1001 note without a notebook into the archive notebook, and creates that notebook
	 * when it doesn't exist yet. Other categories pass through unchanged.
	 */
	public static void mapDataToDb(DbDataInfo dbDataInfo) {
		// Only 1001 and 1009 are mapped.
		if (!dbDataInfo.dataCategory.equals("1001") && !dbDataInfo.dataCategory.equals("1009")) {
			return;
		}
		NoteDataInfo noteDataInfo = new NoteDataInfo();
		noteDataInfo.init(dbDataInfo);
		checkTemplate(noteDataInfo);

		//没有notebookid 时，默认存放到归档账本
		if (dbDataInfo.dataCategory.equals("1001") && (dbDataInfo.notebookId == null || dbDataInfo.notebookId.equals(""))) {
			dbDataInfo.notebookId = ARCHIVE_NOTEBOOK_ID;
		}

		// Also runs for notes that arrive already carrying the archive id, so that the notebook
		// exists.
		if (ARCHIVE_NOTEBOOK_ID.equals(dbDataInfo.notebookId)) {
			NoteBookInfo noteBookInfo = NotebookManager.getNoteBookInfo(ARCHIVE_NOTEBOOK_ID);
			// A missing notebook, or one with an empty bookId, is created.
			if (noteBookInfo == null || noteBookInfo.bookId.equals("")) {
				NotebookManager.initDefaultNotebook(ARCHIVE_NOTEBOOK_ID, 0, "");
			}
		}
	}

	/**
	 * "text" for a theme note (an ntype other than "" or "note"), "html" for a plain note.
	 */
	public static String getContentType(DbDataInfo dbDataInfo) {
		NoteDataInfo noteDataInfo = new NoteDataInfo();
		noteDataInfo.init(dbDataInfo);
		if (isThemeNote(noteDataInfo)) {
			return "text";
		}
		return "html";
	}

	private static boolean isThemeNote(NoteDataInfo noteDataInfo) {
		// A null, empty or "note" ntype means a plain note.
		return noteDataInfo.ntype != null && !noteDataInfo.ntype.isEmpty() && !noteDataInfo.ntype.equals("note");
	}

	/**
	 * When the note names a template that isn't installed (no index.html under THEME_PATH/ntype/name
	 * for a theme note, under TEMPLATE_PATH/name for a plain note), TemplateManager fetches it in the
	 * background; the result is not waited for, the note view recovers it again on opening.
	 */
	private static void checkTemplate(NoteDataInfo noteDataInfo) {
		// A note without a template name needs nothing.
		if (noteDataInfo.templateName.equals("")) {
			return;
		}
		// A no-op callback: the recovery is not waited for and its result is ignored.
		ICallBack ignore = new ICallBack() {
			@Override
			public void onSuccess(Object... msg) {
			}

			@Override
			public void onFailed(Object... msg) {
			}
		};
		if (isThemeNote(noteDataInfo)) {
			// A theme note with ntype "t" and template "a" looks for THEME_PATH/t/a/index.html.
			File templateFile = new File(ResourceManager.THEME_PATH + File.separator + noteDataInfo.ntype
					+ File.separator + noteDataInfo.templateName, "index.html");
			if (!templateFile.exists()) {
				TemplateManager.tryToRecoverThemeTemplate(noteDataInfo.ntype, noteDataInfo.templateName, ignore);
			}
		} else {
			File templateFile = new File(ResourceManager.TEMPLATE_PATH + File.separator + noteDataInfo.templateName, "index.html");
			if (!templateFile.exists()) {
				TemplateManager.tryToRecoverNoteTemplate(noteDataInfo.templateName, ignore);
			}
		}
	}
}
