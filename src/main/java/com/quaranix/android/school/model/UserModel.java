/*
 * Mutable holder for the signed-in user, reached through Basic.model: credentials, the
 * authentication and token strings, display name, picture URL, a count kept as text, and teacher
 * and admin flags. Tests replace the whole instance to start from a blank session.
 */
package com.quaranix.android.school.model;

/**
 * The logged-in user. The strings start empty: an empty authentication means no login.
 */
public class UserModel {
	private String authentication = "";
	private String loginName = "";
	private String loginPwd = "";
	private String token = "";
	private String realname = "";
	private String imageUrl = "";
	/**
	 * Kept as text, and the home tab shows it exactly as stored, which is what NoticeJobsTest
	 * compares against.
	 */
	private String count = "";
	/**
	 * Both role flags stay false until a setter runs.
	 */
	private boolean teacher;
	private boolean admin;

	public String getAuthentication() {
		return authentication;
	}

	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setLoginPwd(String loginPwd) {
		this.loginPwd = loginPwd;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public boolean isTeacher() {
		return teacher;
	}

	public void setTeacher(boolean teacher) {
		this.teacher = teacher;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
}
