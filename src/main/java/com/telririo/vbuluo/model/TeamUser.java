package com.telririo.vbuluo.model;

import com.telririo.vbuluo.utils.afinal.annotation.sqlite.Table;

/**
 * A team member as the member list gives it, kept in the "teamuser" table: a User (the member
 * screens hand it on as one) whose role is the role in the team (9 creator, 6 admin, 3 member);
 * loginUId marks which logged-in account saved the row.
 */
@Table(name = "teamuser")
public class TeamUser extends User {
	private static final long serialVersionUID = 1L;
}
