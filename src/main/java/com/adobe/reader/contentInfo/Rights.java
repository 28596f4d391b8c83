/*
 * Wraps a native rights handle and caches one RawPermission record each for display, excerpt,
 * print and play, all filled by native code when the object is built. The constructor first stamps
 * each record with its numeric type and both ID lengths, then asks RMSDK_API to fill it through a
 * callback parameter. The count and consume methods read the cached mIsConsumable flags before
 * calling native code, and they fail or report zero on a zero handle. releaseRights zeroes the
 * handle so those guarded calls stop reaching native code, and finalize drops the records' ID
 * strings before releasing the handle.
 */
package com.adobe.reader.contentInfo;

import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam;
import com.adobe.reader.rmsdk.RMSDK_API;
import com.adobe.reader.rmsdk.Types;

public class Rights
{
	/**
	 * Written into both mDeviceIDLength and mLoanIDLength of every record before the native fill.
	 */
	private static final int DEVICE_ID_LENGTH = 64;

	/**
	 * Package-private, so only code in this package that already holds a rights handle creates
	 * instances. The init loop runs before the fetch loop so each record already carries its type
	 * and ID lengths when it is handed to native code.
	 */
	Rights(long rightsHandle)
	{
		mRightsHandle = rightsHandle;
		initRawPermission(mDisplayPermission, Types.PERMISSION_TYPE.PT_DISPLAY);
		initRawPermission(mExcerptPermission, Types.PERMISSION_TYPE.PT_EXCERPT);
		initRawPermission(mPrintPermission, Types.PERMISSION_TYPE.PT_PRINT);
		initRawPermission(mPlayPermission, Types.PERMISSION_TYPE.PT_PLAY);

		getRawPermissionOfPermissionType(Types.PERMISSION_TYPE.PT_DISPLAY, mDisplayPermission);
		getRawPermissionOfPermissionType(Types.PERMISSION_TYPE.PT_EXCERPT, mExcerptPermission);
		getRawPermissionOfPermissionType(Types.PERMISSION_TYPE.PT_PRINT, mPrintPermission);
		getRawPermissionOfPermissionType(Types.PERMISSION_TYPE.PT_PLAY, mPlayPermission);
	}

	/**
	 * A null record is skipped and left untouched.
	 */
	public void initRawPermission(RawPermission permission, Types.PERMISSION_TYPE type)
	{
		if(permission != null)
		{
			permission.mType = type.getNumVal();
			permission.mDeviceIDLength = DEVICE_ID_LENGTH;
			permission.mLoanIDLength = DEVICE_ID_LENGTH;
		}
	}

	/**
	 * Returns FAILED without a native call when the handle is zero or the type is PT_UNKNOWN.
	 * Otherwise the record is placed in objectVal for the native call to fill, and the native
	 * return code is passed through unchanged.
	 */
	public int getRawPermissionOfPermissionType(Types.PERMISSION_TYPE type, RawPermission objectVal)
	{
		int ret = Types.RET_CODE.FAILED.getNumVal();
		if((mRightsHandle != 0) && (type != Types.PERMISSION_TYPE.PT_UNKNOWN))
		{
			RMSDKWrapperCallbackParam param = new RMSDKWrapperCallbackParam();
			param.objectVal = objectVal;
			ret = RMSDK_API.rights_getPermission(mRightsHandle, type, param);
		}
		return ret;
	}

	/**
	 * Returns 0 for a zero handle. For display, print and excerpt, a cached record whose
	 * mIsConsumable is false gives -1, which consumeRightsOfPermissionType treats as nothing to
	 * check. Play and any other type skip the cached flag and always ask native code.
	 */
	public int getCurrentCountOfPermissionType(Types.PERMISSION_TYPE type)
	{
		int currentCount = 0;
		if(mRightsHandle == 0)
			return currentCount;

		if(type == Types.PERMISSION_TYPE.PT_DISPLAY)
		{
			if(mDisplayPermission.mIsConsumable)
				currentCount = RMSDK_API.rights_getCurrentCount(mRightsHandle, type);
			else
				currentCount = -1;
		}
		else if(type == Types.PERMISSION_TYPE.PT_PRINT)
		{
			if(mPrintPermission.mIsConsumable)
				currentCount = RMSDK_API.rights_getCurrentCount(mRightsHandle, type);
			else
				currentCount = -1;
		}
		else if(type == Types.PERMISSION_TYPE.PT_EXCERPT)
		{
			if(mExcerptPermission.mIsConsumable)
				currentCount = RMSDK_API.rights_getCurrentCount(mRightsHandle, type);
			else
				currentCount = -1;
		}
		else
		{
			currentCount = RMSDK_API.rights_getCurrentCount(mRightsHandle, type);
		}

		return currentCount;
	}

	/**
	 * Example: a current count of 2 with a request of 3 returns FAILED without touching native
	 * code. A current count of 3 with a request of 3 calls rights_consume. A count of -1
	 * (non-consumable) returns SUCCESS and consumes nothing. A negative request or a zero handle
	 * returns FAILED.
	 */
	public int consumeRightsOfPermissionType(Types.PERMISSION_TYPE type, int count)
	{
		int ret = Types.RET_CODE.FAILED.getNumVal();
		if (mRightsHandle != 0 &&  count >= 0)
		{
			int currentCount = getCurrentCountOfPermissionType(type);
			if (currentCount < 0)
			{
				ret = Types.RET_CODE.SUCCESS.getNumVal();
			}
			else if (currentCount < count)
			{
				ret = Types.RET_CODE.FAILED.getNumVal();
			}
			else
			{
				ret = RMSDK_API.rights_consume(mRightsHandle, type, count);
			}
		}
		return ret;
	}

	/**
	 * No handle check is made here; the result is whatever the callback parameter's toString gives
	 * after the native call.
	 */
	public String getUserID()
	{
		RMSDKWrapperCallbackParam param = new RMSDKWrapperCallbackParam();
		RMSDK_API.rights_getUserID(mRightsHandle, param);
		return param.toString();
	}

	/**
	 * Zeroing the handle makes repeat calls no-ops and makes the handle-guarded methods fail from
	 * then on.
	 */
	public void releaseRights()
	{
		if(mRightsHandle != 0)
		{
			RMSDK_API.rights_release(mRightsHandle);
			mRightsHandle = 0;
		}
	}

	/**
	 * Clears only the two ID strings; every other field keeps its value.
	 */
	public void releaseRawPermission(RawPermission permission)
	{
		permission.mDeviceID = null;
		permission.mLoanID = null;
	}

	public void releaseRawPermissions()
	{
		releaseRawPermission(mDisplayPermission);
		releaseRawPermission(mExcerptPermission);
		releaseRawPermission(mPrintPermission);
		releaseRawPermission(mPlayPermission);
	}

	/**
	 * Both steps are repeat-safe, so finalize still works after an explicit releaseRights.
	 */
	@Override
	protected void finalize()
	{
		releaseRawPermissions();
		releaseRights();
	}

	/**
	 * Returns the live cached record, so a caller's changes to mIsConsumable alter what
	 * getCurrentCountOfPermissionType decides.
	 */
	public RawPermission getDisplayPermission()
	{
		return mDisplayPermission;
	}

	public RawPermission getExcerptPermission()
	{
		return mExcerptPermission;
	}

	public RawPermission getPrintPermission()
	{
		return mPrintPermission;
	}

	public RawPermission getPlayPermission()
	{
		return mPlayPermission;
	}

	private long mRightsHandle;
	private RawPermission mDisplayPermission = new RawPermission();
	private RawPermission mExcerptPermission = new RawPermission();
	private RawPermission mPrintPermission = new RawPermission();
	private RawPermission mPlayPermission = new RawPermission();

	/**
	 * Mutable holder whose fields are written by the native permission query through
	 * RMSDKWrapperCallbackParam.objectVal.
	 */
	public static class RawPermission
	{
		public int 		mType;						//numeric value of a Types.PERMISSION_TYPE
		public boolean	mIsValid;					//whether or not this permission is valid
		public boolean	mIsConsumable;				//whether this permission type is consumable
		public int		mMaxCount;					//max number of times this permission can be used
		public int		mInitialCount;				//initial counter value for this permission
		public long		mExpiration;				//time when this permission expires
		public String 	mDeviceID;					//device id
		public int 		mDeviceIDLength;			//length of mDeviceID
		public int 		mDeviceType;				//device type
		public double 	mMaxResoultion;				//max resolution for this permission
		public String 	mLoanID;					//loan id
		public int 		mLoanIDLength;				//length of mLoanID
		public double 	mIncrementInterval;			//increment interval for incremental_consume permissions
	}
}
