/*
 * Application-wide state shared by the activities: the logged-in user with an authentication flag,
 * a mode string, the current news id, the available news groups and a map of button labels. The
 * permission checks read the user's news group arrays only while authenticated, so setCurrentUser
 * or setAuthenticated must run first. It also reads device identifiers from the telephony service
 * and the base URL from resources.
 */
package ralnetra.co.ir.newsreader;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.Hashtable;

import ralnetra.co.ir.newsreader.models.user;

public class NewsReaderApp extends Application {

	private user currentUser;
	private int[] newsgroupAvailabe;
	private boolean isAuthenticated = false;
	private int currentNewsid;
	private Hashtable<Integer, String> buttons;
	private String mode;

	public NewsReaderApp() {
		currentUser = null;
		mode = null;
		isAuthenticated = false;
		buttons = new Hashtable<Integer, String>();

	}

	public String getIMEI() {
		 TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr.getDeviceId();
	}

	public String getSimCardId() {

		TelephonyManager tMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr.getSimSerialNumber();
	}

	/**
	 * Linear scan that stops at the first match; an empty array gives false.
	 */
	private boolean search(int[] array, int finditem) {
		boolean result = false;
		for (int i : array) {
			if (i == finditem) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns false without touching currentUser when not authenticated, for example after
	 * setCurrentUser(null). Otherwise it looks for the id in the user's confirm list.
	 */
	public boolean getAvailableforAdminpanel(int newsgroupid) {
		boolean isAvailable = false;
		if (isAuthenticated)
			isAvailable = search(currentUser.newsgroupAvailableForConfirm,
					newsgroupid);
		return isAvailable;
	}

	public boolean getAvailableforInsert(int newsgroupid) {
		boolean isAvailable = false;
		if (isAuthenticated)
			isAvailable = search(currentUser.newsgroupAvailableForInsert,
					newsgroupid);

		return isAvailable;
	}

	/**
	 * Never returns null: without a user it creates and stores a fixed default user with id 12 and
	 * rule 1. The authentication flag is left unchanged.
	 */
	public user getCurrentUser() {
		if(currentUser==null){
			
			currentUser= new user();
			currentUser.userid=12;
			currentUser.password="defaultuser";
			
			currentUser.username =currentUser.password;
			currentUser.rule = 1;
				
			
		}
		return currentUser;
	}

	/**
	 * Keeps the flag in step with the user: null clears both, and any other user sets
	 * authenticated to true.
	 */
	public void setCurrentUser(user cu) {

		if (cu == null) {
			isAuthenticated = false;
			currentUser = null;
		} else {
			isAuthenticated = true;
			currentUser = cu;

			currentUser.newsgroupAvailableForConfirm = cu.newsgroupAvailableForConfirm;
			currentUser.newsgroupAvailableForInsert = cu.newsgroupAvailableForInsert;
		}
	}

	/**
	 * An unset mode reads as online.
	 */
	public String getMode() {
		if (mode == null) {
			return "online";
		}
		return mode;
	}

	public void setMode(String mode_) {
		mode = mode_;
	}

	public void setNewsgroupAvailable(int[] nAvailable) {
		newsgroupAvailabe = nAvailable;

	}

	public int[] getNewsgroupAvailable() {

		return newsgroupAvailabe;
	}

	public void setAuthenticated(boolean status) {
		this.isAuthenticated = status;

	}

	public boolean getAuthenticated() {
		return isAuthenticated;
	}

	public void setCurrentNewsId(int id) {
		currentNewsid = id;
	}

	public int getCurrentNewsId() {
		return currentNewsid;
	}

	/**
	 * The first value wins: adding an existing key keeps the old label.
	 */
	public void addToButtons(Integer key, String value) {
		if (!buttons.containsKey(key))
			buttons.put(key, value);

	}

	public void removeFromButtons(Integer key) {
		if (buttons.containsKey(key))
			buttons.remove(key);

	}

	public Hashtable<Integer, String> getButtons() {

		return buttons;
	}

	/**
	 * A missing or empty label falls back to a fixed default text.
	 */
	public String getByKey(Integer key) {
		String value = buttons.get(key);
		if (value == null || value.length() == 0) {

			value = "Open files";
		}
		return value;
	}

	public void clearButton() {
		buttons.clear();
	}

	@Override
	public void onTerminate() {

		super.onTerminate();
	}

	public SharedPreferences getPrefrences() {
		return null;
	}

	public String getBaseUrl() {
		return getResources().getString(R.string.baseURL);
	}
}
