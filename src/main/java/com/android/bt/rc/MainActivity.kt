/*
 * Gives the shared scale package this activity as its main context on creation.
 */
package com.android.bt.rc

import android.os.Bundle
import com.rc.STScalePackage
import com.reactnativenavigation.NavigationActivity

class MainActivity : NavigationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        println("=========onCreate")
        // Runs before super.onCreate, so the context is already set during base startup.
        STScalePackage.daltaliaScalePackage.setMainContext(this)
        super.onCreate(savedInstanceState)
    }
}
