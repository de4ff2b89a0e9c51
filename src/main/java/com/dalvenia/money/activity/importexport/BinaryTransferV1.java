package com.dalvenia.money.activity.importexport;

import java.io.Serializable;
import java.util.Map;

public class BinaryTransferV1 implements Serializable{
	/**
	 * SharedPreferences from which extract extra data
	 */
	public Map<String, ?> preferences;
	/**
	 * database file version
	 */
	public int dbVersion;
	/**
	 * The entire database byte-content
	 */
	public byte[] database;
	
	@Override
	public String toString() {
		return "BinaryTransferV1{" +
				"preferences=" + preferences +
				", database=" + database +
				'}';
	}
}
