/*
 * Models one card with its people, checklists, counts and times, and maps it to the card table
 * with cid as the annotated id. Most state is plain fields with accessors; list fields start empty
 * and the long time fields start at 0. finalMessage renders a card notification: it parses the
 * notification detail as JSON and picks a Chinese message by action type. In doing so it compares
 * userId with the signed-in user from SpUtils and formats dates with DateUtils.
 */
package com.telririo.vbuluo.model;

import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.afinal.annotation.sqlite.Id;
import com.telririo.vbuluo.utils.afinal.annotation.sqlite.Table;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

@Table(name = "card")
//卡片
public class Card implements Serializable {
	
	/**
	 * Annotated id column for the card table, kept apart from cardId.
	 */
	@Id(column="cid")
	private int cid;
	
	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	private int cardId;
	
	/**
	 * Holds plain user ids, whereas fullUserList and itemUserList hold User objects.
	 */
	private ArrayList<Integer> userList = new ArrayList<Integer>();
	
	private  ArrayList<CheckList> checklists = new ArrayList<CheckList>();

	private ArrayList<User> fullUserList = new ArrayList<User>();
	
	private ArrayList<Member> followerList = new ArrayList<Member>();

	/**
	 * itemTotal and itemCompleted are stored as given; nothing in this class derives them from
	 * checklists.
	 */
	private int itemTotal;
	
	private int itemCompleted ;
	
	private String boardName;
	
	private String tlistName;
	
	private String teamName;
	
	private int boardId;
	
	private int tlistId;
	
	private int teamId;

	private String cardTitle;
	
	private String cardContent;
	
	private int cardType;
	
	private int alarmType;
	
    private String alarmTime;
		
	private double workload;
	
	private int cardTurn=-1;
	
	/**
	 * planTime, dueTime, startTime and finishTime are longs starting at 0, while createTime and
	 * updateTime are strings, so the two groups are not interchangeable.
	 */
	private long planTime=0;
	
	private long dueTime=0;  //到期时间
	
	private long startTime=0;   //开始时间
	
	private long finishTime=0;   //完成时间
	
	private String createTime;
	
	private String updateTime;
	
	private int archived;
	
	private String subscribe;
	
	private int checked;
	
	private int commentCount;
	
	private int labelIndex;
	
	private String labelName;
	
	private int noteCount;
	
	private int attachCount;
	
	private ArrayList<User> itemUserList=new ArrayList<User>();

	public int getCardId() {
		return cardId;
	}

	public void setCardId(int cardId) {
		this.cardId = cardId;
	}

	public ArrayList<Integer> getUserList() {
		return userList;
	}

	public void setUserList(ArrayList<Integer> userList) {
		this.userList = userList;
	}

	public ArrayList<CheckList> getChecklists() {
		return checklists;
	}

	public void setChecklists(ArrayList<CheckList> checklists) {
		this.checklists = checklists;
	}

	public ArrayList<User> getFullUserList() {
		return fullUserList;
	}

	public void setFullUserList(ArrayList<User> fullUserList) {
		this.fullUserList = fullUserList;
	}

	public ArrayList<Member> getFollowerList() {
		return followerList;
	}

	public void setFollowerList(ArrayList<Member> followerList) {
		this.followerList = followerList;
	}

	public int getItemTotal() {
		return itemTotal;
	}

	public void setItemTotal(int itemTotal) {
		this.itemTotal = itemTotal;
	}

	public int getItemCompleted() {
		return itemCompleted;
	}

	public void setItemCompleted(int itemCompleted) {
		this.itemCompleted = itemCompleted;
	}

	public String getBoardName() {
		return boardName;
	}

	public void setBoardName(String boardName) {
		this.boardName = boardName;
	}

	public String getTlistName() {
		return tlistName;
	}

	public void setTlistName(String tlistName) {
		this.tlistName = tlistName;
	}

	public String getTeamName() {
		return teamName;
	}

	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}

	public int getBoardId() {
		return boardId;
	}

	public void setBoardId(int boardId) {
		this.boardId = boardId;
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

	public String getCardTitle() {
		return cardTitle;
	}

	public void setCardTitle(String cardTitle) {
		this.cardTitle = cardTitle;
	}

	public String getCardContent() {
		return cardContent;
	}

	public void setCardContent(String cardContent) {
		this.cardContent = cardContent;
	}

	public int getCardType() {
		return cardType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public int getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(int alarmType) {
		this.alarmType = alarmType;
	}

	public String getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}

	public double getWorkload() {
		return workload;
	}

	public void setWorkload(double workload) {
		this.workload = workload;
	}

	public long getDueTime() {
		return dueTime;
	}

	public void setDueTime(long dueTime) {
		this.dueTime = dueTime;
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

	public int getArchived() {
		return archived;
	}

	public void setArchived(int archived) {
		this.archived = archived;
	}

	public String getSubscribe() {
		return subscribe;
	}

	public void setSubscribe(String subscribe) {
		this.subscribe = subscribe;
	}

	public int getChecked() {
		return checked;
	}

	public void setChecked(int checked) {
		this.checked = checked;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getLabelIndex() {
		return labelIndex;
	}

	public void setLabelIndex(int labelIndex) {
		this.labelIndex = labelIndex;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public int getNoteCount() {
		return noteCount;
	}

	public void setNoteCount(int noteCount) {
		this.noteCount = noteCount;
	}

	public int getAttachCount() {
		return attachCount;
	}

	public void setAttachCount(int attachCount) {
		this.attachCount = attachCount;
	}
	
	/**
	 * An unparseable detail returns the empty string at once, and an action type with no case
	 * leaves it empty. Any exception inside the switch, such as a missing key or a failed date
	 * format, is swallowed before the assignment completes, so the result is again the empty
	 * string.
	 */
	public static String finalMessage(NotificationMyItem NotificationMyItem){
		String finalMessageString = "";
		JSONObject jsonObject=null;
		try {
			jsonObject = new JSONObject(NotificationMyItem.getDetail());
		} catch (Exception e) { 
			return finalMessageString;
		}
		try {
			switch (NotificationMyItem.getActionType()) {
			case 1:
				finalMessageString="新建了任务";
				break;
			case 2:
				finalMessageString="将任务 "+jsonObject.getString("oldCardTitle")+" 更名为 "+jsonObject.getString("newCardTitle");
				break;
			case 3:
				// Compares the detail's userId as a string with the signed-in id from SpUtils. A
				// match addresses the reader directly; otherwise the text names assignName.
				if (jsonObject.getString("userId").equals(SpUtils.getUserId().toString())) {
					finalMessageString="将你加入了任务";
				}else{
					finalMessageString="将 "+jsonObject.getString("assignName")+" 加入了任务";
				}
				break;
			case 4:
				if (jsonObject.getString("userId").equals(SpUtils.getUserId().toString())) {
					finalMessageString="将你移出了任务";
				}else{
					finalMessageString="将 "+jsonObject.getString("assignName")+" 移出了任务";
				}
				break;
			case 5:
				finalMessageString="删除了任务";
				break;
			case 6:
				finalMessageString="还原了任务";
				break;
			case 7:
				// Actions 7 and 22 both show the comment text itself as the message.
				finalMessageString=jsonObject.getString("comment");
				break;
			case 9:
				// Object type 12 gets a fixed text; any other type names fromTlistTitle and
				// toTlistTitle in the move message.
				if(NotificationMyItem.getObjectType()==12){
					finalMessageString="将任务添加进了项目 ";
				}else{
					finalMessageString="将任务从 "+jsonObject.getString("fromTlistTitle")+" 移动到 "+jsonObject.getString("toTlistTitle");
				}
				break;
			case 10:
				// dueDate is read as a string and passed to DateUtils.parseTimeToStr before being
				// added to the message.
				finalMessageString="设置截止时间为 "+DateUtils.parseTimeToStr(jsonObject.getString("dueDate"));
				break;
			case 12:
				finalMessageString="将描述修改为 "+jsonObject.getString("describe");
				break;
			case 13:
				finalMessageString="将任务标注完成";
				break;
			case 14:
				finalMessageString="将任务取消标注完成";
				break;
			case 22:
				finalMessageString=jsonObject.getString("comment");
				break;
			case 35:
				// The time value is shown exactly as stored, without the DateUtils formatting used
				// in cases 10 and 78.
				finalMessageString="此任务将于 "+jsonObject.getString("time")+ " 到期";
				break;
			case 76:
				finalMessageString="请您加入了子任务："+jsonObject.getString("itemName");
				break;
			case 77:
				finalMessageString="将您移出了子任务："+jsonObject.getString("itemName");
				break;
			case 78:
				// Combines itemName with a dueTime formatted by DateUtils.parseTimeToStr; if
				// either step throws, the message stays empty.
				finalMessageString="设置子任务："+jsonObject.getString("itemName")+"的截止时间为 ："+DateUtils.parseTimeToStr(jsonObject.getString("dueTime"));
				break;
			case 87:
				finalMessageString="评价了您的任务";
				break;
			}
		}catch (Exception e) {
			 
		}
		return finalMessageString;
	}

	public ArrayList<User> getItemUserList() {
		return itemUserList;
	}

	public void setItemUserList(ArrayList<User> itemUserList) {
		this.itemUserList = itemUserList;
	}

	public long getPlanTime() {
		return planTime;
	}

	public void setPlanTime(long planTime) {
		this.planTime = planTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}

	public int getCardTurn() {
		return cardTurn;
	}

	public void setCardTurn(int cardTurn) {
		this.cardTurn = cardTurn;
	}
}
