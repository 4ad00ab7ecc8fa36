/*
 * STAND-IN (stubs/): the floating timer overlay, whose real code is not in this project. It honours
 * the foreground start that KioskRestartReceiver makes and nothing more.
 */
package com.zaltazo.iplaykiosk

class FloatingTimerOverlayService : ForegroundStandInService("floating_timer_overlay", "Floating timer", 3301)
