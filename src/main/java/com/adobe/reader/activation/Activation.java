package com.adobe.reader.activation;

import android.util.Log;
import android.util.Xml;

import com.adobe.reader.AppStates;
import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam;
import com.adobe.reader.rmsdk.RMSDK_API;
import com.adobe.reader.rmsdk.Types;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.quarivik.ebok.util.HLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static access to the computer's activation records. Parsed records are cached in a static field
 * shared by all callers.
 */
public class Activation
{
	public static final String TAG = "ARK.[Activation]";

	/*
	 *              Activation records
	 *
	 * This class manages access to the Adobe data that connects users to computer activations.
	 *
	 * Conventions:
	 * 
	 * - "anonymous" user ids are identified by an empty username or AuthProvider
	 */
	
	/* Returns the computer activation records, freshly read from RMSDK.
	 * @return List of Record with each containing userid and username 
	 */
	public static List getComputerActivationRecords ()
	{
		// Always forces a fresh read.
		return getComputerActivationRecords (true);
	}

	/*
	 * Returns only non-anonymous records
	 */
	public static ArrayList<Record> getComputerActivationNonAnonRecords (boolean refresh)
	{
		// Never returns null. The list is empty when there are no records or reading failed.
		ArrayList<Record> ret = new ArrayList<Record>();
		List records = getComputerActivationRecords(refresh);
		if (records != null)
		{
			for (int i = 0; i < records.size(); i++)
			{
				if (!((Record) records.get(i)).isAnonymous())
				{
					ret.add((Record) records.get(i));
				}
			}
		}
		return ret;
	}

	public static ArrayList getAuthorizedUserNames ()
	{
		ArrayList userNames = new ArrayList();
		// Uses the cached records without forcing a refresh.
		Iterator iterator = getComputerActivationNonAnonRecords(false).iterator();
		while (iterator.hasNext())
		{
			Record r = (Record) iterator.next();
			userNames.add(r.getUserName());
		}
		return userNames;
	}

	/* onlyID[0] is set to true if all records are anonymous, false if any is not.
	 * 
	 * @return true, if the computer has any activation record. 
	 */
	public static boolean computerHasActivations (boolean[] onlyID)
	{
		List ret = getComputerActivationRecords();
		if ((ret == null) || (ret.size() <= 0))
		{
			return false;
		}
		// onlyID is left untouched when there are no records. A null or zero-length array is
		// ignored.
		if (onlyID != null && onlyID.length > 0)
		{
			onlyID[0] = true;
			Iterator iterator = ret.iterator();
			while (iterator.hasNext())
			{
				Record r = (Record) iterator.next();
				if (!r.isAnonymous())
				{
					onlyID[0] = false;
				}
			}			
		}

		return true;
	}

	private static List mActivationRecords = null;
	public static List getComputerActivationRecords (boolean force_refresh)
	{

		/*
		 * The records parsed from RMSDK are cached; force_refresh drops the cache first.
		 */
		if (force_refresh)
		{
			mActivationRecords = null;
		}
		if (mActivationRecords != null)
		{
			return mActivationRecords;
		}

		RMSDKWrapperCallbackParam file = new RMSDKWrapperCallbackParam();
		// On failure the cache stays null, so the next call tries again, and null is returned.
		if (RMSDK_API.activations_getComputerActivationRecord(file) == Types.RET_CODE.SUCCESS.getNumVal())
		{
			String xmlReturn = file.getStringVal();
			try
			{
				ActivationRecordXMLParser parser = new ActivationRecordXMLParser();
				mActivationRecords = parser.parse(xmlReturn);
			} catch (Exception e)
			{
				Log.w(TAG, "Exception in getComputerActivationRecords()!", e);
				Log.w(TAG, "The string we tried to parse had length (if 0, this is normal): " + (xmlReturn == null ? 0 : xmlReturn.length()));
			}
		}
		return mActivationRecords;
	}

	public static void invalidateActivationRecord ()
	{
		mActivationRecords = null;
	}

	public static void setComputerDefaultUserId (String userId)
	{
		AppStates.sharedAppStates().setDefaultActivatedUserID(userId);
	}
	


	public static void eraseComputerActivations ()
	{
		// The return code indexes RET_CODE.values(). The default user is cleared only on success,
		// but the records are re-read in either case.
		if (Types.RET_CODE.values()[RMSDK_API.activations_eraseComputerActivations()] == Types.RET_CODE.SUCCESS)
		{
			AppStates.sharedAppStates().setDefaultActivatedUserID(null);
		}
		getComputerActivationRecords(true);
	}
	/*
	 * Returns the stored default user id if it is still activated on this computer,
	 * otherwise the user id of the first non-anonymous record, which becomes the new default.
	 */
	public static String getComputerDefaultUserID ()
	{
		List computerActivations = getComputerActivationRecords();
		String ret = null;
		if (computerActivations != null && computerActivations.size() != 0)
		{
			String possibleDefaultActivationId = AppStates.sharedAppStates().getDefaultActivatedUserID();
			// The stored default is returned only if a record with that user id still exists, and
			// that record may be anonymous.
			if ((possibleDefaultActivationId != null) && (!possibleDefaultActivationId.isEmpty()))
			{
				Iterator r = computerActivations.iterator();
				while (r.hasNext())
				{
					Record a = (Record) r.next();
					if (a.getUserId().equals(possibleDefaultActivationId))
					{
						HLog.i(TAG, () -> "getComputerDefaultUserID returns stored user: " + possibleDefaultActivationId );
						return possibleDefaultActivationId;
					}
				}
			}
			
			Iterator iterator = computerActivations.iterator();
			while (iterator.hasNext())
			{
				Record a = (Record) iterator.next();
				
                if (!a.isAnonymous())
                {
                	// The fallback is stored as the new default user.
                	setComputerDefaultUserId(a.getUserId());                	
                	HLog.i(TAG, () -> "getComputerDefaultUserID returns computerdefaultuserid: " + a.getUserId() );
                    return a.getUserId();
                }
                
			}
			HLog.i(TAG, () -> "getComputerDefaultUserID returns null ..." );
		}
		
		
		// Null when there are no records, or when every record is anonymous and none matches the
		// stored default.
		return ret;
	}
	
	/*
	 *             Computer activation record
	 */
	public static class Record
	{
		String mUserId;
		String mUserName;
		String mAuthProvider;
		
		public String getUserId() {return mUserId;}
		public String getUserName() {return mUserName;}
		public String getAuthProvider() {return mAuthProvider;}
		
		boolean mIsDefault;
		
		public boolean isDefault() {return mIsDefault;}
		
		public Record (String userId, String userName, String authProvider, boolean isDefault)
		{
		    mUserId = userId;
		    mUserName = userName;
		    mAuthProvider = authProvider;
		    mIsDefault = isDefault;
		}

		/**
		 * A record is anonymous when either the username or the auth provider is missing or empty.
		 */
		public boolean isAnonymous()
        {
            if(mUserName == null || mUserName.isEmpty() || mAuthProvider == null || mAuthProvider.isEmpty())
            {
                return true;
            }

            return false;
        }

	}
	
	static class ActivationRecordXMLParser 
	{
	    private final String ns = "http://ns.adobe.com/adept";
	    public List parse (String record) throws XmlPullParserException, IOException 
	    {
			// A null record throws here. getComputerActivationRecords catches that and logs it.
			return parse (new ByteArrayInputStream (record.getBytes (Charset.forName ("UTF-8"))));
	    }
	    
	    public List parse (InputStream in) throws XmlPullParserException, IOException 
	    {
	        try 
	        {
	            XmlPullParser parser = Xml.newPullParser ();
	            parser.setFeature (XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
	            parser.setInput (in, null);
	            parser.nextTag ();
	            return readRecords (parser);
	        } 
	        finally 
	        {
	            // The stream is closed even when parsing throws.
	            in.close ();
	        }
	    }
	    
	    // Parses the activationInfo tag in the XML file.
	    public List readRecords (XmlPullParser parser) throws XmlPullParserException, IOException 
	    {
	        List ret = new ArrayList();
	        // The root element must be activationInfo (any namespace), otherwise
	        // XmlPullParserException is thrown.
	        parser.require (XmlPullParser.START_TAG, null, "activationInfo");
	        while (parser.next () != XmlPullParser.END_TAG) 
	        {
	            if (parser.getEventType () != XmlPullParser.START_TAG) 
	            {
	                continue;
	            }
	            String name = parser.getName ();             // Starts by looking for the credentials tag.
	            if (name.equals ("credentials")) 
	            {
	                // Each credentials child becomes one Record. Any other child is skipped
	                // together with its subtree.
	                ret.add (readRecord (parser));
	            } 
	            else 
	            {
	                skip (parser);
	            }
	        }  
	        return ret;
	    }
	    
	    // Parses one credential.
	    public Record readRecord (XmlPullParser parser) throws XmlPullParserException, IOException 
	    {
	        // credentials must be in the adept namespace, otherwise parsing throws.
	        parser.require (XmlPullParser.START_TAG, ns, "credentials");
	        
	        String userid = null;
	        String authprovider = null;
	        String username = null;
	        
	        while (parser.next () != XmlPullParser.END_TAG) 
	        {
	            if (parser.getEventType () != XmlPullParser.START_TAG) 
	            {  
	                continue;
	            }
	            String name = parser.getName();
	            if (name.equals ("user")) 
	            {
	                userid = readUserId (parser);
	            } 
	            else 
	            {
	                if (name.equals ("username")) 
	                {
	                	// Must come before readUserName: attributes can only be read at START_TAG,
	                	// and readUserName moves past it.
	                	authprovider = readAuthProvider (parser);
	                    username = readUserName (parser);
	                } 
	                else 
	                {
	                    skip (parser);
	                }
	            }
	        }  
	        // The parser never marks a record as default.
	        return new Record (userid, username, authprovider, false);
	    }
	    
	    // Processes user tags in the feed.
	    private String readUserId (XmlPullParser parser) throws IOException, XmlPullParserException 
	    {
	        parser.require (XmlPullParser.START_TAG, ns, "user");
	        String userid = readText (parser);
	        parser.require (XmlPullParser.END_TAG, ns, "user");
	        return userid;
	    }
	    
	    // Processes username tags in the feed.
	    private String readUserName (XmlPullParser parser) throws IOException, XmlPullParserException 
	    {
	        parser.require (XmlPullParser.START_TAG, ns, "username");
	        String t = readText (parser);
	        parser.require (XmlPullParser.END_TAG, ns, "username");
	        return t;
	    }
	    
	    // Reads the auth provider from the method attribute of a username tag.
	    private String readAuthProvider (XmlPullParser parser) throws IOException, XmlPullParserException 
	    {
	        parser.require(XmlPullParser.START_TAG, ns, "username");
	        return readAttribute (parser, "method");
	    }
	    
	    // Extracts attribute value
	    private String readAttribute (XmlPullParser parser, String key) throws IOException, XmlPullParserException 
	    {
	        int count = parser.getAttributeCount ();
	        for (int i = 0; i < count; i++) 
	        {
	            if (key.equals (parser.getAttributeName (i)))
	            {
	                return parser.getAttributeValue (i);
	            }
	        }
	        // A missing attribute yields "" rather than null, which isAnonymous treats as
	        // anonymous.
	        return "";
	    }
	    
	    // Extracts text values.
	    private String readText (XmlPullParser parser) throws IOException, XmlPullParserException 
	    {
	        String result = "";
	        // An empty element yields "". After text, nextTag leaves the parser on the END_TAG
	        // that the callers require.
	        if (parser.next () == XmlPullParser.TEXT) 
	        {
	            result = parser.getText ();
	            parser.nextTag ();
	        }
	        return result;
	    }
	    
	    
	    /**
	     * Consumes the current element and its whole subtree, ending on its matching END_TAG.
	     * Example: for <a><b/></a> the depth goes 1, 2, 1, 0.
	     */
	    private void skip (XmlPullParser parser) throws XmlPullParserException, IOException 
	    {
	        if (parser.getEventType () != XmlPullParser.START_TAG) 
	        {
	            throw new IllegalStateException ();
	        }
	        int depth = 1;
	        while (depth != 0) 
	        {
	            switch (parser.next ()) 
	            {
	                case XmlPullParser.END_TAG:
	                    depth--;
	                    break;
	                case XmlPullParser.START_TAG:
	                    depth++;
	                    break;
	            }
	        }
	    }
	}
	public static class OpenBookError
	{			
		public OpenBookError (String errorCode, String id, String url)
		{
            mErrorCode = errorCode;
            mUserId = id;
            mUrl = url;
		}
		
	    /**
	     * Expects "code userId url" separated by single spaces. With fewer parts, the fields
	     * already assigned are kept and the rest stay null. Extra parts are ignored.
	     */
	    public OpenBookError (String error)
	    {
			if (error == null)
			{
				return;
			}
            try
            {
                String[] vals = error.split(" ");
                mErrorCode = vals[0];
                mUserId = vals[1];
                mUrl = vals[2];
            }
            catch (ArrayIndexOutOfBoundsException e)
	        {
	            e.printStackTrace ();
	        }
	    }
		
		private String mUrl;
		public String getUrl () 
		{
			return mUrl; 
		}
		
	    private String mUserId;
	    public String getUserId () 
	    {
	    	return mUserId; 
	    }
	    
		private String mErrorCode;
		public String getErrorCode () 
		{
			return mErrorCode; 
		}
	}
}
