// Part of the replacement of the app's server: accounts, communities, profiles, settings and feedback.
package com.telririo.vbuluo.server;

import static com.telririo.vbuluo.server.ReplacementServer.obj;

import com.telririo.vbuluo.server.ReplacementServer.ApiError;
import com.telririo.vbuluo.server.ReplacementServer.Part;
import com.telririo.vbuluo.server.ReplacementServer.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

class AccountApi {
	private static final String D = "/vbuluo-api";
	private static final String[] PROFILE_FIELDS = { "address", "nation", "introduction", "fixlinePhone", "qq",
			"weibo", "weixin", "bloodType" };

	private final ReplacementServer server;
	private final Store st;

	AccountApi(ReplacementServer server) {
		this.server = server;
		this.st = server.store();
	}

	void register() {
		server.route("*", "/uc2/api/login", this::login);
		server.route("POST", "/uc2/register", this::registerAccount);
		server.route("POST", "/uc2/password/forget", this::forgetPassword);
		server.route("POST", D + "/user/password", this::changePassword);
		server.route("POST", D + "/device/push", this::devicePush);
		server.route("POST", D + "/user/token", this::deviceToken);
		server.route("GET", D + "/community/joined/list", this::communities);
		server.route("GET", D + "/community/switch/{cid}", this::switchCommunity);
		server.route("GET", D + "/community/basicinfo", this::basicInfo);
		server.route("GET", D + "/community/{cid}/member", this::communityMembers);
		server.route("GET", D + "/notification/count", this::unreadCounts);
		server.route("GET", D + "/userInfo/{uid}", this::userInfo);
		server.route("GET", D + "/profile/{uid}", this::personInfo);
		server.route("POST", D + "/profile/info", this::editProfile);
		server.route("GET", D + "/user/profile", r -> profile(r.user));
		server.route("POST", D + "/user/logo/mobile", this::uploadAvatar);
		server.route("POST", D + "/feedback", this::feedback);
	}

	/**
	 * The user as User.jsonToSingleUser and gson read it; role is the one in the community, if any. No phone
	 * stored: no "phone" (ContactsAct takes only a missing one for none).
	 */
	Map<String, Object> userJson(Store.User u, int communityId) {
		Map<String, Object> m = obj("userId", u.userId, "email", u.email, "nickName", u.nickName, "avatar",
				Store.avatarPath(u.userId), "mobilePhone1", phoneNumber(u.phone), "status", 1,
				"latestCommunityId", u.latestCommunityId, "createTime", String.valueOf(u.createTime),
				"updateTime", String.valueOf(u.updateTime));
		if (!u.phone.isEmpty()) m.put("phone", u.phone);
		Store.Community c = st.communities.get(communityId);
		if (c != null && c.members.containsKey(u.userId)) {
			m.put("communityId", communityId);
			m.put("role", c.members.get(u.userId));
		}
		return m;
	}

	private static long phoneNumber(String phone) {
		try {
			return Long.parseLong(phone.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** GET ?usr=&pwd=MD5 → {access, secret, user, latestCommunityId}; 400 on a wrong account or password. */
	private Object login(Req r) {
		Store.User u = st.userByEmail(String.valueOf(r.param("usr")));
		if (u == null || !u.md5Pwd.equalsIgnoreCase(String.valueOf(r.param("pwd")).trim())) {
			throw new ApiError(400, "帐号或密码错误");
		}
		if (!st.communities.containsKey(u.latestCommunityId) && !st.communitiesOf(u.userId).isEmpty()) {
			u.latestCommunityId = st.communitiesOf(u.userId).get(0).communityId;
		}
		Store.Token t = server.issueToken(u.userId);
		return obj("access", t.access, "secret", t.secret, "user", userJson(u, u.latestCommunityId),
				"latestCommunityId", u.latestCommunityId);
	}

	/** POST usr, nick_name, pwd, repwd (plain) → the new user, with a first community of its own. */
	private Object registerAccount(Req r) {
		String usr = r.need("usr"), nick = r.need("nick_name"), pwd = r.need("pwd");
		if (!pwd.equals(r.param("repwd"))) throw new ApiError(400, "两次密码输入不一致");
		if (st.userByEmail(usr) != null) throw new ApiError(400, "该账号已被使用");
		Store.User u = st.register(usr, ReplacementServer.md5(pwd), nick);
		return userJson(u, u.latestCommunityId);
	}

	/** POST input=email: records the reset request (no mail is sent); 404 for an unknown email. */
	private Object forgetPassword(Req r) {
		Store.User u = st.userByEmail(r.need("input"));
		if (u == null) throw new ApiError(404, "该邮箱未注册");
		st.passwordResets.add(u.email);
		return obj("email", u.email);
	}

	/** POST opwd, pwd, repwd (MD5): the old one must match. */
	private Object changePassword(Req r) {
		if (!r.user.md5Pwd.equalsIgnoreCase(r.need("opwd"))) throw new ApiError(400, "当前密码错误");
		String pwd = r.need("pwd");
		if (!pwd.equalsIgnoreCase(r.need("repwd"))) throw new ApiError(400, "两次输入的新密码不一致");
		r.user.md5Pwd = pwd.toLowerCase();
		return obj("userId", r.user.userId);
	}

	/** POST token, open=true|false: push on or off for the device. */
	private Object devicePush(Req r) {
		String token = String.valueOf(r.param("token"));
		r.user.devices.put(token, Boolean.parseBoolean(r.param("open")));
		return obj("token", token, "open", r.user.devices.get(token));
	}

	/** POST token, type: registers the device for pushes (on). */
	private Object deviceToken(Req r) {
		String token = r.need("token");
		if (!r.user.devices.containsKey(token)) r.user.devices.put(token, true);
		return obj("token", token, "open", r.user.devices.get(token));
	}

	private Map<String, Object> communityJson(Store.Community c, int userId) {
		Map<String, Object> m = obj("communityId", c.communityId, "name", c.name, "logo", "", "alias", c.name,
				"ctype", 0, "role", c.members.get(userId), "teamCount", st.teamCount(c.communityId), "memberCount",
				c.members.size(), "remainingSum", 0, "comboId", c.comboId, "createTime", String.valueOf(c.createTime),
				"uploadType", 0);
		if (c.comboId != 0) m.put("expiration", String.valueOf(c.expiration));
		return m;
	}

	/** GET → the user's communities (SwichCommunityAct's List<Community>). */
	private Object communities(Req r) {
		List<Object> list = new ArrayList<Object>();
		for (Store.Community c : st.communitiesOf(r.user.userId)) list.add(communityJson(c, r.user.userId));
		return list;
	}

	/** GET: makes the community the user's current one (what the next login answers as latestCommunityId). */
	private Object switchCommunity(Req r) {
		Store.Community c = member(r, r.intVar("cid"));
		r.user.latestCommunityId = c.communityId;
		return communityJson(c, r.user.userId);
	}

	private Store.Community member(Req r, int cid) {
		Store.Community c = st.communities.get(cid);
		if (c == null) throw new ApiError(404, "社区不存在");
		if (!c.members.containsKey(r.user.userId)) throw new ApiError(403, "不是该社区成员");
		return c;
	}

	/** GET → the current community: comboId (0 = free), createTime, counts, ctype, role, name, uploadType. */
	private Object basicInfo(Req r) {
		return communityJson(member(r, r.user.latestCommunityId), r.user.userId);
	}

	/** GET → [{userList: [users]}] (List<Contact>): each user with the pinyin of the nickname, in pinyin order. */
	private Object communityMembers(Req r) {
		Store.Community c = member(r, r.intVar("cid"));
		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
		for (Integer id : c.members.keySet()) {
			Map<String, Object> u = userJson(st.users.get(id), c.communityId);
			u.put("pinyin", pinyin(st.users.get(id).nickName));
			users.add(u);
		}
		users.sort(Comparator.comparing(u -> (String) u.get("pinyin")));
		List<Object> groups = new ArrayList<Object>();
		groups.add(obj("userList", users));
		return groups;
	}

	/** Lower-case toneless pinyin of the Chinese characters, the rest lower-cased as it is: "张三A" → "zhangsana". */
	static String pinyin(String s) {
		HanyuPinyinOutputFormat f = new HanyuPinyinOutputFormat();
		f.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		f.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		for (char ch : String.valueOf(s).toCharArray()) {
			String[] p = null;
			try {
				p = PinyinHelper.toHanyuPinyinStringArray(ch, f);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// not reached with this format
			}
			sb.append(p != null && p.length > 0 ? p[0] : String.valueOf(Character.toLowerCase(ch)));
		}
		return sb.toString();
	}

	/** GET → [{"<communityId>": unread}] for each community of the user. */
	private Object unreadCounts(Req r) {
		List<Object> list = new ArrayList<Object>();
		for (Store.Community c : st.communitiesOf(r.user.userId)) {
			list.add(obj(String.valueOf(c.communityId), st.unreadCount(r.user.userId, c.communityId)));
		}
		return list;
	}

	private Store.User user(int uid) {
		Store.User u = st.users.get(uid);
		if (u == null) throw new ApiError(404, "用户不存在");
		return u;
	}

	/** GET → the user (nickName, email, avatar, ...). */
	private Object userInfo(Req r) {
		return userJson(user(r.intVar("uid")), r.user.latestCommunityId);
	}

	/** GET ?communityId= → PersonInfo {profile, experience}: every value a string, phones "0" when empty. */
	private Object personInfo(Req r) {
		Store.User u = user(r.intVar("uid"));
		return obj("profile", profile(u), "experience", obj("organization", value(u, "organization"), "address",
				value(u, "organizationAddress")));
	}

	private Map<String, Object> profile(Store.User u) {
		Map<String, Object> p = obj("mobilePhone1", String.valueOf(phoneNumber(u.phone)), "mobilePhone2",
				String.valueOf(phoneNumber(value(u, "mobilePhone2"))));
		for (String f : PROFILE_FIELDS) p.put(f, value(u, f));
		if (u.profile.containsKey("birthday")) p.put("birthday", u.profile.get("birthday"));
		return p;
	}

	private static String value(Store.User u, String field) {
		String v = u.profile.get(field);
		return v == null ? "" : v;
	}

	/** POST nickName, communityId, mobilePhone1 → the updated user. */
	private Object editProfile(Req r) {
		r.user.nickName = r.need("nickName");
		String phone = r.param("mobilePhone1");
		r.user.phone = phone == null ? "" : phone.trim();
		r.user.updateTime = System.currentTimeMillis();
		return userJson(r.user, r.user.latestCommunityId);
	}

	/** POST multipart hfile_person: the new avatar, served under /avatar + the user's avatar path. */
	private Object uploadAvatar(Req r) {
		Part p = r.files.get("hfile_person");
		if (p == null || p.data.length == 0) throw new ApiError(400, "没有头像文件");
		r.user.avatar = p.data;
		r.user.avatarType = p.contentType;
		r.user.updateTime = System.currentTimeMillis();
		return obj("avatar", Store.avatarPath(r.user.userId));
	}

	/** POST content, phone (optional): stores the feedback. */
	private Object feedback(Req r) {
		Store.Feedback f = new Store.Feedback();
		f.userId = r.user.userId;
		f.communityId = r.user.latestCommunityId;
		f.content = r.need("content");
		f.phone = r.param("phone");
		st.feedback.add(f);
		return obj("content", f.content);
	}
}
