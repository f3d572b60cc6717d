package com.dordatro.quantumconnect

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the README's start command. Opens MainActivity on a desk with a mail account on
 * GreenMail, checks its mail and saves a picture of the window to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShowApp : AppTest() {
    @Test
    fun show() = MailServer().use { server ->
        val account = server.account("you", "you@quantum.example")
        server.deliver("you@quantum.example", "Welcome to your new desk", from = "jon@example.com")
        val activity = launch()
        activity.vm.update { it.with(account) }
        println(activity.vm.after { sync(listOf("you"), "inbox", false) })
        waitFor(step = 20) { activity.vm.desk.letters.any { it.accountId == "you" } }
        repeat(20) { waitFor(step = 20) { true } }
        val window = activity.get().window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }
}
