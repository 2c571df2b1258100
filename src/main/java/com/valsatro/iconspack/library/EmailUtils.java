/*
 * Builds and sends a support email. sendContactEmail puts the app title and version in the subject
 * and a block of app and device details from getEmailText in the body, then opens a chooser of
 * apps that handle ACTION_SEND. When no such app is installed, it shows a dialog with the contact
 * address instead. The memory and heap figures in the body are whole megabytes computed by
 * bytesToMb.
 */
package com.valsatro.iconspack.library;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;

import com.valsatro.lib.utils.CustomAlertDialogBuilder;

import java.io.File;

/**
 * Utility class for sending contact emails etc. 
 * 
 */
public final class EmailUtils {

	/**
	 * Private, so no instance can be created outside the class; every member is static.
	 */
	private EmailUtils() {
	}

	/**
	 * Sends a contact email. 
	 * 
	 * @param context
	 */
	public static void sendContactEmail(Context context) {
		String appName = context.getResources().getString(R.string.theme_title);
		
		// Stays empty if the package lookup fails, so the subject then ends with the name and a
		// trailing space.
		String appVersion = "";
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;			
		} catch (PackageManager.NameNotFoundException e) {}
		
		String to = "support@iconspack.example";
		String subject = "[SUPPORT] " + appName + " " + appVersion;
		String text = getEmailText(context);
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);
		
		// The chooser is only started when at least one activity matches the send intent; an empty
		// match list leads to the dialog below instead.
		if (context.getPackageManager().queryIntentActivities(emailIntent, 0).size() > 0) {
			// Send email
			context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} else {
			// No application found to send emails
			CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(context);
			builder.setTitle("Contact us");
			builder.setIcon(R.drawable.theme_icon);
			// Html.fromHtml renders the line breaks and the bold address in the dialog message.
			builder.setMessage(Html.fromHtml(
					"No application found to send emails.<br /><br />" + 
					"Please contact us at: <b>support@iconspack.example</b>."
					));
			builder.setNegativeButton("Close", null);
			builder.show();
		}
	}
	
	
	/**
	 * Returns a block that starts with two newlines and a divider line. The package lookup is the
	 * first statement in the try, so if it throws, text is still empty and no device details are
	 * sent.
	 */
	private static String getEmailText(Context context) {
		String text = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String versionName = pi.versionName; 
			int versionCode = pi.versionCode;
			String packageName = pi.packageName;
			String phoneModel = Build.MODEL;
			String androidVersion = Build.VERSION.RELEASE;
			String sdk = Build.VERSION.SDK;
			String device = Build.DEVICE;
			String display = Build.DISPLAY;
			String id = Build.ID;
			String brandManuf = Build.BRAND + "/" + Build.MANUFACTURER;
			String product = Build.PRODUCT;
						
			text += "\n\n------------------\n";
			text += "Version: " + versionName + "\n";
			text += "Version num: " + versionCode + "\n";
			text += "Package: " + packageName + "\n";
			text += "Phone Model: " + phoneModel + "\n";
			text += "Android Version: " + androidVersion + "\n";
			text += "SDK Version: " + sdk + "\n";
			text += "Device: " + device + "\n";
			text += "Product: " + product + "\n"; 
			text += "Brand: " + brandManuf + "\n";
			text += "Disp: " + display + "\n";
			text += "Id: " + id + "\n";
			// Free space over total space of the data partition, for example "781/2048 Mb".
			text += "Available Internal memory: " + getAvailableInternalMemorySize() + "/" + getTotalInternalMemorySize() + " Mb" + "\n";
			text += "Heap size: " + getHeapSizeMb() + " Mb" + "\n";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return text;
	}

	/**
	 * Divides by 1024 twice and truncates toward zero: 1,572,864 bytes is 1.5 MB and gives 1, and
	 * anything under 1,048,576 bytes gives 0.
	 */
	private static int bytesToMb(long bytes) {
		double mb = (double) bytes / 1024 / 1024;
		return (int) mb;
	}
	
	/**
	 * Returns the available internal memory in Mb
	 */
	private static int getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory(); 
		StatFs stat = new StatFs(path.getPath());
        // StatFs reports sizes in blocks, and the product is taken in long to give bytes:
        // 4096-byte blocks times 200,000 free blocks is 819,200,000 bytes, which bytesToMb turns
        // into 781.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        
        return bytesToMb(availableBlocks * blockSize);
    }

	/**
	 * Returns the total internal memory in Mb
	 */
	private static int getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory(); 
		StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        // Same calculation as the available size, but with the partition's total block count.
        long totalBlocks = stat.getBlockCount();
        
        return bytesToMb(totalBlocks * blockSize);
    }

	/**
	 * Returns the heap size in Mb
	 */
	private static int getHeapSizeMb() {
		// maxMemory is the most heap the runtime will try to use, not the amount currently in use.
		long bytes = Runtime.getRuntime().maxMemory();
        
        return bytesToMb(bytes);
	}

}
