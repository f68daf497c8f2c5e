package fr.obsaren.tv

import android.app.Application

class ObsarenApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        RemoteHub.initialize(this)
        CloudSync.start(this)
    }
}
