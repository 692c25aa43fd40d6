package app.util.permission;

import android.content.Context;
import android.os.Process;

import androidx.core.app.AppOpsManagerCompat;

public final class PermissionChecker {
  /**
   * Returns 0 when granted and -1 when the permission is denied or the uid has no package. It
   * returns -2 when the permission is granted but noteProxyOpNoThrow returns non-zero for its
   * app op. A permission with no app op counts as granted.
   */
  public static int checkPermissionWithOp(Context context, String permission, int pid, int uid, String packageName) {
    if (context.checkPermission(permission, pid, uid) == -1)
      return -1;
    String op = AppOpsManagerCompat.permissionToOp(permission);
    if (op == null)
      return 0;
    String targetPackage = packageName;
    if (packageName == null) {
      String[] packages = context.getPackageManager().getPackagesForUid(uid);
      if (packages == null || packages.length <= 0)
        return -1;
      // When packageName is null, the first package sharing the uid is checked.
      targetPackage = packages[0];
    } 
    return (AppOpsManagerCompat.noteProxyOpNoThrow(context, op, targetPackage) != 0) ? -2 : 0;
  }
  
  public static int checkSelfPermission(Context context, String permission) {
    return checkPermissionWithOp(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
  }
}
