package com.bridevio.cover.model;

/**
 * 职业: the id and name of one career_list entry.
 */
public class Jobs {
	private String id;
	private String career_name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCareer_name() {
		return career_name;
	}

	public void setCareer_name(String career_name) {
		this.career_name = career_name;
	}
}
