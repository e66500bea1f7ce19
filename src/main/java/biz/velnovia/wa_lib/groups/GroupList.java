/*
 * Keeps the groups from a server reply and offers role-based counting and lookup, plus a
 * comma-separated id string that limits a search to the groups whose searchIn flag is set.
 * fixedGroups trims the list to given ids and flags every survivor.
 */
package biz.velnovia.wa_lib.groups;

import biz.velnovia.wa_lib.service.ConnectionServ;

import com.talbetro.httpman.HttpdRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

	public class GroupList extends ArrayList<Group> {
		private static final long serialVersionUID = 1L;
		private boolean mFixed = false;
		
		/**
		 * Counts only groups that are valid and whose role is at most maxRole.
		 */
		public int countGroupsByRole(int maxRole) { 
			int res = 0;
			for(int i=0; i<size(); i++)
				if(get(i).isValid())
					if(get(i).getRole() <= maxRole)
						res++;
			return res;
		}
		
		public Group getByIndexedRole(int maxRole, int index) { 
			Group group = null; 
			// j counts matches so far, starting at -1 so the first match is index 0; roles [3,1,2]
			// with maxRole 2 and index 1 give the third group. Only the role is tested, and fewer
			// matches return null.
			for(int i=0, j=-1; i<size(); i++) {
				if(get(i).getRole() <= maxRole)
					j++;
				if(j == index) {
					group = get(i);
					break;
				}
			}
			return group;
		}
		
		public int countValidGroups() { 
			int res = 0;
			for(int i=0; i<size(); i++)
				if(get(i).isValid())
					res++;
			return res;
		}

		/**
		 * True when no group is flagged, including an empty list, meaning search covers all
		 * groups.
		 */
		public boolean isSearchInAll() {
			boolean res = false;
			for(int i=0; i<size(); i++) {
				res |= get(i).isSearchIn();
			}
			return !res;
		}

		/**
		 * Flagged ids 5 and 9 give "5,9"; an empty result becomes null, which stands for all
		 * groups.
		 */
		public String searchString() {
			String s = "";
			if(!isSearchInAll() || mFixed) {
				for(int i=0; i<size(); i++) {
					if(get(i).isSearchIn()) {
						if(s.length()>0)
							s += ",";
						s += get(i).getGroupId();
					}
				}
			}
			if(s.length()==0)
				s = null; //all
			return s;
		}

		public void parseServerResponse(JSONObject resp) throws JSONException {
			JSONObject grp;
			
			// Clearing first makes each reply replace the previous contents.
			this.clear();
			JSONArray grps = resp.getJSONArray("groups");
			for(int i=0; i<grps.length(); i++){
				grp = grps.getJSONObject(i);
				// isNull is also true when "id" is absent, so such entries are skipped.
				if(!grp.isNull("id")){
					this.add(new Group(grp));
				}
			} //for(int i=0;...)
		}
		
		public void fixedGroups(int[] fixed) {
			for(int i=0; i<size(); i++) {
				boolean match = false;
				for(int j=0; j<fixed.length; j++) {
					if(get(i).getGroupId() == fixed[j])
						match = true;
				}
				if(!match) {
					remove(i);
					// Stepping back rechecks the element shifted into slot i; an empty fixed array
					// removes every group.
					i--;
				}
				else
					get(i).setSearchIn(true);
			}
			mFixed = true;
		}
		
		public static HttpdRequest makeMyGroupsRequest(int userId) {
			return new HttpdRequest(ConnectionServ.requestApiUrl("group/list", "perm=4"));
		}
	} //class GroupList
