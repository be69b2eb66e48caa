/*
 * Holds a single card's full detail as one serializable object made up of fields with getters and
 * setters. It carries the card's own values, such as title, content, times, label, workload and
 * counts. It also carries related data: team, board, list and community ids and names, assigned
 * users, followers, checklists, notes, attachments, evaluation data, and parent, child and sibling
 * cards. The class itself does no parsing or checking, and every setter stores its argument as
 * given. The Table and Id annotations from the project's sqlite annotation package tie the class
 * to the name "task" and mark cid as its id column.
 */
package com.telririo.vbuluo.model;

import com.telririo.vbuluo.utils.afinal.annotation.sqlite.Id;
import com.telririo.vbuluo.utils.afinal.annotation.sqlite.Table;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The table name and the id column come only from these annotations. Renaming the class or the cid
 * field does not change them, but changing the annotation values does.
 */
@Table(name = "task")
public class Task implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * cid is the field marked as the id column. It is separate from cardId, and no code here sets
	 * one from the other.
	 */
	@Id(column = "cid")
	private int cid;
	private int alarmType;
	private int alarmTypePlan;
	private int attachCount;
	private int cardType;
	private int checked;
	private int commentCount;
	private String subscribe;
	private String alarmTime;
	private int circleType;
	private double workload;
	private String labelName;
	private int labelIndex;
	private int itemTotal;
	private int itemCompleted;
	private int noteCount;
	/**
	 * The start and finish times are held as strings, while planTime and dueTime are longs. Code
	 * that compares these times must convert between the two forms.
	 */
	private String startTime;
	private String finishTime;
	private int teamId;
	private String teamName;
	private String boardName;
	/**
	 * These three lists start empty, so reading them before any setter runs gives an empty list
	 * rather than null. A setter may still replace one with null.
	 */
	private ArrayList<CheckList> checklists = new ArrayList<CheckList>();
	private ArrayList<Integer> userList = new ArrayList<Integer>();
	private ArrayList<Member> followerList = new ArrayList<Member>();
	private int tlistId;
	private String tlistName;
	private Evaluation eva;
	private UserInfo evaluater;
	private String canEvaluate;
	private long planTime;
	/**
	 * Starts at -1 rather than the int default of 0, so a value of 0 can be told apart from "never
	 * set".
	 */
	private int cardTurn=-1;

	public Evaluation getEva() {
		return eva;
	}

	/**
	 * Unlike checklists, userList and followerList, the note and attachment lists start as null.
	 * Callers must check for null before looping over them if the setters were never called.
	 */
	public ArrayList<Note> getNoteList() {
		return noteList;
	}

	public void setNoteList(ArrayList<Note> noteList) {
		this.noteList = noteList;
	}

	public ArrayList<Attachment> getAttachList() {
		return attachList;
	}

	public void setAttachList(ArrayList<Attachment> attachList) {
		this.attachList = attachList;
	}

	private ArrayList<Note> noteList;
	private ArrayList<Attachment> attachList;

	public int getCommunityId() {
		return communityId;
	}

	public void setCommunityId(int communityId) {
		this.communityId = communityId;
	}

	/**
	 * Holds full User objects, while userList below holds only integer ids. Nothing here keeps the
	 * two lists in step.
	 */
	private ArrayList<User> fullUserList = new ArrayList<User>();
	private String linked;

	private int cardId;
	private int boardId;
	private String cardTitle;
	private String cardContent;
	private long dueTime;// 卡片过期时间
	/**
	 * The creation time is a long, but the update time below is a String, so the two cannot be
	 * compared directly.
	 */
	private long createTime;// 创建时间
	private String updateTime;// 更新时间
	private int archived;// 标记删除
	
	private int communityId;
	private String cardNumber;
	private int createUser;
	/**
	 * The parent, child and sibling card lists have no initial value, so they stay null until a
	 * setter runs.
	 */
	private ArrayList<ParentCard> paternityUnit;
	private ArrayList<RelativeTask> sonCardList;
	private ArrayList<RelativeTask> siblingCardList;
	private String checkOrderList;
	private String currentTime;
	private String createUserName;
	private User operator;

	
	public String getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(String currentTime) {
		this.currentTime = currentTime;
	}

	public String getCreateUserName() {
		return createUserName;
	}

	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
	}

	public User getOperator() {
		return operator;
	}

	public void setOperator(User operator) {
		this.operator = operator;
	}

	public ArrayList<ParentCard> getPaternityUnit() {
		return paternityUnit;
	}

	public void setPaternityUnit(ArrayList<ParentCard> paternityUnit) {
		this.paternityUnit = paternityUnit;
	}

	public ArrayList<RelativeTask> getSonCardList() {
		return sonCardList;
	}

	public void setSonCardList(ArrayList<RelativeTask> sonCardList) {
		this.sonCardList = sonCardList;
	}

	public ArrayList<RelativeTask> getSiblingCardList() {
		return siblingCardList;
	}

	public void setSiblingCardList(ArrayList<RelativeTask> siblingCardList) {
		this.siblingCardList = siblingCardList;
	}

	public long getPlanTime() {
		return planTime;
	}

	public void setPlanTime(long planTime) {
		this.planTime = planTime;
	}

	public String getCheckOrderList() {
		return checkOrderList;
	}

	public void setCheckOrderList(String checkOrderList) {
		this.checkOrderList = checkOrderList;
	}

	public int getCircleType() {
		return circleType;
	}

	public void setCircleType(int circleType) {
		this.circleType = circleType;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public int getCreateUser() {
		return createUser;
	}

	public void setCreateUser(int createUser) {
		this.createUser = createUser;
	}

	public int getAlarmTypePlan() {
		return alarmTypePlan;
	}

	public void setAlarmTypePlan(int alarmTypePlan) {
		this.alarmTypePlan = alarmTypePlan;
	}

	public void setEva(Evaluation eva) {
		this.eva = eva;
	}

	public UserInfo getEvaluater() {
		return evaluater;
	}

	public void setEvaluater(UserInfo evaluater) {
		this.evaluater = evaluater;
	}

	public String getCanEvaluate() {
		return canEvaluate;
	}

	public void setCanEvaluate(String canEvaluate) {
		this.canEvaluate = canEvaluate;
	}

	public ArrayList<Member> getFollowerList() {
		return followerList;
	}

	public void setFollowerList(ArrayList<Member> followerList) {
		this.followerList = followerList;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public String getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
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

	public double getWorkload() {
		return workload;
	}

	public void setWorkload(double workload) {
		this.workload = workload;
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

	public int getLabelIndex() {
		return labelIndex;
	}

	public void setLabelIndex(int labelIndex) {
		this.labelIndex = labelIndex;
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

	/**
	 * Returns the stored list itself, so changes made by the caller show up in this task.
	 */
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

	public int getItemTotal() {
		return itemTotal;
	}

	public String getSubscribe() {
		return subscribe;
	}

	public void setSubscribe(String subscribe) {
		this.subscribe = subscribe;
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

	/**
	 * Holds only user ids as Integers; the matching User objects, if any, are in fullUserList.
	 */
	public ArrayList<Integer> getUserList() {
		return userList;
	}

	public void setUserList(ArrayList<Integer> userList) {
		this.userList = userList;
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

	public int getCardId() {
		return cardId;
	}

	public void setCardId(int cardId) {
		this.cardId = cardId;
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

	public long getDueTime() {
		return dueTime;
	}

	public void setDueTime(long dueTime) {
		this.dueTime = dueTime;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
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

	/**
	 * Includes only some of the fields: userList, boardName, tlistName, the card, board and list
	 * ids, title, content, the due, create and update times, and archived. All other fields,
	 * including cid and the checklists, are left out.
	 */
	@Override
	public String toString() {
		return "Task [userList=" + userList + ", boardName=" + boardName
				+ ", tlistName=" + tlistName + ", cardId=" + cardId
				+ ", boardId=" + boardId + ", tlistId=" + tlistId
				+ ", cardTitle=" + cardTitle + ", cardContent=" + cardContent
				+ ", dueTime=" + dueTime + ", createTime=" + createTime
				+ ", updateTime=" + updateTime + ", archived=" + archived + "]";
	}

	public String getLinked() {
		return linked;
	}

	public void setLinked(String linked) {
		this.linked = linked;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(String finishTime) {
		this.finishTime = finishTime;
	}

	/**
	 * This getter and setter work on the annotated id column, not on cardId.
	 */
	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	/**
	 * Returns -1 until setCardTurn has been called.
	 */
	public int getCardTurn() {
		return cardTurn;
	}

	public void setCardTurn(int cardTurn) {
		this.cardTurn = cardTurn;
	}

}
