package com.baidu.collector.model;

/**
 * The signed-in collector user, as UserUtil keeps it.
 */
public class UserModel {

	private String uid;
	private String username;
	private String password;
	private String account;

	/**
	 * Each getter returns its field as held, or null while the field is unset.
	 */
	public String getUid() {
		return uid;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getAccount() {
		return account;
	}
}
