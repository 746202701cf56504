/*
 * Declares the string key names for stored properties and a set of static slots shared by the
 * whole process. The slots are a singleton reference, an input stream, a File, a Properties table,
 * two public JSONObjects, and two 144-byte buffers with a length value. Callers read and write the
 * public static fields directly, so every user sees the same buffers and objects.
 */
package com.velrinix.motpkey.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.json.JSONObject;

public class PropertyUtil {
	
// property key

	public static final String PROPERTY_SERVER = "server";

	public static final String PROPERTY_ID = "id"; 

	public static final String PROPERTY_PASSWORD = "password"; 

	public static final String PROPERTY_CHECK = "check";

	public static final String PROPERTY_CA_SERVER = "CA_server";
	
	public static final String PROPERTY_PROVISION = "provision";

	public static final String PROPERTY_IP = "ip";
	
	public static final String PROPERTY_TIME = "time";

	public static final String PROPERTY_TIME_SEC = "t_sec";
	
	public static final String PROPERTY_TIME_MIN = "t_min";
	
	private static PropertyUtil m_propertyUtil;


	private static FileInputStream m_fis;

	private FileOutputStream m_fos = null;

	private static File m_profile;

	private static Properties m_pros;

	public static JSONObject pro_conf_jo=null;
	public static JSONObject pro_jo = null;

	/**
	 * Both arrays are allocated once when the class loads and are never replaced, so their
	 * contents persist between uses by different callers.
	 */
	public static byte[] chiperText = new byte[144];// cipher text buffer
	public static byte[] plainText = new byte[144];// plain text buffer

	public static int outputTextLen;

}
