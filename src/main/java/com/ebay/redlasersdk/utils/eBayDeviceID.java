/*
 * Init builds a device identifier and stores it in static state, and get_device_id returns that
 * value, or null until Init has run. Init hashes the Android ID plus a fixed prefix with SHA-1,
 * shapes 16 hash bytes as a version-5 UUID, and appends two fixed fields.
 */
package com.ebay.redlasersdk.utils;

import android.content.ContentResolver;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class eBayDeviceID {

	private static String m_device_id = null;
	
	public static String get_device_id()
	{
		return m_device_id;
	}

	public static void Init(ContentResolver cr)
	{
		String androidId = "http://android.ebay.com/" + Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);

		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new DevLogicException(e);
		}		
		byte[] sha1 = md.digest(androidId.getBytes());
		
		if (sha1.length != 20) // Precondition
			throw new DevLogicException("Bad hash produced computing device id");
		
		// The high nibble 5 in byte 6 marks UUID version 5, and top bits 10 in byte 8 mark the RFC
		// 4122 variant; hash bytes 16 to 19 are dropped.
		sha1[6] &= 0x0f; // mask off the version
		sha1[6] |= 0x50; // UUID Version 5
		sha1[8] &= 0x3f;
		sha1[8] |= 0x80;
		
		long mostSignificant = 0;
		// Packs bytes 0 to 7 big-endian into a long; the 0xFF mask keeps negative bytes from
		// sign-extending.
		for (int i = 0; i < 8; i++) { 
			mostSignificant <<= 8;
			mostSignificant ^= (sha1[i] & 0xFF); 
		}
		long leastSignificant = 0;
		for (int i = 8; i < 16; i++) {
			leastSignificant <<= 8; 
			leastSignificant ^= (sha1[i] & 0xFF);
		}
		UUID uuid = new UUID(mostSignificant, leastSignificant);

		String uuid_str = uuid.toString();
		uuid_str = uuid_str.toUpperCase();

		String country_calling_code = "1";
		String carrier_network_designation = "0";
		
		m_device_id = uuid_str + "," + country_calling_code + "," + carrier_network_designation;
	}	
}
