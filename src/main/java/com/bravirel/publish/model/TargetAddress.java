/*
 * Pairs a JSON address record with a flag marking it as history; the flag starts false and the
 * record stays null until set.
 */
package com.bravirel.publish.model;

import org.json.JSONObject;

public class TargetAddress {
	
	private boolean isHistory = false;
	private JSONObject addressInfo;
	
	public boolean isHistory() {
		return isHistory;
	}
	public void setHistory(boolean isHistory) {
		this.isHistory = isHistory;
	}
	public JSONObject getAddressInfo() {
		return addressInfo;
	}
	public void setAddressInfo(JSONObject addressInfo) {
		this.addressInfo = addressInfo;
	}
}
