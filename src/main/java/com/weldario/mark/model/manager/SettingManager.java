package com.weldario.mark.model.manager;

import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.database.SettingDAO;
import com.weldario.mark.model.entity.DbSettingInfo;
import com.weldario.mark.model.entity.SettingInfo;

/**
 * The editor's default settings of the current user, kept one key per row in the user's Setting
 * table.
 */
public class SettingManager {

	private static final String KEY_FONT_SIZE = "fontSize";
	private static final String KEY_FONT_COLOR = "fontColor";
	private static final String KEY_FONT_FAMILY = "fontFamily";
	private static final String KEY_TEMPLATE_NAME = "templateName";

	private static SettingManager instance;

	private SettingManager() {
	}

	public static synchronized SettingManager getInstance() {
		if (instance == null) {
			instance = new SettingManager();
		}
		return instance;
	}

	/**
	 * The stored settings; a key that was never set keeps the SettingInfo default.
	 */
	public SettingInfo getAllSetting() {
		SettingInfo settingInfo = new SettingInfo();
		for (DbSettingInfo dbSettingInfo : getSettingDAO().findAllSetting()) {
			// Unknown keys are skipped; if a key has several rows, the last one read wins.
			switch (dbSettingInfo.key) {
				case KEY_FONT_SIZE:
					try {
						settingInfo.fontSize = Integer.parseInt(dbSettingInfo.value);
					} catch (NumberFormatException e) {
						// An unreadable stored size becomes 0, not the SettingInfo default.
						settingInfo.fontSize = 0;
					}
					break;
				case KEY_FONT_COLOR:
					settingInfo.fontColor = dbSettingInfo.value;
					break;
				case KEY_FONT_FAMILY:
					settingInfo.fontFamily = dbSettingInfo.value;
					break;
				case KEY_TEMPLATE_NAME:
					settingInfo.templateName = dbSettingInfo.value;
					break;
			}
		}
		return settingInfo;
	}

	/**
	 * Stores all four editor defaults of settingInfo (a null value is not stored).
	 */
	public void setEditorDefaultSetting(SettingInfo settingInfo) {
		SettingDAO settingDAO = getSettingDAO();
		// Stored as a decimal string, which getAllSetting reads back with parseInt.
		settingDAO.updateSetting(KEY_FONT_SIZE, String.valueOf(settingInfo.fontSize));
		settingDAO.updateSetting(KEY_FONT_COLOR, settingInfo.fontColor);
		settingDAO.updateSetting(KEY_FONT_FAMILY, settingInfo.fontFamily);
		settingDAO.updateSetting(KEY_TEMPLATE_NAME, settingInfo.templateName);
	}

	private SettingDAO getSettingDAO() {
		// The user is looked up on every call, so after a user switch the new user's table is
		// used.
		return DBManager.getSettingDAO(CommUtils.getContext(), UserManager.getInstance().getUserInfo().userid);
	}
}
