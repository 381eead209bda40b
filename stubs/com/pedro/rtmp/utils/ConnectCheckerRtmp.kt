// Stands in for RootEncoder's ConnectCheckerRtmp (the library isn't served here): the streamer's connection callbacks.
package com.pedro.rtmp.utils

interface ConnectCheckerRtmp {
    fun onConnectionStartedRtmp(rtmpUrl: String)
    fun onConnectionSuccessRtmp()
    fun onConnectionFailedRtmp(reason: String)
    fun onNewBitrateRtmp(bitrate: Long)
    fun onDisconnectRtmp()
    fun onAuthErrorRtmp()
    fun onAuthSuccessRtmp()
}
