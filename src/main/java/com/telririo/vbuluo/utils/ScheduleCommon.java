package com.telririo.vbuluo.utils;

/**
 * Each enum's ordinal matches the numeric code in its comment, so reordering constants changes the
 * codes.
 */
public class ScheduleCommon {
	/** 状态 0 未处理 1 接受 2 拒绝*/
	public enum ScheduleInviteStatus{
		UNPROCESS,
		ACCEPT,
		REJECT;
	}
	/** 状态 0 创建人 1 被邀请人*/
	public enum ScheduleUserRole{
		CREATER,
		INVITEE;
	}
	/** 日程类型 0 家庭日程 1工作日程*/
	public enum ScheduleType{
		FAMILY,
		WORK;
	}
	/** 提醒的时间单位 0 不提醒 1 分钟 2 小时 3 天*/
	public enum TimeUnit{
		NONE,
		MINUTE,
		HOUR,
		DAY;
	}
	/** 重复类型 0不重复 1每天 2每周 3每月 4每年 */
	public enum ScheduleRepeatType{
		NO_REPEAT,
		DAILY,
		WEEKLY,
		MONTHLY,
		YEARLY;
	}
	
}
