/*
 * Reads the oem, manufacturer and guid system properties through SystemPropertiesProxy once, at
 * construction. It then reports whether this device's manufacturer matches GAMEPOP_MANUFACTURER.
 */
package com.mirino.utils;

import android.content.Context;

import com.mirino.api.SystemPropertiesProxy;

public class GamepopHelper {
  
  private String TAG = L.TAG + GamepopHelper.class.getSimpleName();
  private Context mContext;
  private String mManufacturer;
  public static String GAMEPOP_MANUFACTURER = "rockchip";
  private String mOem;
  private String mGuid;
  
  public GamepopHelper(Context context) {
    mContext = context;
    mOem = SystemPropertiesProxy.get(mContext,"bst.config.oem", "BlueStacks");
    mManufacturer = SystemPropertiesProxy.get(mContext,"ro.product.manufacturer");
    mGuid = SystemPropertiesProxy.get(mContext,"bst.config.guid");
  }
  
  public boolean isDeviceGamepop() {

    // The property is lower-cased before the comparison, so any letter case matches; a null
    // property gives false.
    return (mManufacturer != null && mManufacturer.toLowerCase().equals(GAMEPOP_MANUFACTURER));

  }
  

}
