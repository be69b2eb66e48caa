/*
 * Holds a community's identity, the current user's role in it, its counts, and its plan and expiry
 * data. It also turns a community notification into a display line. Apart from finalMessage, every
 * member is a getter or setter over a boxed or String field that is null until set.
 */
package com.telririo.vbuluo.model;

import java.io.Serializable;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class Community implements Serializable {

	private Integer communityId;
	private String name;
	private String logo;
	private String alias;
	private Integer ctype;
	private Integer role;

	/**
	 * These counts are boxed, so unboxing one before it is set throws NullPointerException.
	 */
	private Integer teamCount;
	private Integer memberCount;
	private Integer remainingSum;

	private Integer comboId;
	private String expiration;

	private String createTime;

	private Integer messageCount;

	public Integer getCommunityId() {
		return communityId;
	}

	public void setCommunityId(Integer communityId) {
		this.communityId = communityId;
	}

	public Integer getMessageCount() {
		return messageCount;
	}

	public void setMessageCount(Integer messageCount) {
		this.messageCount = messageCount;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public Integer getCtype() {
		return ctype;
	}

	public void setCtype(Integer ctype) {
		this.ctype = ctype;
	}

	public Integer getRole() {
		return role;
	}

	public void setRole(Integer role) {
		this.role = role;
	}
	/**
	 * Parses item.getDetail() as JSON and picks a sentence by action type. Types 3, 28, 18, 19 and
	 * 20 insert the community value from the detail, while type 4 inserts nickName from the detail
	 * and takes the community name from item.getObjectName(). Example: type 3 with detail
	 * {"community":"X"} gives "加入了 X V部落".
	 */
	public static String finalMessage(NotificationMyItem item) {
        String finalMessageString = "";
        JSONObject jsonObject;
        // Detail that is not valid JSON returns "" at once.
        try {
            jsonObject = new JSONObject(item.getDetail());
        } catch (Exception e) {
            return finalMessageString;
        }
        // Any other action type, or a missing key, leaves the result as "": getString throws
        // before the assignment and the catch ignores it.
        try {
            switch (item.getActionType()) {
                case 4:
                    finalMessageString = "将 " + jsonObject.getString("nickName")
                            + " 移出 "
                            + item.getObjectName() + " V部落";
                    break;
                case 3:
                    finalMessageString = "加入了 "
                            + jsonObject.getString("community")
                            + " V部落";
                    break;
                case 28:
                    finalMessageString = "退出了 "
                            + jsonObject.getString("community")
                            + " V部落";
                    break;
                case 18:
                    finalMessageString = "将你加入了 "
                            + jsonObject.getString("community")
                            + " V部落";
                    break;
                case 19:
                    finalMessageString = "任命你为 "
                            + jsonObject.getString("community")
                            + " V部落的管理员";
                    break;
                case 20:
                    finalMessageString = "取消了你的 "
                            + jsonObject.getString("community")
                            + " V部落管理员权限";
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        return finalMessageString;
    }

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getExpiration() {
		return expiration;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public Integer getComboId() {
		return comboId;
	}

	public void setComboId(Integer comboId) {
		this.comboId = comboId;
	}

	public Integer getTeamCount() {
		return teamCount;
	}

	public void setTeamCount(Integer teamCount) {
		this.teamCount = teamCount;
	}

	public Integer getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(Integer memberCount) {
		this.memberCount = memberCount;
	}

	public Integer getRemainingSum() {
		return remainingSum;
	}

	public void setRemainingSum(Integer remainingSum) {
		this.remainingSum = remainingSum;
	}

	
}
