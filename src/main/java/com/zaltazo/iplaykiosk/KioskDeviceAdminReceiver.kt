package com.zaltazo.iplaykiosk

import android.app.admin.DeviceAdminReceiver

/**
 * The device-admin component that AntiLockScreenManager names in its DevicePolicyManager calls.
 */
class KioskDeviceAdminReceiver : DeviceAdminReceiver()
