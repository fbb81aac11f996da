// Stand-in for EasyPermissions' permission helper: the served EasyPermissions is built on AndroidX, not on the
// support library, and has no request without a rationale. It hands on to the support library's ContextCompat
// and ActivityCompat.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class EasyPermissions {

	/** True when every permission is granted. */
	public static boolean hasPermissions(Context context, String... perms) {
		for (String perm : perms) {
			if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/** Asks for the permissions. */
	public static void requestPermissions(Activity activity, int requestCode, String... perms) {
		ActivityCompat.requestPermissions(activity, perms, requestCode);
	}
}
