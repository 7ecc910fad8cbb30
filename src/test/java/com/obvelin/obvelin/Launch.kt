package com.obvelin.obvelin

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Robolectric hosts it and prints what MainActivity's screen says. Not part of
 * the test suite; run it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        prepareDevice()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println(screenText(activity.window.decorView).lines().filter(String::isNotBlank).joinToString("\n"))
    }
}
