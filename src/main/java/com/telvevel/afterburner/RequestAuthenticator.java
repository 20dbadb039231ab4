/*
 * Authenticator that answers every password request with a fixed user name and the key given to
 * the constructor.
 */
package com.telvevel.afterburner;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class RequestAuthenticator extends Authenticator 
{
	private String key = "";
	
	public RequestAuthenticator (String key) 
	{  
		this.key = key; 
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{ 
		String username = "MSIAfterburner";
		return new PasswordAuthentication(username, key.toCharArray()); 
	}
}
