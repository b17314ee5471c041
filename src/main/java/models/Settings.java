package models;

import utils.EncryptUtil;

/**
 * The content of settings.json. The password is kept as the Base64 AES text that
 * EncryptUtil.encrypt makes, never as plain text.
 */
public class Settings	{
	
	private boolean requestPassword;
	
	private String password;
	
	private String language;
	
	public Settings(boolean requestPassword, String password)	{
		
		this.requestPassword = requestPassword;
		this.password = password;
		
	}
	
	public boolean isRequestPassword() {
		return requestPassword;
	}

	public void setRequestPassword(boolean requestPassword) {
		this.requestPassword = requestPassword;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The saved password as plain text, or null when none is saved.
	 */
	public String getDecryptPassword() {
		return EncryptUtil.decrypt(password);
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

}
