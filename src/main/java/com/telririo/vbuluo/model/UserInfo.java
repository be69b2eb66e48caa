package com.telririo.vbuluo.model;

import java.io.Serializable;

/**
 * The user who evaluated a task (Task's evaluater). No caller reads a member of it yet.
 */
public class UserInfo implements Serializable {

}
