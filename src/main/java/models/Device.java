package models;

/**
 * What the phone learns of this computer when it answers the discovery datagram.
 */
public class Device	{
	
	private String name;
	
	private boolean hasPassword;
	
	private int version;
	
	private String platform;
	
	public void setName(String name) {
		this.name = name;
	}

	public void setHasPassword(boolean hasPassword) {
		this.hasPassword = hasPassword;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

}
