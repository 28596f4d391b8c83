/*
 * Wraps one RMSDK vendor item handle, reading its name, method and node id into plain strings
 * once, in the constructor.
 */
package com.adobe.reader.activation;

import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam;
import com.adobe.reader.rmsdk.RMSDK_API;

public class VendorItem
{
    private long viHandle;
    /**
     * These defaults remain when the handle is 0, which is how VendorID builds its fallback entry.
     */
    private String viName = "Adobe ID";
    private String viMethod = "AdobeID";
    private String viNodeId = "Adobe ID";
    VendorItem(long viHandle)
    {
        this.viHandle = viHandle;
        // A non-zero handle replaces all three defaults with native values, each read through its
        // own callback param.
        if(this.viHandle != 0)
        {
            RMSDKWrapperCallbackParam retInfo1 = new RMSDKWrapperCallbackParam();
            RMSDKWrapperCallbackParam retInfo2 = new RMSDKWrapperCallbackParam();
            RMSDKWrapperCallbackParam retInfo3 = new RMSDKWrapperCallbackParam();

            RMSDK_API.vendorItem_getName(this.viHandle, retInfo1);
            viName = retInfo1.getStringVal();
            RMSDK_API.vendorItem_getMethod(this.viHandle, retInfo2);
            viMethod = retInfo2.getStringVal();
            RMSDK_API.vendorItem_getNodeId(this.viHandle, retInfo3);
            viNodeId = retInfo3.getStringVal();
        }
    }
    public String getName()
    {
        return this.viName;
    }
    public String getMethod()
    {
        return this.viMethod;
    }
    public String getNodeId()
    {
        return this.viNodeId;
    }
    public void release()
    {

    }
}
