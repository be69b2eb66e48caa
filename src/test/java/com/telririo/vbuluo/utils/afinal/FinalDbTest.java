/*
 * Saves two User rows through FinalDb and checks that a where clause on loginUId finds exactly
 * one, and that deleteByWhere removes only that one. It runs under a plain Application rather than
 * one named in the manifest.
 */
package com.telririo.vbuluo.utils.afinal;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.telririo.vbuluo.model.User;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FinalDbTest {

	private static User user(int loginUId, String nickName) {
		User u = new User();
		u.setLoginUId(loginUId);
		u.setNickName(nickName);
		return u;
	}

	@Test
	public void savedUsersAreFoundAndDeletedByWhere() {
		FinalDb db = FinalDb.create(RuntimeEnvironment.getApplication(), "vbuluo2", false, 231, null);
		db.save(user(7, "张三"));
		db.save(user(8, "李四"));

		List<User> found = db.findAllByWhere(User.class, "loginUId =7");
		assertEquals(1, found.size());
		assertEquals("张三", found.get(0).getNickName());

		db.deleteByWhere(User.class, "loginUId =7");
		// findAll with no condition returns every remaining row, so a single "李四" proves that only
		// loginUId 7 was deleted.
		List<User> left = db.findAll(User.class);
		assertEquals(1, left.size());
		assertEquals("李四", left.get(0).getNickName());
	}
}
