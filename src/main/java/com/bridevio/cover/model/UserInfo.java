/*
 * Mutable holder for a user's nickname and string id.
 */
package com.bridevio.cover.model;

public class UserInfo {
	public String nickname;
	public String id;
}
