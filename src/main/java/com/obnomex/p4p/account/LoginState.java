/*
 * Base for login sessions that also act as document resolvers. Registered sessions live in the
 * shared sessions map keyed by session id, guarded by synchronizing on the map. syncStatus asks
 * the subclass's checkStatus, then registers or removes the session, its ScheduleCache listener
 * and its stored dates. getActiveSessions decides validity from loginDate and checkDate: a login
 * counts for 24 hours, after which a 7-day grace window runs from checkDate.
 */
package com.obnomex.p4p.account;

import android.util.Log;
import android.util.SparseArray;

import com.obnomex.analytics.Analytics;
import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public abstract class LoginState implements Resolver {

	public final static SparseArray<LoginState>	sessions;
	
	static {
		sessions=new SparseArray<LoginState>();
	}

	private Date		loginDate;
	private Date		checkDate;
	private int			sessionId;
	protected boolean	loggedIn;
	protected String	message;

	public final static List<LoginState> getActiveSessions() {
		ArrayList<LoginState>	retVal;
		LoginState				s;
		Date					cd;
		long					d1;
		long					d2;
		boolean					fl;
		
		retVal=new ArrayList<LoginState>();
		synchronized(sessions) {
			for (int i=0;i<sessions.size();++i) {
				s=sessions.get(sessions.keyAt(i));
				if (s.loginDate!=null) {
					fl=true;
					cd=DeviceSettings.getInstance().getCurrentDate();
					d1=cd.getTime()-s.loginDate.getTime();
					// 24*60*60*1000 is 86,400,000 ms, one day. A non-positive age also lands here,
					// so a clock set before the login date starts the grace period as well.
					if ((d1<=0) || (d1>=24*60*60*1000)) {
						if (s.checkDate==null) {
							s.checkDate=DeviceSettings.getInstance().getCurrentDate();
							s.saveState();
						} else {
							d2=DeviceSettings.getInstance().getCurrentDate().getTime()-s.checkDate.getTime();
							// After the first stamp, the session stays active only while 0 < now -
							// checkDate < 604,800,000 ms (7 days).
							fl=(d2>0) && (d2<(7*24*60*60*1000));
						}
					}
				} else {
					fl=false;
				}
				if (fl) {
					retVal.add(s);
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Registers each active session as a listener on the given cache; returns false when there are
	 * none.
	 */
	public final static boolean dispatchActive(ScheduleCache ic) {
		List<LoginState>	sl;
		
		sl=getActiveSessions();
		if (sl.isEmpty()) {
			return false;
		}
		for (LoginState s:sl) {
			ic.addListener(s);
		}
		return true;
	}
	
	public final static List<LoginState> getAll() {
		ArrayList<LoginState>	retVal;
		
		retVal=new ArrayList<LoginState>();
		synchronized(sessions) {
			for (int i=0;i<sessions.size();++i) {
				retVal.add(sessions.get(sessions.keyAt(i)));
			}
		}
		return retVal;
	}
	
	protected abstract int checkStatus();
	protected abstract String getUserName();
	protected abstract Date getLoginDate();
	
	/**
	 * For sessionId 3 the cache key is 10003.
	 */
	private final int getSessionKey() {
		return 10000+this.sessionId;
	}
	
	/**
	 * Gathers ids of publications whose document this session accepts, and an error keeps only
	 * what was gathered so far. Sends the flag, the ids as JSON, the login time in seconds (0 if
	 * none) and the user name ("" if none), then clears loggedIn.
	 */
	private final void reportLogin() {
		JSONArray		l;
		String			s;
		Date			ld;
		String			un;
		long			time;
		
		l=new JSONArray();
		try {
			for (Publication issue:App.getInstance().getAppState().getMessages().publications) {
				if (this.accepts(issue.getDocument())) {
					l.put(issue.getId());
				}
			}
		} catch (Throwable t) {
		}
		
		ld=this.getLoginDate();
		un=this.getUserName();
		App.getInstance();
		
		s=l.toString();
		time=(ld==null)?0:ld.getTime()/1000;
		if (un==null) {
			un="";
		}
		Analytics.getInstance().trackEventWithParams("login", loggedIn?1:0, s, time, un);
		
		this.loggedIn=false;
	}
	
	/**
	 * Stores 16 bytes, the login and check times as longs with 0 for null, under getSessionKey;
	 * returns the cache's save result, or false on any error.
	 */
	private final boolean saveState() {
		boolean			retVal;
		ScheduleCache	ic;
		byte[]			data;
		DataOutputStream s;
		ByteArrayOutputStream out;
		int				key;
		
		retVal=false;
		try {
			ic=App.getInstance().getIssueManager();
			key=this.getSessionKey();
			
			out=new ByteArrayOutputStream();
			s=new DataOutputStream(out);
			
			s.writeLong(this.loginDate==null?0:this.loginDate.getTime());
			s.writeLong(this.checkDate==null?0:this.checkDate.getTime());
			
			data=out.toByteArray();
			ic.putData(key, data);
			retVal=ic.save();
		} catch (Throwable t) {
			retVal=false;
		}
		return retVal;
	}
	
	public final int syncStatus() {
		int				status;
		LoginState		c;
		int				cnt;
		
		this.message=null;
		
		//check status with retries
		status=LoginStatus.CHECK_FAILED;
		// Up to three attempts with a 5-second sleep after each failure, including the last, so
		// the caller can be blocked for about 15 seconds.
		for (int i=0;i<3;++i) {
			status=this.checkStatus();
			if (status!=LoginStatus.CHECK_FAILED) {
				break;
			}
			try {
				Thread.sleep(5000);
			} catch (Throwable t) {
			}
			Log.e("ExtAbo","check retry "+(i+1));
		}
		
		//process answer
		switch (status) {
		case LoginStatus.LOGGED_IN:
			this.loginDate=DeviceSettings.getInstance().getCurrentDate();
			this.checkDate=null;
			synchronized(sessions) {
				// Another instance under the same id is replaced and its listener detached, so
				// only one object per id stays registered.
				c=sessions.get(this.sessionId);
				if (c==null) {
					sessions.put(this.sessionId, this);
				} else if (c!=this) {
					sessions.remove(this.sessionId);
					sessions.put(this.sessionId, this);
					App.getInstance().getIssueManager().removeListener(c);
				}
				App.getInstance().getIssueManager().addListener(this);
			}
			this.saveState();
			App.getInstance().broadcastDocAccessUpdated();
			this.reportLogin();
			break;
		case LoginStatus.CHECK_FAILED:
			// The first failed check after a login starts the grace window that getActiveSessions
			// measures.
			if (this.loginDate!=null && this.checkDate==null) {
				this.checkDate=DeviceSettings.getInstance().getCurrentDate();
				this.saveState();
			}
			break;
		case LoginStatus.LOGGED_OUT:
			synchronized(sessions) {
				c=sessions.get(this.sessionId);
				sessions.remove(this.sessionId);
				if (c!=null) {
					App.getInstance().getIssueManager().removeListener(c);
				}
				
				//remove stored session state
				{
					ScheduleCache	ic=App.getInstance().getIssueManager();
					if (ic != null) {
						ic.removeData(this.getSessionKey());
						ic.save();
					}
				}
			}
			App.getInstance().broadcastDocAccessUpdated();
			// The logout event is sent only while loggedIn is false, and reportLogin always resets
			// it to false.
			if (!this.loggedIn) {
				App.getInstance();
				cnt=0;
				Analytics.getInstance().trackEventWithParams("logout", cnt);
			}
			break;
		}
		
		return status;
	}
	
	/**
	 * Returns false only when logged in, with no grace period started and a login age from 0 to
	 * 86,400,000 ms inclusive; every other state needs a check.
	 */
	public final boolean needsRecheck() {
		long	d;
		
		if (loginDate!=null && checkDate==null) {
			d=DeviceSettings.getInstance().getCurrentDate().getTime()-loginDate.getTime();
			return (d<0) || (d>24*60*60*1000);
		}
		
		return true;
	}

}
