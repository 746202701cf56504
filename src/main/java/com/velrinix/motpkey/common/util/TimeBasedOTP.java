package com.velrinix.motpkey.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TimeBasedOTP {
	/**
	 * Index n holds 10^n and limits the OTP to n digits, so returnDigits must be 0 to 8.
	 */
	private final static int[] DIGITS_POWER
	// 0 1 2 3 4 5 6 7 8
	= {1,10,100,1000,10000,100000,1000000,10000000,100000000 };

	private static byte[] hmac_sha(String crypto, byte[] keyBytes,
			byte[] text){
		
		try {
			Mac hmac = Mac.getInstance(crypto);
			SecretKeySpec macKey =
					new SecretKeySpec(keyBytes, "RAW");
			hmac.init(macKey);
			return hmac.doFinal(text);
		} catch (GeneralSecurityException gse) {
			throw new UndeclaredThrowableException(gse);
		}
	}


    
    /**
     * The "10" prefix keeps leading zero bytes, and the first byte is dropped afterwards. E.g.
     * "00FF" -> 0x1000FF -> {0x10,0x00,0xFF} -> {0x00,0xFF}. An odd-length hex string acts as if a
     * '0' were put in front.
     */
    private static byte[] hexStr2Bytes(String hex){

    	// Adding one byte to get the right conversion
    	// Values starting with "0" can be converted
        byte[] bArray = new BigInteger("10" + hex,16).toByteArray();

    	// Copy all the REAL bytes, not the "first"
        byte[] ret = new byte[bArray.length - 1];

        for (int i = 0; i < ret.length; i++)
            ret[i] = bArray[i+1];
    	return ret;
    }
    
    /**
     * This method generates a TOTP value for the given
     * set of parameters.
     *
     * @param key           the shared secret, HEX
     *                      encoded
     * @param time          a value that reflects a time
     * @param returnDigits  number of digits to return
     *
     * @return              a numeric String in base 10
     *                      that includes
     *                      returnDigits digits
     */
    private static String generateTOTP(String key,
                                       String time,
                                       String returnDigits){
    	
    	return generateTOTP(key, time, returnDigits, "HmacSHA1");
    }

    private static String generateTOTP256(String key,
            String time,
            String returnDigits){

    	return generateTOTP(key, time, returnDigits, "HmacSHA256");
    }
    
    private static String generateTOTP512(String key,
            String time,
            String returnDigits){

    	return generateTOTP(key, time, returnDigits, "HmacSHA512");
    }
    
        
    /**
     * This method generates a TOTP value for the given
     * set of parameters.
     *
     * @param key           the shared secret, HEX
     *                      encoded
     * @param time          a value that reflects a time
     * @param returnDigits  number of digits to return
     * @param crypto        the HMAC algorithm to use
     *
     * @return              a numeric String in base 10
     *                      that includes
     *                      returnDigits digits
     */
    private static String generateTOTP(String key,
                                       String time,
                                       String returnDigits,
                                       String crypto){
        // Integer.decode also accepts "0x" and "#" prefixes. A value above 8 throws when it
        // indexes DIGITS_POWER.
        int codeDigits = Integer.decode(returnDigits).intValue();
        String result = null;


        // Using the counter
        // First 8 bytes are for the movingFactor
        // Compliant with base RFC 4226 (HOTP)
        while (time.length() < 16 )
            time = "0" + time;

        // Get the HEX in a Byte[]
        byte[] msg = hexStr2Bytes(time);
        byte[] k = hexStr2Bytes(key);
        byte[] hash = hmac_sha(crypto, k, msg);

        // put selected bytes into result int
        int offset = hash[hash.length - 1] & 0xf;

        int binary =
            ((hash[offset] & 0x7f) << 24) |
            ((hash[offset + 1] & 0xff) << 16) |
            ((hash[offset + 2] & 0xff) << 8) |
            (hash[offset + 3] & 0xff);

        int otp = binary % DIGITS_POWER[codeDigits];

        result = Integer.toString(otp);
        // Pads on the left with zeros, e.g. otp 42 with 8 digits becomes "00000042".
        while (result.length() < codeDigits) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * The PIN's bytes as hex are the HMAC key. The result is an 8-digit HMAC-SHA256 code over
     * 60-second steps counted from the Unix epoch. It returns null for an empty PIN or when
     * generation throws.
     */
    public static String getOTPString(Context p_context, String strPin){
    	String strOtp = null;
    	String secret = StringToHex(strPin);
    	if(TextUtils.isEmpty(secret)){
    		return secret;
    	}

        String T0 = "0";
        // Example: 1,700,000,000 s / 60 = 28,333,333 = 0x1B05515, padded to "0000000001B05515",
        // which is the 8-byte counter.
        String unixTime = Long.toHexString((System.currentTimeMillis()/1000-Long.valueOf(T0))/60).toUpperCase();
        while (unixTime.length() < 16 )
        	unixTime = "0" + unixTime;

        try {
			strOtp = TimeBasedOTP.generateTOTP(secret, unixTime, "8", "HmacSHA256"); // time based, SHA256
			Log.d("MOTP", "TimeBasedOTP : strOtp generated");

		} catch (Exception e) {
		    Log.d("MOTP", "TimeBasedOTP : Exception - " + e.getMessage());
		}

    	return strOtp;
    }

    /**
     * Same code as above, but time_range seconds are taken off the clock first. Values of 60 or
     * less, including negative ones, are ignored.
     */
    public static String getOTPString(Context p_context, String strPin, long time_range){
    	String strOtp = null;
    	String secret = StringToHex(strPin);
    	if(TextUtils.isEmpty(secret)){
    		return secret;
    	}

        String T0 = "0";
        
        Log.d("MOTP", "TimeBasedOTP : time_range - " + time_range);
        
        long millis = System.currentTimeMillis();

        long client_time  = TimeUnit.MILLISECONDS.toSeconds(millis);
        Log.d("MOTP", "TimeBasedOTP : client Time - "+client_time);
        if(time_range > 60) {
            // E.g. time_range 120 moves the counter back two steps of 60 s.
            client_time = client_time - time_range;
            Log.d("MOTP", "TimeBasedOTP : changed client Time - "+client_time);
        }

        String unixTime = Long.toHexString((client_time-Long.valueOf(T0))/60).toUpperCase();
    
        while (unixTime.length() < 16 )
        	unixTime = "0" + unixTime;

        try {
			strOtp = TimeBasedOTP.generateTOTP(secret, unixTime, "8", "HmacSHA256"); // time based, SHA256
			Log.d("MOTP", "TimeBasedOTP : strOtp generated");

		} catch (Exception e) {
		    Log.d("MOTP", "TimeBasedOTP : Exception - " + e.getMessage());
		}

    	return strOtp;
    }
    
    /**
     * Returns null for null or "". Bytes use the platform default charset. Integer.toHexString
     * drops leading zeros, so a byte below 0x10 gives one digit. ASCII digits give two each, e.g.
     * "1234" -> "31323334".
     */
    private static String StringToHex(String str){
    	StringBuffer sb = new StringBuffer();
    	if(TextUtils.isEmpty(str)){
    		return null;
    	}
    	
    	byte[] byt = str.getBytes();
    	for (int i = 0; i < byt.length; i++) {
			sb.append(Integer.toHexString(byt[i] & 0xFF));
		}
    	return sb.toString();
    }
}
