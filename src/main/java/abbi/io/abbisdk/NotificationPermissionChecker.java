/*
 * Reports whether the app may post notifications by asking AppOpsManager, through reflection, for
 * the mode of the post-notification operation under this app's uid and package name. The operation
 * code is read from the OP_POST_NOTIFICATION field and passed to the int-op form of
 * checkOpNoThrow. Only MODE_ALLOWED counts as allowed, and each lookup or call failure is logged
 * at ERROR and reported as false.
 */
package abbi.io.abbisdk;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationPermissionChecker {

    public static boolean isNotificationAllowed(Context context) {

        try {
            AppOpsManager appOpsManager = (AppOpsManager) context
                    .getSystemService(Context.APP_OPS_SERVICE);

            //Get the application information (if available) from the package manager.
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            String packageName = context.getApplicationContext().getPackageName();
            int uid = applicationInfo.uid;

            Class appOpsClass = Class.forName(AppOpsManager.class.getName());
            // Looked up with the (int, int, String) signature so that the numeric operation code
            // read below can be passed as the first argument.
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow",  Integer.TYPE, Integer.TYPE, String.class);

            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            // The field is static, so the object handed to get is ignored; the cast unboxes the
            // Integer it returns.
            int value = (int) opPostNotificationValue.get(Integer.class);

            // Any other mode, such as MODE_IGNORED, MODE_ERRORED or MODE_DEFAULT, gives false.
            return (( int) checkOpNoThrowMethod.invoke(appOpsManager, value, uid, packageName) == AppOpsManager.MODE_ALLOWED);
        } catch (ClassNotFoundException e) {
            SdkLog.logWithLevel("ClassNotFoundException : " + e.getLocalizedMessage(), NotificationPermissionChecker.class.getName(), LogLevel.ERROR);
            return false;
        } catch (NoSuchMethodException e) {
            SdkLog.logWithLevel("NoSuchMethodException : " + e.getLocalizedMessage(), NotificationPermissionChecker.class.getName(), LogLevel.ERROR);
            return false;
        } catch (NoSuchFieldException e) {
            SdkLog.logWithLevel("NoSuchFieldException : " + e.getLocalizedMessage(), NotificationPermissionChecker.class.getName(), LogLevel.ERROR);
            return false;
        } catch (InvocationTargetException e) {
            SdkLog.logWithLevel("InvocationTargetException : " + e.getLocalizedMessage(), NotificationPermissionChecker.class.getName(), LogLevel.ERROR);
            return false;
        } catch (IllegalAccessException e) {
            SdkLog.logWithLevel("IllegalAccessException : " + e.getLocalizedMessage(), NotificationPermissionChecker.class.getName(), LogLevel.ERROR);
            return false;
        } catch (Exception e){
            // Remaining exceptions and errors are logged and fall through to the final return
            // false, so a failed check is reported as not allowed rather than propagated.
            SdkLog.logWithLevel("Exception : " + e.getLocalizedMessage(), NotificationPermissionChecker.class.getName(), LogLevel.ERROR);
        } catch (Error e){
            SdkLog.logWithLevel("Exception : " + e.getLocalizedMessage(), NotificationPermissionChecker.class.getName(), LogLevel.ERROR);
        }
        return false;
    }
}
