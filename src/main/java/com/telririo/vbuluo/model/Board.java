/*
 * Models a board with its ordered task lists and builds one from JSON. depthJsonToBoard reads the
 * board fields and decodes each apiTlists entry into a TList, handing its card JSON to
 * TList.depthjsonToTlist. It keys those lists by tlistId, then appends them to apiTlists in the
 * order given by tlistOrderList. finalMessage turns a notification's action type and JSON detail
 * into a Chinese message line about the board. The @Table and @Id annotations tie the class to the
 * Board table with bId as its id column.
 */
package com.telririo.vbuluo.model;

import com.telririo.vbuluo.utils.afinal.annotation.sqlite.Id;
import com.telririo.vbuluo.utils.afinal.annotation.sqlite.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Board")
public class Board implements Serializable {

    /**
     * Annotated id column, separate from boardId; depthJsonToBoard never sets it, so a parsed
     * board keeps 0 here.
     */
    @Id(column = "bId")
    private int bId;

    public int getbId() {
        return bId;
    }

    public void setbId(int bId) {
        this.bId = bId;
    }

    private int boardId;

    private String updateTime;

    private int userRole;

    private int boardPrivcy;

    private String createTime;

    private String boardTitle;

    /**
     * Ids of the board's lists in display order; depthJsonToBoard uses it to order apiTlists.
     */
    private Integer[] tListOrderList;

    private int closed;

    private int tlistId;

    private String favorite;

    private int teamId;

    /**
     * Starts empty so depthJsonToBoard can append to it through the getter; setApiTlists replaces
     * the list reference instead.
     */
    private ArrayList<TList> apiTlists = new ArrayList<TList>();

    public Board() {

    }

    /**
     * Sets every field except bId, favorite, teamId and apiTlists, which keep their defaults (0,
     * null, 0 and an empty list).
     */
    public Board(int boardId, int userRole, String boardTitle, int boardPrivcy, String createTime, String updateTime, int closed, Integer[] tListOrderList, int tlistId) {
        super();
        this.boardId = boardId;
        this.userRole = userRole;
        this.boardTitle = boardTitle;
        this.boardPrivcy = boardPrivcy;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.tlistId = tlistId;
        this.closed = closed;
        this.tListOrderList = tListOrderList;
    }

    public Integer[] gettListOrderList() {
        return tListOrderList;
    }

    public void settListOrderList(Integer[] tListOrderList) {
        this.tListOrderList = tListOrderList;
    }

    public int getTlistId() {
        return tlistId;
    }

    public void setTlistId(int tlistId) {
        this.tlistId = tlistId;
    }

    public int getTeamId() {
        return teamId;
    }

    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    public ArrayList<TList> getApiTlists() {
        return apiTlists;
    }

    public void setApiTlists(ArrayList<TList> apiTlists) {
        this.apiTlists = apiTlists;
    }

    public int getBoardId() {
        return boardId;
    }

    public void setBoardId(int boardId) {
        this.boardId = boardId;
    }

    public int getUserRole() {
        return userRole;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    public String getBoardTitle() {
        return boardTitle;
    }

    public void setBoardTitle(String boardTitle) {
        this.boardTitle = boardTitle;
    }

    public int getBoardPrivcy() {
        return boardPrivcy;
    }

    public void setBoardPrivcy(int boardPrivcy) {
        this.boardPrivcy = boardPrivcy;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public int getClosed() {
        return closed;
    }

    public void setClosed(int closed) {
        this.closed = closed;
    }

    /**
     * The detail string must parse as a JSON object, or the empty string comes back at once.
     * Action type 2 reports a rename from oldBoardTitle to newBoardTitle, while 3, 4, 6 and 11
     * give fixed texts. Any other type, or a missing key in case 2, leaves the message empty
     * because the exception is swallowed.
     */
    public static String finalMessage(NotificationMyItem NotificationMyItem) {
        String finalMessageString = "";
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(NotificationMyItem.getDetail());
        } catch (Exception e) {
            return finalMessageString;
        }
        try {
            switch (NotificationMyItem.getActionType()) {
                case 2:
                    finalMessageString = "将项目 " + jsonObject.getString("oldBoardTitle") + " 更名为 "
                            + jsonObject.getString("newBoardTitle");
                    break;
                case 3:
                    finalMessageString = "将你加入了项目";
                    break;
                case 4:
                    finalMessageString = "将你移出了项目";
                    break;
                case 6:
                    finalMessageString = "还原了项目";
                    break;
                case 11:
                    finalMessageString = "删除了项目";
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        return finalMessageString;

    }

    /**
     * Required keys boardId, boardTitle, createTime, tlistOrderList and apiTlists throw
     * JSONException when missing; the board filled so far is still returned. All other keys are
     * read only if present. tlistOrderList, apiTlists and each list's cardOrderList are fetched
     * with getString and then parsed again as JSON arrays.
     */
    public static Board depthJsonToBoard(String boardJson) {
        Board board = new Board();
        HashMap<Integer, TList> tlists = new HashMap<Integer, TList>();
        try {
            System.currentTimeMillis();
            JSONObject jObject = new JSONObject(boardJson);
            board.setBoardId(jObject.getInt("boardId"));
            board.setBoardTitle(jObject.getString("boardTitle"));
            // Accepts either key spelling and checks boardPrivacy first; if both are missing the
            // privacy stays 0.
            if (jObject.has("boardPrivacy"))
                board.setBoardPrivcy(jObject.getInt("boardPrivacy"));
            else if (jObject.has("boardPrivcy"))
                board.setBoardPrivcy(jObject.getInt("boardPrivcy"));
            board.setCreateTime(jObject.getString("createTime"));
            if (jObject.has("updateTime"))
                board.setUpdateTime(jObject.getString("updateTime"));
            if (jObject.has("favorite"))
                board.setFavorite(jObject.getString("favorite"));
            if (jObject.has("userRole"))
                board.setUserRole(jObject.getInt("userRole"));
            if (jObject.has("teamId"))
                board.setTeamId(jObject.getInt("teamId"));
            // Example: tlistOrderList "[5,3]" gives order {5, 3}.
            JSONArray array1 = new JSONArray(jObject.getString("tlistOrderList"));
            Integer[] order = new Integer[array1.length()];
            for (int k = 0; k < array1.length(); k++) {
                order[k] = array1.getInt(k);
            }
            board.settListOrderList(order);
            if (jObject.has("closed"))
                board.setClosed(jObject.getInt("closed"));
            JSONArray array = new JSONArray(jObject.getString("apiTlists"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = (JSONObject) array.get(i);
                TList tList = new TList();
                tList.setTlistId(object.getInt("tlistId"));
                tList.setMarkComplete(object.getInt("markComplete"));
                tList.setBoardId(object.getInt("boardId"));
                tList.setTlistTitle(object.getString("tlistTitle"));
                tList.setCreateTime(object.getLong("createTime"));
                tList.setUpdateTime(object.getLong("updateTime"));
                // The parsed orderInt array is used only as the argument to
                // TList.depthjsonToTlist; the TList itself keeps the raw string through
                // setCardOrderList.
                JSONArray array2 = new JSONArray(object.getString("cardOrderList"));
                Integer[] orderInt = new Integer[array2.length()];
                for (int k = 0; k < array2.length(); k++) {
                    orderInt[k] = array2.getInt(k);
                }
                tList.setCardOrderList(object.getString("cardOrderList"));
                tList.setArchived(object.getInt("archived"));
                // A failure while parsing the cards is swallowed, so the list is still added, just
                // without cards from this step.
                try {
                    TList temptList = TList.depthjsonToTlist(object.getString("apiCards"), orderInt);
                    tList.setApiCards(temptList.getApiCards());
                } catch (Exception e) {
                }
                // If two entries share a tlistId, the later one replaces the earlier in the map.
                tlists.put(tList.getTlistId(), tList);
            }

            // Lists are appended in tlistOrderList order. For example, order {5, 3} with lists 3
            // and 5 parsed gives [5, 3]. A parsed list whose id is not in the order is dropped,
            // and an id listed twice adds the same list twice.
            Integer[] orders = board.gettListOrderList();
            for (int i : orders) {
                if (tlists.get(i) != null) {
                    board.getApiTlists().add(tlists.get(i));
                }
            }

        } catch (JSONException e) {
            // JSON errors only print the stack trace, so the caller gets a partly filled board
            // with no sign of failure.
            e.printStackTrace();
        }
        return board;
    }

    public String getFavorite() {
        return favorite;
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }

}
