/*
 * Static helpers for a driver-location feature that show modal Android alert dialogs and check
 * whether DriverLocationService is running. The three dialog methods build an AlertDialog, make it
 * non-cancelable and show it at once, so the user must press a button to close it. The two running
 * checks both scan ActivityManager's list of running services: one needs an exact class-name
 * match, the other a case-insensitive substring match. No state is kept between calls.
 */
package com.pelvenia.mitgun.chandra.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelvenia.mitgun.chandra.service.DriverLocationService;

import java.util.List;

public final class DriverLocationUtility
{
        /**
         * The private constructor and the final class keep this a static-only holder that can't be
         * created or subclassed.
         */
        private DriverLocationUtility()
        {
        }

        /**
         * Any object is shown through toString(), so a null err throws NullPointerException before
         * any dialog appears.
         */
        public static void showError(Object err,Context ctx)
        {
                AlertDialog.Builder builder = 
                        new AlertDialog.Builder(ctx).setTitle("Error")
                                .setCancelable(false);

                String errMsg = err.toString();
                AlertDialog alert = 
                        builder.setMessage(errMsg)
                                .setPositiveButton("OK", 
                                        new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                        // cancel() dismisses the dialog; because it is
                                                        // non-cancelable, pressing this button is the only
                                                        // way to close it.
                                                        dialog.cancel();
                                                }
                                        }).create();
                alert.show();
        }

        /**
         * Same as showError except for the title, so null msg also throws NullPointerException.
         */
        public static void showSuccess(Object msg,Context ctx)
        {
                AlertDialog.Builder builder = 
                        new AlertDialog.Builder(ctx).setTitle("Success")
                                .setCancelable(false);

                String success = msg.toString();
                AlertDialog alert = 
                        builder.setMessage(success)
                                .setPositiveButton("OK", 
                                        new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                }
                                        }).create();
                alert.show();
        }
        
        /**
         * Both title and msg go through toString(), so neither may be null. The caller's listeners
         * decide what Yes and No do, and non-cancelable means the user must pick one of them.
         */
        public static void confirm(Object msg,Object title,Context ctx,
                DialogInterface.OnClickListener yesListener,DialogInterface.OnClickListener noListener)
        {
                AlertDialog.Builder builder = 
                        new AlertDialog.Builder(ctx);
                builder = builder.setTitle(title.toString()).setCancelable(false);
                AlertDialog  alert = 
                        builder.setMessage(msg.toString()).setPositiveButton("Yes",yesListener)
                        .setNegativeButton("No",noListener).create();
                alert.show();
        }
        
        public static boolean isServiceRunningNEW(final Context context)
        {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Passing Integer.MAX_VALUE as the limit asks for every running service rather
                // than a capped list.
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
                {
                   // Matches only the whole class name, package included.
                   if (DriverLocationService.class.getName().equals(service.service.getClassName())) 
                   {
                     return true;
                   }
                }
                return false;
        }

        /**
         * A match here is looser than in isServiceRunningNEW. For example,
         * "com.x.DRIVERLOCATIONSERVICEHelper" lowercases to contain "driverlocationservice" and
         * returns true, even though it is a different class.
         */
        public static boolean isServiceRunning(Context ctx)
        {
                ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
                for(ActivityManager.RunningServiceInfo rsi : runningServices)
                {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Service Label: ")
                                        .append(rsi.clientLabel).append(" , ");
                        sb.append("Service: ")
                                        .append(rsi.service).append(" , ");
                        sb.append("Class: ")
                                        .append(rsi.service.getClassName()).append(" , ");
                        sb.append("Package: ")
                                        .append(rsi.clientPackage);

                        // The null check keeps trim() from throwing.
                        String klass = rsi.service.getClassName();
                        if(klass!=null && 
                                        klass.trim().toLowerCase().indexOf("driverlocationservice")!=-1)
                        {
                              // Returns on the first match, so the scan stops early.
                              return true; 
                        }
                }
                // Reached when the list is empty or nothing matched.
                return false;
        }

}
