/*
 * Static helpers that build and show AlertDialogs and format values for display. Each dialog
 * builder does nothing for a null context, creates the dialog, shows it and only then colors its
 * buttons with the accent color. The methods returning AlertDialog give null when nothing was
 * built. Button clicks dismiss the dialog and hand off to a DialogCallback or listener.
 * batteryIcon and formatTime turn a battery percentage and a timestamp into a drawable id and a
 * label.
 */
package com.tallavik.android.nabuutility.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabuutility.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class DialogHelper
{
    public static AlertDialog showMessage(Context context, String messageStr){
        AlertDialog alert = null;
        if(context!=null){
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(messageStr)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alert = builder.create();
            alert.show();
            // getButton only returns the button once the dialog is shown, which is why coloring
            // follows show(). This variant has no try/catch, so a missing resource propagates to
            // the caller.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.accent));
        }
        return alert;
    }

    public static AlertDialog showMessageRes(Context context, int messageStringRes){
        AlertDialog alert = null;
        // Any exception is printed and swallowed; if it comes after create(), the dialog that was
        // created is still returned.
        try {
            if(context!=null){
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(messageStringRes)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alert = builder.create();
                alert.show();
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.accent));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alert;
    }

    /**
     * listener may be null; the OK button then just closes the dialog. Only
     * Resources.NotFoundException is caught here.
     */
    public static AlertDialog showMessageWithListener(Context context, int messageStringRes, @Nullable DialogInterface.OnClickListener listener){
        AlertDialog alert = null;
        try {
            if(context!=null){
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(messageStringRes)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, listener);
                alert = builder.create();
                alert.show();
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.accent));
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return alert;
    }

    /**
     * Same shape as showMessageRes with a title added; only Resources.NotFoundException is caught,
     * so other failures propagate.
     */
    public static AlertDialog showTitledMessage(Context context, int titleStringRes, int messageStringRes){
        AlertDialog alert = null;
        try {
            if(context!=null){
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder
                        .setTitle(titleStringRes)
                        .setMessage(messageStringRes)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alert = builder.create();
                alert.show();
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.accent));
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return alert;
    }

    /**
     * Non-cancelable, so only the buttons close it. A button is added only when its label is
     * non-empty, and callback may be null.
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String msg, String ok, String cancel, final DialogCallback callback){
        AlertDialog alert = null;
        try {
            if(context!=null){
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if(!TextUtils.isEmpty(title))
                    builder.setTitle(title);
                builder
                        .setMessage(msg)
                        .setCancelable(false);

                // An empty ok label leaves no positive button, so onPositive can never fire; the
                // same holds for cancel and onNegative.
                if(!TextUtils.isEmpty(ok))
                    builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callback!=null)
                            callback.onPositive();
                    }
                });
                        
                if(!TextUtils.isEmpty(cancel))
                    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callback!=null)
                            callback.onNegative();
                    }
                });
                
                alert = builder.create();

                // Coloring uses the same show-then-getButton order as the helpers above.
                alert.show();
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.accent));
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.accent));

            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return alert;
    }

    /**
     * The confirm and permission dialogs call onPositive or onNegative after dismissing;
     * showCallbackDialog only ever calls onPositive.
     */
    public interface DialogCallback {
        void onPositive ();
        void onNegative ();
    }

    /**
     * Non-cancelable; callback may be null on either button.
     */
    public static void showPermissionRequest(final Context context, final DialogCallback callback)
    {
        if(context!=null){
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder
                    .setTitle(R.string.permission_request_)
                    .setMessage(R.string.ble_permission_request)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // OK first enables Bluetooth, then shows an indeterminate please-wait
                            // dialog. A Handler dismisses it 2500 ms later and only then calls
                            // onPositive.
                            CommonUtils.enableBluetooth();
                            arg0.dismiss();
                            final ProgressDialog d = ProgressDialog.show(context, null, context.getString(R.string.please_wait), true);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    d.dismiss();
                                    if (callback != null)
                                        callback.onPositive();
                                }
                            }, 2500);
                        }
                    })
                    .setNegativeButton(R.string.cancel_, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (callback != null)
                                callback.onNegative();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.accent));
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.accent));

        }
    }
    
    /**
     * Bands: exactly 100 is full, 67 to 99 two-thirds, 50 to 66 half, 33 to 49 one-third, and
     * anything lower, negatives too, empty. Values above 100 are not full: 101 passes the >= 67
     * test and gets two-thirds.
     */
    public static int batteryIcon (int batteryPercentage) {
        int res;
        
        if (batteryPercentage == 100) {
            res = R.drawable.battery_1full;
        } else if (batteryPercentage >= 67) {
            res = R.drawable.battery_2twothirds;
        } else if (batteryPercentage >= 50) {
            res = R.drawable.battery_3half;
        } else if (batteryPercentage >= 33) {
            res = R.drawable.battery_4onethird;
        } else {
            res = R.drawable.battery_5empty;
        }
        
        return res;
    }
    
    public static String formatTime (Context context, long time) {
        String res;
        
        // A time of 0 gives "--" instead of a date.
        if (time == 0) {
            res = "--";
        } else {
            // c is now minus 7 days, so later exceeds a week only when time is after the current
            // moment. Example: three days ago gives a later of 4 days, so PrettyTime prints a
            // relative label. One hour from now gives 7 days plus an hour, so the "MMM d, yyyy"
            // date is used. Any past time, however old, also takes the PrettyTime branch.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, -7);
            
            long later = time - c.getTimeInMillis();
            if (later > DateUtils.WEEK_IN_MILLIS) {
                SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
                res = formatter.format(new Date(time));
            } else {
                // PrettyTime uses the default locale, as does the date formatter above.
                PrettyTime prettyTime = new PrettyTime(Locale.getDefault());
                res = prettyTime.format(new Date(time));
            }
        }
        
        return res;
    }

    /**
     * callback must be non-null, since onPositive is called without a check. The dialog is
     * non-cancelable and has only an OK button.
     */
    public static void showCallbackDialog(Context context, String title, String msg, final DialogCallback callback) {
        if(context!=null){
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder
                    .setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            callback.onPositive();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.accent));
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.accent));

        }
    }
}
