package com.allenex.model;

/**
 * 登录用户
 */
public class User {

	private static User instance;

	private int userID_m;
	private String userName;
	private String passWord;
	private String idCard;
	private String realName;

	public static synchronized User getInstance() {
		if (instance == null) {
			instance = new User();
		}
		return instance;
	}

	public int getUserID_m() {
		return userID_m;
	}

	public void setUserID_m(int userID_m) {
		this.userID_m = userID_m;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}
}
