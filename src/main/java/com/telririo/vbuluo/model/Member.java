/*
 * Describes a user as a member of a community, with select and add flags, and builds a default
 * avatar URL from a user id. The full constructor sets only the name, id, avatar and the two
 * flags, so login, role and community fields stay null until set.
 */
package com.telririo.vbuluo.model;

import com.telririo.vbuluo.utils.WebApi;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Member implements Serializable {

	private String nickName;
	private Integer userId;
	private String avatar;
	private String login;
	private Integer communityId;
	private Integer userRole;
	private String communityName;
	private boolean isSelect;
	private boolean isAdd;
	public Member(){}
	
	/**
     * 图像为空时通过ID解析
     *
     * @param userId
     * @return
     */
    public static String paresIcon(Integer userId) {
        // Splits the decimal id into its last four digits and the rest, using "0" for the rest
        // when the id has four digits or fewer. The last part goes through Integer.parseInt, which
        // drops leading zeros. For example, 1234567 gives host/0/123/4567/1234567.jpg, 120045
        // gives host/0/12/45/120045.jpg, and 42 gives host/0/0/42/42.jpg. A null id becomes
        // "null", which parseInt rejects with NumberFormatException.
        String userIdString = String.valueOf(userId);
        String front = "0", back = userIdString;
        if (userIdString.length() > 4) {
            front = userIdString.substring(0, userIdString.length() - 4);
            back = userIdString.substring(userIdString.length() - 4);
        }

        StringBuilder result = new StringBuilder(WebApi.USER_ICON_HOST).append(
                "/0/").append(front).append("/")
                .append(Integer.parseInt(back)).append("/")
                .append(userIdString).append(".jpg");

        return result.toString();
    }
	
	public Member(String nickName, Integer userId, String avatar,
			boolean isSelect, boolean isAdd) {
		super();
		this.nickName = nickName;
		this.userId = userId;
		this.avatar = avatar;
		this.isSelect = isSelect;
		this.isAdd = isAdd;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public Integer getUserRole() {
		return userRole;
	}

	public void setUserRole(Integer userRole) {
		this.userRole = userRole;
	}

	public boolean isAdd() {
		return isAdd;
	}

	public void setAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public Integer getCommunityId() {
		return communityId;
	}

	public void setCommunityId(Integer communityId) {
		this.communityId = communityId;
	}

	public String getCommunityName() {
		return communityName;
	}

	public void setCommunityName(String communityName) {
		this.communityName = communityName;
	}
}
