package us.CysaVik.ClapToLock;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that SettingActivity asks the user to enable. Its force-lock policy
 * (res/xml/device_admin.xml) lets ClapDetectionService lock the screen.
 */
public class LockAdminReceiver extends DeviceAdminReceiver {
}
