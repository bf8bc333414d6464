/*
 * Builds an access-denied message from either a plain text or an element name plus an access-level
 * name, and getMessage picks the wording.
 */
package com.quarevan.connectionserver.server;

import com.quarevan.shared.domain.configuration.elements.AccessLevel;

/**
 * User attempts something for which he/she does not have an
 * appropriate access level permission
 */

public class AccessDeniedException extends Exception 
{	
	private String m_accessDeniedElem;
	private String m_aclName;
	
	public AccessDeniedException(String accessDeniedElem, String aclName)
	{
		super();
		m_accessDeniedElem = accessDeniedElem;
		m_aclName = aclName;
	}
	
	public AccessDeniedException(String msg)
	{
		super(msg);
	}
	
	/**
	 * The plain-text form returns its message; the guest level gets the registered-users text;
	 * otherwise the element and level are named, e.g. element "Reports" and level "X" give "Access
	 * to Reports is denied for X".
	 */
	public String getMessage()
	{
		if (m_aclName == null && m_accessDeniedElem == null)
		{
			return super.getMessage();
		}
		else if (m_aclName != null && m_aclName.equals(AccessLevel.GUEST_ACCESS_LEVEL.getName()))
		{
			return "This operation is available for registered users only." +
				(m_accessDeniedElem == null || m_accessDeniedElem.length() <= 0 ? "" : 
					"\n(Access to " + m_accessDeniedElem + " is denied)");			
		} 
		else if (m_accessDeniedElem != null && m_accessDeniedElem.length() > 0)
		{
			return "Access to " + m_accessDeniedElem + " is denied" + 
			(m_aclName == null? "" : " for " + m_aclName);			
		}
		else
		{
			return "Access is denied";
		}
	}
}
