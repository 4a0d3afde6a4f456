/*
 * Static helpers used across the SDK, with no fields and so no shared state. They find the resumed
 * activity through reflection on the framework's internal ActivityThread, read the screen size by
 * API level, join arrays and classify the current hour. They also test whether a string is a
 * Java-style number literal, decode Base64 text into strings or JSON, and check a permission for
 * the app's own package. The decoders and the permission check catch their own exceptions and
 * return null or false instead of throwing.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
* System utilities methods.
* 
* 
*/
public class SdkUtils 
{
    public static Activity getCurrentActivity() 
    {
        Activity currentActivity = null;
        try 
        {
            // Reads the framework's hidden ActivityThread through reflection; any method or field
            // missing on a given Android version throws, and the catch turns that into a null
            // result.
            Class<?> clz = Class.forName("android.app.ActivityThread");
            Object activityThread = clz.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = clz.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);

            // Returns the first record whose paused flag is false, in the map's iteration order,
            // and null when every record is paused.
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    currentActivity = (Activity) activityField.get(activityRecord);
                    SdkLog.log("===getActivity  , activity found :" + currentActivity.toString(), SdkUtils.class.getName());
                    return currentActivity;
                }
            }
        } 
        catch (Exception e) 
        {
            // Any reflection failure is logged and yields null.
            SdkLog.log("===ERR Failed getActivity  , msg : " + e.getLocalizedMessage(), SdkUtils.class.getName());
        }
        return currentActivity;
    }
    
    public static Point getScreenSize(WindowManager wm)
    {
        int width;
        int height;
        Point size = new Point();
        // Display.getSize exists from Honeycomb on; older versions use the deprecated getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            wm.getDefaultDisplay().getSize(size);
            width = size.x;
            height = size.y;
        }
        else
        {
            Display d = wm.getDefaultDisplay();
            width = d.getWidth();
            height = d.getHeight();
        }
        return new Point(width, height);
    }

    public static String join(Object[] arr, String sep, int max)
    {
        StringBuilder ret = new StringBuilder();

        if(arr != null)
        {
            // The i<=max bound lets max+1 elements through: joining [a, b, c] with "," and max 1
            // gives "a,b".
            for(int i=0; i<arr.length && i<=max; ++i)
            {
                ret.append(arr[i]).append(sep);
            }
            // drop the trailing separator
            if(ret.length() > 0)
            {
                // Removes the single trailing separator; a null or empty array gives an empty
                // string.
                ret.setLength(ret.length() - sep.length());
            }
        }
        return ret.toString();
    }

    public static boolean isDaytime()
    {
        int hour = getCurrentHour();
        // Daytime is hours 10 through 16 inclusive; hours 9 and 17 fall outside it.
        return hour > 9 && hour < 17;
    }

    public static String getAppPackageName()
    {
        return ABBI.getContext().getApplicationContext().getPackageName();
    }

    public static boolean isNumeric(String n)
    {
        // An empty string is rejected up front, because str[0] below would otherwise throw.
        if(n.equals("")) return false;

        boolean ret = true;

        char[] str = n.toCharArray();
        int strLen = str.length;

        int skip = 0;
        // A leading minus is skipped before both the hex check and the decimal check, so "-0x1F"
        // and "-5" both pass.
        if(str[0] == '-')
        {
            skip = 1;
        }

        // Hex needs a lowercase x after 0 and at least one hex digit: "0x1F" is true and "0x" is
        // false, while "0X1" goes to the decimal check and fails on the X.
        if(strLen > skip + 1 && str[skip] == '0' && str[skip + 1] == 'x')
        {
            int count = skip + 2;
            if(count != strLen)
            {
                for(; count < str.length; count++)
                {
                    if(!(str[count] >= '0' && str[count] <= '9') && !(str[count] >= 'a' && str[count] <= 'f') && !(str[count] >= 'A' && str[count] <= 'F'))
                    {
                        ret = false;
                    }
                }
            }
            else
            {
                ret = false;
            }
        }
        else
        {
            boolean decimalPoint = false;
            boolean exponent = false;
            boolean digit = false;
            boolean checkExpSign = false;

            int count = skip;
            // the last character is checked after the loop
            int end = strLen - 1;

            // Tracing "1.5e-3": 1 sets digit, . sets decimalPoint, 5 sets digit, e sets exponent
            // and checkExpSign, - clears both checkExpSign and digit, and the final 3 is accepted
            // after the loop.
            for(; (count < end) || ((count < end + 1) && checkExpSign && !digit); count++)
            {
                if(str[count] >= '0' && str[count] <= '9')
                {
                    digit = true;
                    checkExpSign = false;
                }
                else if(str[count] == '.')
                {
                    if(!decimalPoint && !exponent)
                    {
                        decimalPoint = true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else if(str[count] == 'e' || str[count] == 'E')
                {
                    if(!exponent && digit)
                    {
                        exponent = true;
                        checkExpSign = true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else if(str[count] == '+' || str[count] == '-')
                {
                    // A sign is valid only right after e; anywhere else, including a second
                    // leading minus as in "--5", it fails.
                    if(checkExpSign)
                    {
                        checkExpSign = false;
                        digit = false;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }

            // For the last character, a digit passes and a trailing e fails ("1e"). d or f need an
            // earlier digit ("3f" is true). l or L need a digit and no exponent ("2L" is true,
            // "2e5L" is false). Anything else, such as the dot in "1.", fails.
            if(count < str.length)
            {
                if(str[count] >= '0' && str[count] <= '9')
                {
                    return true;
                }
                if(str[count] == 'e' || str[count] == 'E')
                {
                    return false;
                }
                if(!checkExpSign && (str[count] == 'd' || str[count] == 'D' || str[count] == 'f' || str[count] == 'F'))
                {
                    return digit;
                }
                if(str[count] == 'l' || str[count] == 'L')
                {
                    return digit && !exponent;
                }
                return false;
            }
            else
            {
                // Reached when the loop consumed every character, as for a lone "-", which returns
                // false because no digit was seen.
                return !checkExpSign && digit;
            }
        }
        return ret;
    }

    private static int getCurrentHour()
    {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }
    
    public static String getTimeOfDay()
    {
        int h = getCurrentHour();
        // Hour buckets: 0 to 3 MID_NIGHT, 4 to 6 DAWN, 7 to 9 the early-morning value, 10 and 11
        // MORNING, 12 to 15 NOON, 16 to 18 AFTER_NOON, 19 to 21 EVENING, 22 and 23 NIGHT.
        if(h<=3 )return "MID_NIGHT";
        else if(h<=6 )return "DAWN";
        else if(h<=9 )return "ERALY_MORNING";
        else if(h<12 )return "MORNING";
        else if(h<=15 )return "NOON";
        else if(h<=18 )return "AFTER_NOON";
        else if(h<=21 )return "EVENING";
        else return "NIGHT";
    }
    
    public static JSONObject decodeJsonObject(String encoded)
    {
    	JSONObject decoded = null;
    	String jsonString = null;
    	try 
    	{
    		 // Null input, invalid Base64 and text that is not a JSON object all end in the
    		 // catches, and the method returns null.
    		 byte[] bytes = Base64.decode(encoded.getBytes(), Base64.DEFAULT);
    		 jsonString = new String(bytes, "UTF-8");
    		 decoded = (jsonString != null) ? new JSONObject(jsonString) : null;
		} 
    	catch (JSONException e) 
    	{
		}
    	catch(Exception ex)
    	{
    		
    	}
    	return decoded;
    }
    
    public static JSONArray decodeJsonArray(String encoded)
    {
    	JSONArray decoded = null;
    	String jsonString = null;
    	try 
    	{
    		 // Same steps as decodeJsonObject, but the decoded text must be a JSON array; anything
    		 // else returns null.
    		 byte[] bytes = Base64.decode(encoded.getBytes(), Base64.DEFAULT);
    		 jsonString = new String(bytes, "UTF-8");
    		 decoded = (jsonString != null) ? new JSONArray(jsonString) : null;
		} 
    	catch (JSONException e) 
    	{
		}
    	catch(Exception ex)
    	{
    		
    	}
    	return decoded;
    }
    
    public static String decodeBase64(String encoded)
    {
    	String jsonString = null;
    	try 
    	{
    		 // Returns the decoded UTF-8 text, or null when the input is null or is not valid
    		 // Base64.
    		 byte[] bytes = Base64.decode(encoded.getBytes(), Base64.DEFAULT);
    		 jsonString = new String(bytes, "UTF-8");
    		 jsonString = (jsonString != null) ? jsonString :  null;
		} 
    	catch(Exception ex)
    	{
    		
    	}
    	return jsonString;
    }
    

    public static boolean hasPermission(Context ctx ,String permission) 
	{
		boolean has = false;
		try 
		{
			// Checks whether the permission is granted to the context's own package; any exception
			// leaves the result false.
			int permissionCheck = ctx.getPackageManager().checkPermission(permission, ctx.getPackageName());
			if (permissionCheck == PackageManager.PERMISSION_GRANTED) 
			{
				// permission is granted.
				has = true;
			}
		} 
		catch (Exception e) 
		{
			SdkLog.logWithLevel("Failed to check permissions ["+permission+"] , " + e.getMessage(), SdkUtils.class.getName(), LogLevel.ERROR);
		}

		return has;
	}
}
