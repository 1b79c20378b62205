// Stand-in for the Facebook SDK 3 graph user: the signed-in account's fields.
package com.facebook.model;

public interface GraphUser {
	String getId();

	String getUsername();

	String getName();

	String getLastName();

	Object getProperty(String key);
}
