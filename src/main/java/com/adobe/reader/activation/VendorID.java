/*
 * Keeps one process-wide RMSDK vendor list handle in static fields and exposes its entries as
 * VendorItem objects. loadVendorItems creates a new handle, clears the cached list and starts the
 * load, reporting to an optional delegate. Until the handle reports loaded, the count and list
 * methods fall back to a one-entry default list built from handle 0. Once loaded, the item list is
 * built once and cached until the next load.
 */
package com.adobe.reader.activation;

import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam;
import com.adobe.reader.rmsdk.RMSDK_API;
import com.adobe.reader.utils.MulticastDelegate;

import java.util.ArrayList;

public class VendorID
{


    /**
     * Zero means no list has been created yet; the public methods check for it before native
     * calls.
     */
    private static long viHandle;
    private static VendorIDDelegate vendorIDDelegate;
    private static ArrayList<VendorItem> vendorItems;
    public static void loadVendorItems()
    {
        loadVendorItems(null);
    }
    /**
     * Each call replaces the handle and the delegate, so only the latest delegate is notified. The
     * cache is reset so that getVendorItems rebuilds from the new handle.
     */
    public static void loadVendorItems(VendorIDDelegate vendorIDDelegate)
    {
        VendorID.viHandle = RMSDK_API.vendorID_create();
        VendorID.vendorIDDelegate = vendorIDDelegate;
        vendorItems = null;
        RMSDK_API.vendorID_loadVendorList(viHandle, new MulticastDelegate() {
            @Override
            public void invoke(int result, long a, Object o1, Object o2)
            {
                if(VendorID.vendorIDDelegate != null) VendorID.vendorIDDelegate.onSuccess();
            }
        }, new MulticastDelegate() {
            @Override
            public void invoke(int result, long a, Object o1, Object o2) {
                if(VendorID.vendorIDDelegate != null)
                {
                    RMSDKWrapperCallbackParam retInfo = (RMSDKWrapperCallbackParam)o1;
                    VendorID.vendorIDDelegate.onError(retInfo.getStringVal());
                }
            }
        });

    }
    public static boolean vendorItemsIsLoaded()
    {
        return (viHandle != 0) ? RMSDK_API.vendorID_isLoaded((viHandle)) : false;
    }
    public static int getVendorItemCount()
    {
        if(!vendorItemsIsLoaded()) return getDefaultList().size();
        return RMSDK_API.vendorID_getVendorCount(viHandle);
    }
    /**
     * Handle 0 makes VendorItem keep its built-in default name, method and node id. A new
     * one-entry list is returned on each call.
     */
    public static ArrayList<VendorItem> getDefaultList()
    {
        ArrayList<VendorItem> vendorItems =  new ArrayList<>();
        vendorItems.add(new VendorItem(0));
        return vendorItems;
    }
    public static ArrayList<VendorItem> getVendorItems()
    {
        if(!vendorItemsIsLoaded()) return getDefaultList();
        if(vendorItems != null) return vendorItems;
        vendorItems = new ArrayList<>();
        int vendorCount = RMSDK_API.vendorID_getVendorCount(viHandle);
        for(int i = 0; i < vendorCount; i++)
        {
            long itemHandle = RMSDK_API.vendorID_getVendorItem(VendorID.viHandle, i);
            VendorItem vendorItem = new VendorItem(itemHandle);
            vendorItems.add(vendorItem);
        }
        return vendorItems;
    }

    /**
     * Any non-zero viHandle yields an item. If the native lookup returns 0, that item holds the
     * default values.
     */
    public static VendorItem getVendorItemByUUID(String uuid)
    {
        if(viHandle == 0) return null;
        long itemHandle = RMSDK_API.vendorID_getVendorItemByUUID(VendorID.viHandle, uuid);
        return new VendorItem(itemHandle);
    }
    /**
     * Finds the first item whose name matches exactly, case-sensitively, in getVendorItems.
     * Returns null when nothing matches or no list was created; before loading finishes, only the
     * default entry is searched.
     */
    public static VendorItem getVendorItemByName(String name)
    {
        if(viHandle == 0) return null;
        ArrayList<VendorItem> vendorItems = getVendorItems();
        for(VendorItem item : vendorItems)
            if(item.getName().equals(name))
                return item;
        return null;
    }


}
