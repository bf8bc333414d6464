/*
 * Describes one user session: its id, entity, user, access level, locale, timezone, theme, text
 * direction and domain details, plus a mutable timeout, last-request time, lock flag and invalid
 * flag.
 */
package com.quarevan.connectionserver.server;

import com.quarevan.shared.domain.configuration.ConfigToolUser;
import com.quarevan.shared.domain.operation.EntityIdentifier;

import java.util.Date;

/**
 * Represents an interaction session between the BAS and the user.
 */

public interface IInteractionSession 
{
  public String getId();
  public EntityIdentifier getEntity();
  public ConfigToolUser getConfigToolUser();
  /**
   * InteractionSessionImpl fills this with either an access-level name or a user's numeric ACL as
   * text.
   */
  public String getAccessLevel(); // hack - should be AccessLevel
  public String getLocale();
  public String getTimezone();
  public String getTheme();
  public boolean supportsRTL();
  public int getTimeout();
  public void setTimeout(int timeout);
  public String getLoginName();
  public String getDomainName();
  public String getDomainVersionNo();
  public boolean testingMode();
  public Date getTimeOfLastRequest();
  public void setTimeOfLastRequest(Date time);
  public boolean isLocked();
  public void setLock(boolean on);  
  public boolean isInvalid();
  public void invalidate();
  public boolean isTimer();
}
