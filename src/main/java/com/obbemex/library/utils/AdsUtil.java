/*
 * Starts the house-ads screen, AdsActivity, passing a banner flag and the app title as intent
 * extras. The Activity overloads can also finish the calling screen, and one of them can add a
 * remove-ads flag.
 */
package com.obbemex.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obbemex.houseads.AdsActivity;

public class AdsUtil {
	
	  public static void startAdsActivity(Context mCtx, boolean isBanner, String appName){
		 
		  Intent intent = new Intent(mCtx, AdsActivity.class);
		  intent.putExtra(AdsActivity.IS_BANNER, isBanner);
		  intent.putExtra(AdsActivity.APP_TITLE, appName);
		  mCtx.startActivity(intent);
  }
  
  /**
   * Takes an Activity rather than a Context so that it can call finish(). The caller finishes only
   * after startActivity has been called, so the ads screen is already requested when the caller
   * closes.
   */
  public static void startAdsActivity(Activity mActivity, boolean isBanner, String appName, boolean isFinishActivity){
	  
	  Intent intent = new Intent(mActivity, AdsActivity.class);
	  intent.putExtra(AdsActivity.IS_BANNER, isBanner);
	  intent.putExtra(AdsActivity.APP_TITLE, appName);
	  mActivity.startActivity(intent);
	  if(isFinishActivity){
		  mActivity.finish();
	  }
}

public static void startAdsActivityWithRemoveButton(Activity mActivity, boolean isBanner,boolean isRemovedAds,
								String appName, boolean isFinishActivity){
	  
	Intent intent = new Intent(mActivity, AdsActivity.class);
	intent.putExtra(AdsActivity.IS_BANNER, isBanner);
	intent.putExtra(AdsActivity.APP_TITLE, appName);
	// The remove-ads extra is added only when the flag is true, so otherwise AdsActivity finds the
	// extra absent rather than false.
	if(isRemovedAds){
	intent.putExtra(AdsActivity.APP_REMOVE_ADS, isRemovedAds);
		}

	mActivity.startActivity(intent);
	if(isFinishActivity){
		mActivity.finish();
	}
	  
}	

}
