/*
 * Carries one OTP setting as plain strings: a flag, a secret key, a server time, an OTP URL, an
 * expiry time, a time-sync URL and a message type. Each value has a getter and a setter, and the
 * fields are also public, so callers can read and write them directly.
 */
package com.velrinix.motpkey.common.config;

public class OTP_set {
	
	public String otp_flag = null;
	public String secret_key = null ;
	public String server_time = null;
	public String otp_url = null ;
	public String expire_time = null;
	public String time_sync_url = null ;
	public String message_type = null;

	/**
	 * Only otp_flag is set here, and every other field stays null until a setter or direct
	 * assignment fills it.
	 */
	public OTP_set(String otp_flag){
		this.otp_flag = otp_flag;
	}
	
	public String getOtp_flag() {
		return otp_flag;
	}
	public void setOtp_flag(String otp_flag) {
		this.otp_flag = otp_flag;
	}
	/**
	 * This pair and getSecret_key/setSecret_key both read and write the same secret_key field, so
	 * a value set through either pair is returned by both getters.
	 */
	public String getSecret_Key() {
		return secret_key;
	}
	public void setSecret_Key(String secret_key) {
		this.secret_key = secret_key;
	}
	public String getServer_time() {
		return server_time;
	}
	public void setServer_time(String server_time) {
		this.server_time = server_time;
	}
	public String getOtp_url() {
		return otp_url;
	}
	public void setOtp_url(String otp_url) {
		this.otp_url = otp_url;
	}

	public String getTime_sync_url() {
		return time_sync_url;
	}
	public void setTime_sync_url(String time_sync_url) {
		this.time_sync_url = time_sync_url;
	}
	public String getSecret_key() {
		return secret_key;
	}
	public void setSecret_key(String secret_key) {
		this.secret_key = secret_key;
	}
	public String getExpire_time() {
		return expire_time;
	}
	public void setExpire_time(String expire_time) {
		this.expire_time = expire_time;
	}
	public String getMessage_type() {
		return message_type;
	}
	public void setMessage_type(String message_type) {
		this.message_type = message_type;
	}
	
}
