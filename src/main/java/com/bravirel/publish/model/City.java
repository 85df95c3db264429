/*
 * Plain data holder for one list row: numeric id, display name, sortNo used as its group letter, a
 * hot flag string, the raw server JSON and a history marker.
 */
package com.bravirel.publish.model;

import org.json.JSONObject;

/**
 * One row of the brand (city) list: id, name, index letter and its server JSON.
 */
public class City {
	private long area_id;
	private String area_name;
	/**
	 * Read by the grouped list adapter as the row's section title; may be null.
	 */
	private String sortNo;
	private String hot_city;
	private JSONObject data;
	private boolean isHistory = false;

	public void setArea_id(long area_id) {
		this.area_id = area_id;
	}

	public String getArea_name() {
		return area_name;
	}

	public void setArea_name(String area_name) {
		this.area_name = area_name;
	}

	public String getSortNo() {
		return sortNo;
	}

	public void setSortNo(String sortNo) {
		this.sortNo = sortNo;
	}

	public void setHot_city(String hot_city) {
		this.hot_city = hot_city;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public boolean isHistory() {
		return isHistory;
	}
}
