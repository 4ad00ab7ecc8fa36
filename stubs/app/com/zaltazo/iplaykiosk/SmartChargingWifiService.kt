/*
 * STAND-IN (stubs/): the Wi-Fi link to the external smart-charging relay, a device that is not part
 * of this project. It honours start and stop as a foreground service and nothing more.
 */
package com.zaltazo.iplaykiosk

import android.content.Context

class SmartChargingWifiService : ForegroundStandInService("smart_charging_wifi_service", "Smart Charging (Wi-Fi)", 3204) {
    companion object {
        fun start(context: Context) = start(context, SmartChargingWifiService::class.java)

        fun stop(context: Context) = stop(context, SmartChargingWifiService::class.java)
    }
}
