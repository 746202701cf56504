/*
 * Holds the app's shared constants as static final fields: its tag, package name and data paths,
 * request action names, map keys, Y/N and YES/NO flags, result codes, time choices and timing
 * values. Nothing here runs logic, so other classes read these values directly.
 */
package com.velrinix.motpkey.common.config;

public class MOTPConfig {

	public static final String TAG = "MOTP";
	public static final String MOTP_PKG = "com.velrinix.motpkey";
	public static final String UPDATE_URL = "https://10.10.20.39/down/mCUVIC.apk";
	/**
	 * Built from MOTP_PKG and ending in a slash, so a file name can be appended directly, as
	 * PROPERTIY_FILE does with "property".
	 */
	public static final String CONFIG_FILE_DIR =  "/data/data/" + MOTP_PKG+"/";
	public static final String PROFILE_DIR = "/data/data/com.velrinix.motpkey/";
	public static final String PROPERTIY_FILE = "/data/data/com.velrinix.motpkey/" + "property";
	public static final String N = "N";
	public static final String Y = "Y";
	
	public static final String CREATE = "requestOTP";
	public static final String SNMS_ACT="snms.do";
	public static final String PROVISION="registerProvision";
	public static final String PIN_CODE=	"PIN_CODE";
	public static final String NO = "NO";
	public static final String YES = "YES";
	
	/**
	 * Result codes are strings rather than ints, so callers compare them as text: "0" and "-1".
	 */
	public static final String OTP_OK = "0";
	public static final String OTP_FAIL = "-1";
	
	public static final String KEY_ID = "id";
	public static final String KEY_PASSWORD = "pw";
	public static final String KEY_PROVISION = "provision";
	public static final String KEY_TIME = "expiredTime";
	public static final String KEY_FOR_MESSAGE = "message";
	public static final String KEY_IP = "ip";
	
	public static final String SERVER_ADDR = "203.0.113.10";
	public static final String HTTP_HEADER = "https://";
	
	public static final String PASSWORD_TEXT =  "********";
	
	public static final String SERVER_TIME = "SERVER_TIME";
	
	public static final String[] APP_MODE = {"admin","user"};
	//add for min
	public static final String[] TIME_MIN = {"0","1","2","3"};
	//add for sec
	public static final String[] TIME_SEC = {"00","10","20","30","40","50"};
	
	/**
	 * The durations come out as 60, 120 and 180, each a multiple of 60.
	 */
	public static final int[] TIME = {60,60*2,60*3};
	public static final int PIN_MAX_LANGTH = 4;
	public static final int EXPIRE_TIME = 60;
	public static final int OTP_DEFAULT_DELAY_TIME = 15;
	public static final int PROGRESS_GAP = 1000;
	
    public static final String AES_KEY = "AES_KEY_PLACEHOLDER";
    public static final String BLUE_COLOR = "#00C6FF";
    public static final String DEF_SET="DEF_SET";
    
	public static final String PACKAGE_NAME = "com.velrinix.motpkey";
	public static final String OTP_KEY = "OTP_KEY";
	public static final String OTP_TIME = "OTP_TIME";
}
