/*
 * Holds board lists parsed with Gson in static fields, so every instance shares one boardList and
 * one tidBoardMap. Each parse or setter call replaces what all instances see.
 * jsonToSingleBoardFavoriteAll parses a JSON array of boards into the shared list and returns a
 * new instance that reads it.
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

public class BoardFavoriteAll implements Serializable {

    private static ArrayList<Board> boardList = new ArrayList<Board>();
    private static Map<String, ArrayList<Board>> tidBoardMap = new HashMap<String, ArrayList<Board>>();

    public static BoardFavoriteAll jsonToSingleBoardFavoriteAll(String boardlist) {
        BoardFavoriteAll boardfavoriteAll = new BoardFavoriteAll();
        // Replaces the shared list for all instances, not just the one returned.
        boardList = JsonTools.gson.fromJson(boardlist, new TypeToken<List<Board>>() {
        }.getType());
        return boardfavoriteAll;
    }

    /**
     * Reads the array stored under key tid in a JSON object of per-team board lists and puts it
     * into the shared map under that key; an existing entry for tid is overwritten. A missing key
     * only prints the stack trace.
     */
    private static void gettidBoardMap(String myTeamBoardList, String tid) {
        try {
            JSONObject jsonObject = new JSONObject(myTeamBoardList);
            String tList = jsonObject.getString(tid);
            ArrayList<Board> boards = JsonTools.gson.fromJson(tList, new TypeToken<List<Board>>() {
            }.getType());
            tidBoardMap.put(tid, boards);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Board> getBoardList() {
        return boardList;
    }

    public void setBoardList(ArrayList<Board> boardList) {
        BoardFavoriteAll.boardList = boardList;
    }

    public Map<String, ArrayList<Board>> getTidBoardMap() {
        return tidBoardMap;
    }

    public void setTidBoardMap(Map<String, ArrayList<Board>> tidBoardMap) {
        BoardFavoriteAll.tidBoardMap = tidBoardMap;
    }

}
