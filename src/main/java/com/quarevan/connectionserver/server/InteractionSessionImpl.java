/*
 * Holds one session's state in plain fields, filled by one of three constructors: the full form
 * for a logged-in user, a form built from a ConfigToolUser, and a timer form with only an id and a
 * domain. Accessors read and write the fields directly with no locking. A session object can be
 * attached, and its name is kept separately.
 */
package com.quarevan.connectionserver.server;

import com.quarevan.shared.domain.configuration.ConfigToolUser;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.operation.EntityIdentifier;
import com.quarevan.shared.domain.operation.IEntity;

import java.util.Date;

/**
 * An implementation of the IInteractionSession interface. 
 * Represents an interaction session between the server and the user.
 */

public class InteractionSessionImpl implements IInteractionSession 
{
  // special login name that signifies "no user" 
  public static final String GUEST_LOGIN_NAME = "BAS_Guest@@";

  private String m_id;
  private ConfigToolUser m_configToolUser;
  private EntityIdentifier m_entityId;
  private String m_domainName;
  private String m_loginName;
  private String m_accessLevel;
  private String m_locale;
  private String m_timezone;
  private String m_theme;
  private boolean m_rtl;
  private String m_versionNo;
  private boolean m_testingMode;
  private int m_timeout = 0;
  private Date m_lastRequestTime;
  private boolean m_isLocked;
  private boolean m_isInvalid;
  private boolean m_isTimer;
  private IEntity m_sessionObj;
  private String m_sessionObjName;

	/**
	 * Leaves every field at its default: null references, false flags and a timeout of 0.
	 */
	public InteractionSessionImpl() {}

  public InteractionSessionImpl(
    String id,
    EntityIdentifier entityId,
    String loginName,
    String domainName,
    String versionNo,
    String accessLevel,
    String locale,
    String timezone,
    String theme,
    boolean rtl,
    boolean testingMode,
    int timeout
    ) 
  {
    m_id = id;
    m_entityId = entityId;
    m_domainName = domainName;
    m_accessLevel = accessLevel;
    m_locale = locale;
    m_timezone = timezone;
    m_theme = theme;
    m_versionNo = versionNo;
    m_testingMode = testingMode;
    m_loginName = loginName;
    m_rtl = rtl;
    m_timeout = timeout;
  }

	/**
	 * The access level is the user's numeric ACL as text, so 3 becomes "3"; a null user throws
	 * NullPointerException at getAcl, and the locale, domain and login name stay null.
	 */
	public InteractionSessionImpl(String id, ConfigToolUser configToolUser) 
	{
		m_id = id;
		m_configToolUser = configToolUser;
		m_accessLevel = Integer.toString(m_configToolUser.getAcl());
	}

	/**
	 * The login name is the session id and the level is the admin level name; only this
	 * constructor sets isTimer to true, and no setter changes it.
	 */
	public InteractionSessionImpl(String id, String domainName, boolean testingMode) 
	{
		m_id = id;
		m_domainName = domainName;
		m_accessLevel = AccessLevel.ADMIN_ACCESS_LEVEL.getName();
		m_testingMode = testingMode;
    m_loginName = id;
    m_isTimer = true;
	}

	public String getId() 
	{
		return m_id;
	}

	public EntityIdentifier getEntity() {
		return m_entityId;
	}

	public String getAccessLevel() {
		return m_accessLevel;
	}

  public String getLocale() {
    return m_locale;
  }

  public String getTimezone() {
    return m_timezone;
  }

  public String getTheme() {
    return m_theme;
  }

  public boolean supportsRTL() {
    return m_rtl;
  }

  public int getTimeout() {
    return m_timeout;
  }

  public void setTimeout(int value) {
    m_timeout = value;
  }

  public String getLoginName() {
		return m_loginName;
	}

	public String getDomainName() {
		return m_domainName;
	}

	public String getDomainVersionNo() {
		return m_versionNo;
	}

	public boolean testingMode() {
		return m_testingMode;
	}

	public ConfigToolUser getConfigToolUser() {
		return m_configToolUser;
	}
  
	public void setConfigToolUser(ConfigToolUser user)
	{
		m_configToolUser = user;
	}

  public Date getTimeOfLastRequest() {
    return m_lastRequestTime;
  }

  public void setTimeOfLastRequest(Date time) {
    m_lastRequestTime = time;
  }

  public boolean isLocked() {
    return m_isLocked;
  }

  public void setLock(boolean on) {
    m_isLocked = on;
  }

  /**
   * Invalidation is one-way: no method clears the flag once it is set.
   */
  public void invalidate() {
    m_isInvalid = true;
  }

  public boolean isInvalid() {
    return m_isInvalid;
  }  

	public void setLoginName(String loginName) {
		m_loginName = loginName;
	}

  public boolean isTimer() {
    return m_isTimer;
  }

  public IEntity getSessionObject() {
    return m_sessionObj;
  }

  /**
   * Passing null clears the object but keeps the previous name, because the name is copied only
   * from a non-null entity.
   */
  public void setSessionObject(IEntity o) {
    m_sessionObj = o;
    if (o != null) {
      m_sessionObjName = o.getName();
    }
  }

  public String getSessionObjectName() {
    return m_sessionObjName;
  }

  /**
   * Sets the name without an object, so it may not match the attached object's name.
   */
  public void setSessionObjectName(String name) {
    m_sessionObjName = name;
  }
}
