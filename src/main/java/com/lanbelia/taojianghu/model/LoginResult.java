package com.lanbelia.taojianghu.model;

/**
 * badPassword and description only mean something when success is false.
 */
public class LoginResult {

	/**
	 * true if the login succeed
	 */
	public boolean success;

	/**
	 * true if the login failed because of wrong password
	 */
	public boolean badPassword;

	/**
	 * the reason why the login failed
	 */
	public String description;

}
