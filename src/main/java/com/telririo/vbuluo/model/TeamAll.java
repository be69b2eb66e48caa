/*
 * Keeps team data parsed from JSON with Gson in static fields, so every TeamAll instance reads and
 * writes the same team list and member map. jsonToSingleTeamAll replaces the shared team list and
 * returns a fresh instance whose getters simply expose that shared state. The private helper fills
 * the member map for one team id.
 */
package com.telririo.vbuluo.model;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.utils.JsonTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamAll implements Serializable{
	
	/**
	 * Keyed by team id string; being static, one map is shared by all instances.
	 */
	private static Map<String, ArrayList<User>> tidMemberMap = new HashMap<String, ArrayList<User>>();
	private static ArrayList<Team> teamList = new ArrayList<Team>();

	public static TeamAll jsonToSingleTeamAll(String rootJson) {
		TeamAll teamAll = new TeamAll();
		
		teamList = (ArrayList<Team>) JsonTools.gson.fromJson(rootJson,
				new TypeToken<List<Team>>() {}.getType());
		
		return teamAll;
	}
	private static void gettidMemberMap(String teamMemberString , String tId) {
		try {
			JSONObject  memJson1 = new JSONObject(teamMemberString);
			// getString throws JSONException when the tId key is absent, so the map is left
			// unchanged for that id.
			String userList = memJson1.getString(tId);
			ArrayList<User> userListlist = (ArrayList<User>) JsonTools.gson.fromJson(userList,
					new TypeToken<List<User>>() {}.getType());
			tidMemberMap.put(tId, userListlist);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public ArrayList<Team> getTeamList() {
		return teamList;
	}
	public void setTeamList(ArrayList<Team> teamList) {
		TeamAll.teamList = teamList;
	}
	public Map<String, ArrayList<User>> getTidMemberMap() {
		return tidMemberMap;
	}
	public void setTidMemberMap(Map<String, ArrayList<User>> tidMemberMap) {
		TeamAll.tidMemberMap = tidMemberMap;
	}

}
