/*
 * Declares the credential side shared by social services: registering login-state listeners,
 * reading, clearing and checking stored credentials, and starting an authentication request whose
 * result goes to a callback.
 */
package com.evtelor.spark.social;

import com.evtelor.spark.util.ContentUpdateListener;

import java.beans.PropertyChangeListener;
import java.util.Map;

/***********************************************************************
 * Interface for all social APIs, pretty much credential management
 **********************************************************************/
public interface SocialAPI
{

	public void addListener(PropertyChangeListener listener);
	
	public void removeListener(PropertyChangeListener listener);
	
	public void clearCredentials();
	
	public Map<String, String> getCredentials();
	
	public boolean isAuthenticated();
	
	public void authenticate(ContentUpdateListener callback, String email, String password, boolean tellMyFriends, boolean likeSpark);
}
