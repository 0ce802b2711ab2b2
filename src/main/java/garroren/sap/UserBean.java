/*
 * Holds the user attributes returned by the sign-on service. IAccount.setUserBean fills it by
 * matching the reply's keys to these fields, and a field stays null when its key is absent. The
 * accessors only pass values through, with no checks.
 */
package garroren.sap;

public class UserBean {
	/**
	 * 用户在接入版AAAAServer的账号且对应IC卡唯一。
	 */
	private String userID;
	/**
	 * 用户在AAAAServer默认的用户名。
	 */
	private String defaultUserName;
	/**
	 * 用户在接入版AAAAServer的用户名，进行有效登录用户维护后将为有效姓名。
	 */
	private String appUserName;
	/**
	 * 用户在接入版AAAAServer的密码。
	 */
	private String appPassWord;
	/**
	 * 用户邮件。
	 */
	private String mail;
	/**
	 * 用户固话。
	 */
	private String telephone;
	/**
	 * 用户默认单位。
	 */
	private String unit;
	/**
	 * 用户部门
	 */
	private String organize;

	/**
	 * Filled from the AppPassWord key of the login reply, stored as received.
	 */
	public String getAppPassWord() {
		return appPassWord;
	}

	public void setAppPassWord(String appPassWord) {
		this.appPassWord = appPassWord;
	}

	public String getAppUserName() {
		return appUserName;
	}

	public void setAppUserName(String appUserName) {
		this.appUserName = appUserName;
	}

	public String getDefaultUserName() {
		return defaultUserName;
	}

	public void setDefaultUserName(String defaultUserName) {
		this.defaultUserName = defaultUserName;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getOrganize() {
		return organize;
	}

	public void setOrganize(String organize) {
		this.organize = organize;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * Filled from the UserID key of the login reply.
	 */
	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

}
