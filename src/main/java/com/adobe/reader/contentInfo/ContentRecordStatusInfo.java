/*
 * Tracks the reading status of one ContentRecord and turns it into display text. checkStatus
 * derives the status from the record's existence, expiry, loan, new and done flags.
 * setStatusWithRetCode maps an RMSDK return code onto a status, and on expiry also stores that
 * fact in the record's private data. getStatus rebuilds the text from the current status on every
 * call, and borrowed, reading and done records get a time-left text based on the record's
 * expiration time. A static list of status strings is filled once, by the first instance, and
 * shared by all instances.
 */
package com.adobe.reader.contentInfo;

import com.adobe.reader.ReaderApp;
import com.adobe.reader.rmsdk.RMSDK_API;
import com.adobe.reader.rmsdk.Types;

import java.util.ArrayList;

import no.quarivik.ebok.R;

public class ContentRecordStatusInfo
{
    private static final long SECONDS_IN_HOUR = 60 * 60;
    private static final long SECONDS_IN_DAY = 60 * 60 * 24;
    
    /**
     * Each numVal equals the constant's position, 0 through 8.
     */
    public enum RECORD_STATUS
    {
    	RS_MISSING(0),
        RS_EXPIRED(1),
        RS_BORROWED(2),
        RS_NEW(3),
        RS_READING(4),
        RS_DONE(5),
        RS_ERRORS(6),
        RS_ACSM(7),
        RS_FULFILLED(8);
        
        private int numVal;
        
        RECORD_STATUS(int numVal) 
        {
            this.numVal = numVal;
        }
        
        public int getNumVal()
        {
            return numVal;
        }
    }
    
	private ContentRecord mParentRecord;
	/**
	 * Static so the resource lookups run once per process; initialize returns early once the list
	 * is set.
	 */
	private static ArrayList<String> mStatusStringArray;

	private String mStatusString;
	private RECORD_STATUS mStatus;
	
	/**
	 * The status stays null until checkStatus, a status setter or a return code sets it. While it
	 * is null, the generated text is an empty string.
	 */
	ContentRecordStatusInfo(ContentRecord parent)
	{
		mParentRecord = parent;
		initialize();
	}
	
	private void initialize()
	{
		if (mStatusStringArray != null)
		{
			return;
		}
		mStatusStringArray = new ArrayList<String>();
		
		// status strings in the order of RECORD_STATUS
        String statusStringMissing = ReaderApp.getAppContext().getString(R.string.STRING_MISSING);
        String statusStringExpired = ReaderApp.getAppContext().getString(R.string.STRING_EXPIRED);
        String statusStringBorrowed = ReaderApp.getAppContext().getString(R.string.STRING_BORROWED);
        String statusStringNew = ReaderApp.getAppContext().getString(R.string.STRING_NEW);
        String statusStringReading = ReaderApp.getAppContext().getString(R.string.STRING_READING);
        String statusStringDone = "";
        String statusStringError = ReaderApp.getAppContext().getString(R.string.STRING_BOOK_STATUS_ERRORS);
        String statusStringACSM = ReaderApp.getAppContext().getString(R.string.STRING_BOOK_STATUS_ACSM);
        
		mStatusStringArray.add(statusStringMissing);
		mStatusStringArray.add(statusStringExpired);
		mStatusStringArray.add(statusStringBorrowed);
		mStatusStringArray.add(statusStringNew);
		mStatusStringArray.add(statusStringReading);
		mStatusStringArray.add(statusStringDone);
		mStatusStringArray.add(statusStringError);
		mStatusStringArray.add(statusStringACSM);
		
	}
	
	/**
	 * Any text passed earlier to setStatus(String) is overwritten here.
	 */
	public String getStatus()
	{
		
		// regenerate the status string from the current status before returning it
		setStatus(generateStatusString());
		return mStatusString;
		
	}

	/**
	 * Setting the enum also refreshes the cached text at once.
	 */
	public void setStatus(RECORD_STATUS status)
	{
		mStatus = status;
		setStatus(generateStatusString());
	}
	public void setStatus(String newStatus)
	{
		mStatusString = newStatus;
	}
	
	/**
	 * Missing, expired, errors, new and ACSM map to fixed strings. Borrowed, reading and done use
	 * the time-left text. RS_FULFILLED or a null status gives an empty string.
	 */
	private String generateStatusString()
	{
		String statusString = "";
		
	 	if (mStatus == RECORD_STATUS.RS_MISSING) 
		{
			statusString = ReaderApp.getAppContext().getString(R.string.STRING_BOOK_STATUS_MISSING);
		}
	 	else if (mStatus == RECORD_STATUS.RS_EXPIRED)
		{
			statusString = ReaderApp.getAppContext().getString(R.string.STRING_BOOK_STATUS_EXPIRED);
		}
	 	else if (mStatus == RECORD_STATUS.RS_ERRORS) 
	 	{
	 		statusString = ReaderApp.getAppContext().getString(R.string.STRING_BOOK_STATUS_ERRORS);
		}
	 	else if ((mStatus == RECORD_STATUS.RS_BORROWED)
	 	|| 		 (mStatus == RECORD_STATUS.RS_READING)
	 	|| 		 (mStatus == RECORD_STATUS.RS_DONE)) 
		{
			statusString = generateStatusInfoStringForBook();
		}
	 	else if (mStatus == RECORD_STATUS.RS_NEW)
		{
			statusString = ReaderApp.getAppContext().getString(R.string.STRING_NEW);
		}
	 	else if (mStatus == RECORD_STATUS.RS_ACSM)
		{
			statusString = ReaderApp.getAppContext().getString(R.string.STRING_BOOK_STATUS_ACSM);
		}
		return statusString;
	}
	
	/**
	 * Text for time left on a loan. Example: 30 hours left gives 108000 s, which is 1.25 days,
	 * floored to 1, so the one-day text. 5 hours left gives 0 days and 5 hours, so the hours
	 * format plus 5. At 100 days or more only borrowed
	 * records get the loan text; others get "". An expiration time of 0 also yields "".
	 */
	private String generateStatusInfoStringForBook()
	{
		String retStr = "";	
		long nTimeLeft = 0;
		int daysLeft = 0;
		
		// expirationTime must not be null. A value of 0 ms leaves the empty text.
		long expirationTimeMSecs = mParentRecord.expirationTime().getTime();
		
		if (expirationTimeMSecs != 0)
		{
			long nTimeCurrentMSecs = System.currentTimeMillis();
			
			// Integer division truncates toward zero: 1500 ms left gives 1 s, and -1500 ms gives
			// -1 s.
			nTimeLeft = (expirationTimeMSecs - nTimeCurrentMSecs) / 1000; //// secs
			
			double dDaysLeft = ((double)nTimeLeft / (double)SECONDS_IN_DAY);
			
			// Floor rather than truncation, so any negative time, even -1 s, gives -1 day and the
			// expired text.
			daysLeft = (int) Math.floor(dDaysLeft);
			
			if (daysLeft < 0)
			{
				retStr = ReaderApp.getAppContext().getString(R.string.STRING_BOOK_STATUS_EXPIRED);
			}
			else if (daysLeft == 0)
			{
				// non-expired loan is due today
				
				double dHoursLeft = ((double)nTimeLeft / (double)SECONDS_IN_HOUR);
				
				int hoursLeft = (int) Math.floor(dHoursLeft);
				
				// Example: 7200 s is 2 hours and gets the hours format plus 2. From 3600 to 7199 s
				// gives the one-hour text, and under 3600 s the less-than-one-hour text.
				if (hoursLeft > 1 && hoursLeft < 24)
				{
					retStr = ReaderApp.getAppContext().getString(R.string.STRING_BOOK_STATUS_FORMAT_HOURS) + hoursLeft;
				}
				else if (hoursLeft == 1)
				{
					retStr = ReaderApp.getAppContext().getString(R.string.STRING_BOOK_STATUS_ONE_HOUR);
				}
				else if (hoursLeft < 1)
				{
					retStr = ReaderApp.getAppContext().getString(R.string.STRING_BOOK_STATUS_LESS_THAN_ONE_HOUR);
				}
				else
					retStr = ReaderApp.getAppContext().getString(R.string.STRING_BOOK_STATUS_DUE_TODAY);
			}
			else if (daysLeft == 1)
			{
				// non-expired loan is due tomorrow
				retStr = ReaderApp.getAppContext().getString(R.string.STRING_BOOK_STATUS_ONE_DAY);
			}
			else if (daysLeft > 1 && daysLeft < 100)
			{
				// non-expired loan is due in less than 100 days
				retStr = ReaderApp.getAppContext().getString(R.string.STRING_BOOK_STATUS_FORMAT_DAYS) + daysLeft;
			}
			else if (daysLeft > 99)
			{
				if (mStatus == RECORD_STATUS.RS_BORROWED)
				{
					// non-expired loan is due in 100 days or more
					retStr = ReaderApp.getAppContext().getString(R.string.STRING_BOOK_STATUS_LOAN);
				}
			}
		}
		
		return retStr;
	}

	/**
	 * The order sets priority: a missing file wins over expiry, expiry over a loan, and so on.
	 * Only the enum changes here; the text is refreshed on the next getStatus.
	 */
	public void checkStatus()
	{
		if (!mParentRecord.doesExist()) 
		{
			mStatus = RECORD_STATUS.RS_MISSING;
		}
		else if (mParentRecord.isExpired())
		{
			mStatus = RECORD_STATUS.RS_EXPIRED;
		}
		else if (mParentRecord.isBorrowed())
		{
			mStatus = RECORD_STATUS.RS_BORROWED;
		}
		else if (mParentRecord.isNew())
		{
			mStatus = RECORD_STATUS.RS_NEW;
		}
		else if (mParentRecord.isDone())
		{
			mStatus = RECORD_STATUS.RS_DONE;
		}
		else // not done, and not new.
		{
			mStatus = RECORD_STATUS.RS_READING;
		}
	}
	
	/**
	 * SUCCESS re-checks the record only when the status is missing or errors, so a recovered
	 * record gets its real status back. Other statuses, and codes not listed, leave the status
	 * unchanged.
	 */
	public void setStatusWithRetCode(Types.RET_CODE code)
	{
		switch (code) 
		{
			case FAILED:
			{
				mStatus = RECORD_STATUS.RS_MISSING;
				break;
			}
				
			case RET_RECORD_CORE_EXPIRED:
			{
				mStatus = RECORD_STATUS.RS_EXPIRED;
				setExpiredStatus(true);
				break;
			}
			
			case RET_RECORD_CORE_WRONG_DEVICE:
			case RET_RECORD_CORE_WRONG_DEVICE_TYPE:
			case RET_RECORD_CORE_USER_NOT_ACTIVATED:
			case RET_RECORD_HAS_FATAL_ERROR:
			case RET_RECORD_CORE_BAD_PRIVATE_LICENSE_KEY:
			case RET_RECORD_CORE_PASSHASH_NOT_FOUND:
			case RET_RECORD_CORE_NO_LOAN_TOKENS_FOUND:
			{
				mStatus = RECORD_STATUS.RS_ERRORS;
				break;
			}
				
			case SUCCESS:
			{
				if (mStatus == RECORD_STATUS.RS_MISSING || mStatus == RECORD_STATUS.RS_ERRORS)
				{
					checkStatus();
				}
			}
			
			default:
			{
				break;
				
			}
		}
	}
	
	/**
	 * Within this class, only the expired return code calls this. The flag is stored as the string
	 * "true" or "false" under the name "expired".
	 */
	public void setExpiredStatus(boolean setting)
	{
		if (setting)
		{
			setPrivateData("expired", "true");
		}
		else
		{
			setPrivateData("expired", "false");
		}
	}
	
	// sets private data of the record in the Digital Editions namespace
	private void setPrivateData(String outerName, String value)
	{
		String namespace = "http://ns.adobe.com/digitaleditions";
		long recordHandle = mParentRecord.getRecordHandle();
		RMSDK_API.record_setPrivateData(recordHandle, namespace, outerName, value);
	}
}
