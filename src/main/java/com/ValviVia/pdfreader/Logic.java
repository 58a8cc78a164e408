/*
 * Opens a PDF for a Unity app in one of three ways: a web URL in whatever app handles it, a URL
 * through Google's gview viewer shown in WebviewActivity, or a local file through the app's
 * FileProvider. The three methods are static and take the calling Activity, so they need no
 * instance of this class; onCreate only stores the activity in ctx.
 */
package com.ValviVia.pdfreader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class Logic extends UnityPlayerActivity {
    private static Context ctx;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
	}

    public static void OpenDocRemote(Activity root,String docURL)
{
    if(!docURL.startsWith("https://")&&!docURL.startsWith("http://"))
		docURL="http://"+docURL;

	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(docURL));

	root.startActivity(intent);
}

public static void OpenInGoogleDocs(Activity root,String docURL)
{
	// The target is encoded as the viewer URL's url parameter and handed to WebviewActivity as the
	// "url" extra.
	Intent intent = new Intent(root, WebviewActivity.class);
	String url = "https://docs.google.com/gview?embedded=true&url="+Uri.encode(docURL, ":/");
    intent.putExtra("url",url);
	root.startActivity(intent);
}

public static void OpenDocLocal(Activity root,String docPath)
{
	File file = new File(docPath);
	if(file.exists())
	{
		// The viewer reads the file through the app's FileProvider, as Android 7 and later allow no
		// file URI.
		Uri uriPath = FileProvider.getUriForFile(root, root.getPackageName() + ".fileprovider", file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uriPath, "application/pdf");
		// setFlags replaces any earlier flags; the read grant is what lets the viewer open the
		// content URI.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try{
			root.startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
            // A missing PDF viewer is only logged, and the caller gets no signal.
            Log.i("PDFReader","Activity error = "+e.getMessage());
		}
	}
	else
    {
        // A missing file is also only logged, so the caller cannot tell it apart from success.
        Log.i("PDFReader","File not exists");
    }
}
    
}
