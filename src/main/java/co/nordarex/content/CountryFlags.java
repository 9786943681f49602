/*
 * Maps a country code to the drawable named "flag_" plus the lowercased code, returning null when
 * no such resource exists or the code is null.
 */
package co.nordarex.content;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.Locale;

public class CountryFlags {

	private CountryFlags() {		
	}
	
	public static Drawable getFlagDrawable(Context context, String countryCode){
		Drawable drawable = null;
		try{
			Resources res = context.getResources();
			// Locale.ROOT keeps "IT" as "flag_it" whatever the device locale.
			int fileId = res.getIdentifier("flag_"+countryCode.toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
			drawable = res.getDrawable(fileId);			
		}catch(Exception ex){			
		}
		return drawable;
	}
}
