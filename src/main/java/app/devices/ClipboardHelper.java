/*
 * Copies text to the system clipboard as plain text through the application context of
 * MainActivity.instance; the label lonlat only names the clip.
 */
package app.devices;

import android.content.ClipData;
import android.content.Context;

import com.gpslook.android.MainActivity;

public class ClipboardHelper

{
	public static void copyToClipboard(String text)
    {
           
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)  MainActivity.instance.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("lonlat", text);
            clipboard.setPrimaryClip(clip);
           
    }
    

}
