/*
 * STAND-IN (stubs/): the Bluetooth link to the external smart-charging relay, a device that is not
 * part of this project. It honours start and stop as a foreground service and nothing more.
 */
package com.zaltazo.iplaykiosk

import android.content.Context

class SmartChargingBleService : ForegroundStandInService("smart_charging_ble_service", "Smart Charging (Bluetooth)", 3201) {
    companion object {
        fun start(context: Context) = start(context, SmartChargingBleService::class.java)

        fun stop(context: Context) = stop(context, SmartChargingBleService::class.java)
    }
}
