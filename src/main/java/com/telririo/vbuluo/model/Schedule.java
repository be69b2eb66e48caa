package com.telririo.vbuluo.model;

import java.io.Serializable;

/**
 * A calendar schedule entry as the /schedule requests carry it. Times and position travel as
 * strings; allday and type are 100 while unset (ScheduleCommon.ScheduleType gives the type codes).
 */
@SuppressWarnings("serial")
public class Schedule implements Serializable {
	private String title;
	private String startTime;
	private String endTime;
	private String position;
	private int allday = 100;
	private String remarks;
	private int type = 100;

	public String getTitle() {
		return title;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getPosition() {
		return position;
	}

	public int getAllday() {
		return allday;
	}

	public String getRemarks() {
		return remarks;
	}

	public int getType() {
		return type;
	}
}
