/*
 * Deletes the app's cache root folder when a package-removed broadcast names this app's own
 * package. Added and replaced broadcasts for the package, and broadcasts for other packages,
 * change nothing.
 */
package com.ixleria.gaokao.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixleria.gaokao.utils.CommonUtils;
import com.ixleria.gaokao.utils.ConstantsUtils;
import com.ixleria.gaokao.utils.Utils;

public class AppInstallReceiver extends BroadcastReceiver {  
    @Override  
    public void onReceive(Context context, Intent intent) {  
        String myAppPackageName = Utils.getPackageName(context);  
        // For package broadcasts the data URI has the form package:name, so the scheme-specific
        // part is the package name.
        String packageName = intent.getData().getSchemeSpecificPart();  
        if(packageName.equals(myAppPackageName)){  
            if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED")){  
            }  
            if(intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")){  
            	CommonUtils.DeleteFolder(ConstantsUtils.getCacheRootDir());
            }  
            if(intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")){  
            }  
        }  
    }  
}
