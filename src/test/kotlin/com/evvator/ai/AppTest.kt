package com.evvator.ai

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evvator.stubs.AndroidHost
import com.evvator.stubs.CloudStub
import com.evvator.stubs.ComputerStub
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** MainActivity hosted as Android would host it, with the cloud stand-in (and the computer's on demand). */
abstract class AppTest {
    val host = AndroidHost()
    val store: AppStore by lazy { AppStore(host.app) }
    val cloud = CloudStub()
    private var computer: ComputerStub? = null
    val pc: ComputerStub get() = computer ?: ComputerStub(cloud.base, ACCOUNT, PASSWORD).also { computer = it }

    init {
        store.saveCloudBase(cloud.base)
    }

    @After
    fun closeAll() {
        host.close()
        computer?.close()
        cloud.close()
    }

    fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()
    fun MainActivity.shown(id: Int): Boolean = findViewById<View>(id).isShown
    fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    fun MainActivity.rows(id: Int = R.id.recycler): RecyclerView = findViewById<RecyclerView>(id).also {
        it.measure(0, 0); it.layout(0, 0, 1080, 4000)
    }
    fun MainActivity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** The first view in the latest dialog that matches. */
    fun inDialog(match: (View) -> Boolean): View? = find(dialog().window!!.decorView, match)

    private fun find(v: View, match: (View) -> Boolean): View? = when {
        match(v) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), match) }
        else -> null
    }
    fun waitFor(what: String, condition: () -> Boolean) = assertTrue("timed out: $what", host.until(condition = condition))

    /** Logs in with the sample account through the login page and waits for the song list. */
    fun loggedIn(): MainActivity {
        pc
        val a = host.launch()
        a.findViewById<TextView>(R.id.etLoginAccount).text = ACCOUNT
        a.findViewById<TextView>(R.id.etLoginPassword).text = PASSWORD
        a.click(R.id.btnAccountLogin)
        waitFor("song list") { a.text(R.id.tvCount) == "共 3 首" }
        return a
    }

    companion object {
        const val ACCOUNT = "13800000000"
        const val PASSWORD = "music123"
    }
}
