package com.prinorix.xintongyun.listener

/**
 * Carries no data. Implementers get only the signal that loading ended.
 */
interface H5LoadFinishedListener {
   fun h5LoadFinished()
}
