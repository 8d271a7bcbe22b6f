/*
 * Holds one process-wide DaltaliaScalePackage instance, created once when the class is first used.
 */
package com.rc

import com.torberel.scale.react.DaltaliaScalePackage

class STScalePackage {
    companion object{
        val daltaliaScalePackage:DaltaliaScalePackage = DaltaliaScalePackage()
    }
}
