/*
 * Hands out the app's data access objects for a given user. Each call builds a new DAO from the
 * Android Context and the user id, so nothing is cached or shared between calls, and a caller
 * keeps and reuses the instance it receives.
 */
package com.weldario.mark.model.manager;

import android.content.Context;

import com.weldario.mark.model.database.DataDAO;
import com.weldario.mark.model.database.DataTagDAO;
import com.weldario.mark.model.database.DraftDataDao;
import com.weldario.mark.model.database.FriendDAO;
import com.weldario.mark.model.database.FriendDataDAO;
import com.weldario.mark.model.database.HintDAO;
import com.weldario.mark.model.database.MarkDao;
import com.weldario.mark.model.database.NewUserDAO;
import com.weldario.mark.model.database.NoteBookDAO;
import com.weldario.mark.model.database.PublishDAO;
import com.weldario.mark.model.database.PullDAO;
import com.weldario.mark.model.database.RemindDAO;
import com.weldario.mark.model.database.SettingDAO;
import com.weldario.mark.model.database.SyncDAO;
import com.weldario.mark.model.database.TagDAO;
import com.weldario.mark.model.database.TrashDataDAO;
import com.weldario.mark.model.database.UserDAO;
import com.weldario.mark.model.database.UserTagDAO;

/**
 * Every getter follows the same pattern, passing ctx and userId straight to the DAO constructor.
 * Passing a different userId gives a DAO for that user, and any null handling is left to the DAO
 * class.
 */
public class DBManager {
	public static DataDAO getDataDAO(Context ctx, String userId){
		 return new DataDAO(ctx, userId);
	}
	
	public static DraftDataDao getDraftDataDao(Context ctx,String userId){
		return new DraftDataDao(ctx, userId);
	}
	
	public static TrashDataDAO getTrashDataDAO(Context ctx, String userId){
		 return new TrashDataDAO(ctx, userId);
	}
	
	public static TagDAO getTagDAO(Context ctx, String userId){
		return new TagDAO(ctx, userId);
	}
	
	public static SyncDAO getSyncDAO(Context ctx, String userId) {
		return new SyncDAO(ctx, userId);
	}
	
	public static UserDAO getUserDAO(Context ctx, String userId) {
		return new UserDAO(ctx, userId);
	}
	
	public static NewUserDAO getNewUserDAO(Context ctx, String userId) {
		return new NewUserDAO(ctx, userId);
	}
	
	public static PullDAO getPullDAO(Context ctx, String userId) {
		return new PullDAO(ctx, userId);
	}
	
	public static RemindDAO getRemindDAO(Context ctx, String userId) {
		return new RemindDAO(ctx, userId);
	}
	
	public static FriendDAO getFriendDAO(Context ctx, String userId) {
		return new FriendDAO(ctx, userId);
	}
	
	public static PublishDAO getPublishDAO(Context ctx, String userId) {
		return new PublishDAO(ctx, userId);
	}

	public static FriendDataDAO getFriendDataDAO(Context ctx, String userId) {
		return new FriendDataDAO(ctx, userId);
	}
	
	public static DataTagDAO getDataTagDAO(Context ctx, String userId){
		return new DataTagDAO(ctx, userId);
	}
	
	public static UserTagDAO getUserTagDAO(Context ctx, String userId){
		return new UserTagDAO(ctx, userId);
	}
	
	public static SettingDAO getSettingDAO(Context ctx,String userId){
		return new SettingDAO(ctx,userId);
	}
	
	public static HintDAO getHintDAO(Context ctx,String userId){
		return new HintDAO(ctx,userId);
	}
	
	public static NoteBookDAO getNoteBookDAO(Context ctx,String userId){
		return new NoteBookDAO(ctx,userId);
	}

	/**
	 * Returns a MarkDao, built the same way as the other DAOs.
	 */
	public static MarkDao getMarkDataDAO(Context ctx, String userId) {
		return new MarkDao(ctx, userId);
	}
}
