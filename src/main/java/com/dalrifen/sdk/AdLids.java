/*
 * Holds an in-memory map from an integer ad type to an identifier string, plus an app id with a
 * getter and setter. putLid replaces any earlier value for the same type, and getLid returns null
 * for a type that was never put.
 */
package com.dalrifen.sdk;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 用来存储广告语标识
 * @ClassName: AdLids
 */
@SuppressLint("UseSparseArrays")
public class AdLids implements Serializable {

	private Map<Integer, String> mapOid;
	private String smAppId;

	public AdLids() {
		if (mapOid == null) {
			mapOid = new HashMap<Integer, String>();
		}
	}

	void putLid(int type, String oid) {
		try {
			mapOid.put(type, oid);
		} catch (Exception exp) {
		}
	}

	String getLid(int type) {
		String oid = null;
		try {
			oid = mapOid.get(type);
		} catch (Exception exp) {
		} 
		return oid;
	}

	public String getSmAppId() {
		return smAppId;
	}

	public void setSmAppId(String smAppId) {
		this.smAppId = smAppId;
	}

}
