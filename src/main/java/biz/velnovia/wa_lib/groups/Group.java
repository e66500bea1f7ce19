/*
 * Holds one group membership read from a JSON object: the membership's own id and numeric role,
 * plus the nested group's id and title. Lower role numbers rank higher, and a role matches a mask
 * when it is numerically less than or equal to it.
 */
package biz.velnovia.wa_lib.groups;

import org.json.JSONException;
import org.json.JSONObject;

public class Group {
	/**
	 * Comes from the membership's "id", not from the nested group.
	 */
	private int mRoleId = 0;
	private int mRole = Group.ROLE_PARENT;
	
	public static final int ROLE_PARENT = 0;
	public static final int ROLE_ADMIN = 1;
	public static final int ROLE_EDITOR = 2;
	public static final int ROLE_USER = 3;
	
	private int mGroupId = 0;
	private String mGroupTitle = null; 
	private boolean mSearchIn = false;
	
	public Group(JSONObject json) throws JSONException {
		fromJson(json);
	}
	
	public int getRoleId() { return mRoleId; } 
	/**
	 * For example ROLE_EDITOR (2) passes a mask of ROLE_EDITOR, ROLE_USER (3) does not.
	 */
	public boolean isMyRole(int roleMask) { return getRole() <= roleMask; } //"Role is part of RoleMask"
	public int getRole() { return mRole; } // see also isMyRole()
	public int getGroupId() { return mGroupId; }
	public String getGroupTitle() { return mGroupTitle; }
	public boolean isSearchIn() { return mSearchIn; }
	public void setSearchIn(boolean val) { mSearchIn = val; }
	
	public boolean isValid() { return mGroupId > 0; }

	public void fromJson(JSONObject json) throws JSONException { 
		
		mRoleId = json.getInt("id");
		mRole = json.getInt("operativita"); //NOTA: ha funzione di RoleMask, esattamente simile a getRole() 
		
		// Without a usable "group" object, mGroupId stays 0, so isValid is false and the title
		// stays null.
		if(json.has("group") && !json.isNull("group")) {
			JSONObject grp = json.getJSONObject("group");
			if(grp != null) {
				mGroupId = grp.getInt("id");
				// A missing or null "argomento" falls back to a fixed placeholder title.
				mGroupTitle  = grp.has("argomento") && !grp.isNull("argomento")? 
								grp.getString("argomento") : "Unknow channel";
			}
		}
	}	

}//class Group
