package fr.obsaren.tv

import android.content.pm.PackageManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteUpdateTest {
    @Test
    fun probe() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        @Suppress("DEPRECATION") val info = runCatching { app.packageManager.getPackageArchiveInfo("/tmp/upd/release.apk", PackageManager.GET_SIGNATURES) }
        println("PROBE " + info + " " + info.getOrNull()?.packageName + " " + info.getOrNull()?.versionCode + " " + info.getOrNull()?.signatures?.map { java.security.MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) } })
        info.exceptionOrNull()?.printStackTrace()
        runCatching {
            val ctor = Class.forName("android.content.pm.PackageManager$1").declaredConstructors[0].apply { isAccessible = true }
            println("PROBE C " + ctor)
            val cb = ctor.newInstance()
            val cls = Class.forName("com.android.internal.pm.parsing.PackageParser2")
            val parser = cls.declaredConstructors.first { it.parameterCount == 4 }.apply { isAccessible = true }.newInstance(null, null, null, cb).also { println("PROBE P") }
            cls.getMethod("parsePackage", java.io.File::class.java, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType).invoke(parser, java.io.File("/tmp/upd/release.apk"), 32, false)
        }.exceptionOrNull()?.let { var e: Throwable? = it; while (e != null) { println("PROBE E " + e); e.stackTrace.take(12).forEach { println("   at " + it) }; e = e.cause } }
        @Suppress("DEPRECATION") val own = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SIGNATURES)
        println("PROBE own " + own.versionCode + " " + own.signatures?.size)
    }
}
