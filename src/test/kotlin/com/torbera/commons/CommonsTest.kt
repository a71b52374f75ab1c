/*
 * Tests the Utils dialogs, the document pickers and ProgressDialog on a MainActivity under
 * Robolectric. Before each test, start() installs HostDocumentsProvider over a fresh temporary
 * folder and then builds the activity, so picker answers can carry document and tree URIs of real
 * files in that folder. A picker request is answered by taking the intent the activity started for
 * a result and sending a result back with the same intent; answerPicker then runs the looper so
 * the request's callback has fired before the assertions.
 */
package com.torbera.commons

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import bravalor.BravaLor
import bravalor.ConversionResult
import com.torbera.usbfilemanager.MainActivity
import host.HostDocumentsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import storage.UriBlockDevice
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CommonsTest {
    /**
     * JUnit gives each test a new empty folder and deletes it afterwards.
     */
    @get:Rule val folder = TemporaryFolder()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The provider serves files under the temporary folder and is installed before the
        // activity exists.
        HostDocumentsProvider.install(folder.root)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /**
     * Five steps of 300 ms of looper time, 1.5 s in all, with 20 ms of real sleep between steps.
     */
    private fun idle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            Thread.sleep(20)
        }
    }

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Answers the picker the app opened, as the user would. */
    private fun answerPicker(data: Intent?, resultCode: Int = Activity.RESULT_OK) {
        // Takes and removes the next intent started for a result; this fails if the app started
        // none. Sending the result back with that same intent matches it to the pending request.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        idle()
    }

    @Test
    fun confirmDialogButtonsReachTheirCallbacks() {
        // Counts how often the confirm callback runs; the negative button must leave the count at
        // 0, and the positive button must raise it to 1.
        var confirmed = 0
        Utils.showConfirmDialog("Title", "Sure?", "OK", "No") { confirmed++ }
        idle()
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(0, confirmed)
        Utils.showConfirmDialog("Title", "Sure?", "OK", "No") { confirmed++ }
        idle()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(1, confirmed)
    }

    @Test
    fun parentalGateRefusesAnEmptyAnswer() {
        var passed = false
        var failed = false
        // The first callback runs on a correct answer and the second on a wrong one, so exactly
        // one flag may end true.
        Utils.showParentalGate({ passed = true }, { failed = true })
        idle()
        val gate = latestDialog()
        // The answer field starts empty, and pressing OK with it empty counts as a failure that
        // shows the failed message.
        assertEquals("", findEditText(gate.window!!.decorView)!!.text.toString())
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(passed)
        assertTrue(failed)
        val incorrect = latestDialog()
        assertEquals(activity.getString(R.string.parental_gate_failed),
            incorrect.findViewById<TextView>(android.R.id.message).text.toString())
    }

    private fun findEditText(view: android.view.View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun pickOfSeveralFilesDeliversEveryOne() {
        // Three files of 1024, 2048 and 3072 bytes. The sizes are asserted in that order, which
        // checks that the items come back in clip order.
        val files = (1..3).map { File(folder.root, "f$it.img").apply { writeBytes(ByteArray(1024 * it)) } }
        var result: ConversionResult<ArrayList<UriBlockDevice>>? = null
        Utils.requestItemsList("r") { result = it }
        // The first URI creates the ClipData and the other two are added as further items, the way
        // a multiple pick returns its files.
        val clip = ClipData.newRawUri("", HostDocumentsProvider.documentUri(files[0]))
        files.drop(1).forEach { clip.addItem(ClipData.Item(HostDocumentsProvider.documentUri(it))) }
        answerPicker(Intent().apply { clipData = clip })
        assertEquals(BravaLor.BravaLorStatus.SUCCESS, result!!.status)
        assertEquals(listOf(1024L, 2048L, 3072L), result!!.items!!.map { it.size })
    }

    @Test
    fun folderPickDeliversAWritableFolderAndRefusesAReadOnlyOne() {
        val writable = folder.newFolder("out")
        var result: ConversionResult<DocumentFile>? = null
        // A writable folder picked for "rw" gives SUCCESS, and createFile on the returned
        // DocumentFile creates a real file in that folder.
        Utils.requestDocuments("rw") { result = it }
        answerPicker(Intent().setData(HostDocumentsProvider.treeUri(writable)))
        assertEquals(result!!.message, BravaLor.BravaLorStatus.SUCCESS, result!!.status)
        assertTrue(result!!.data!!.createFile("application/octet-stream", "new.bin") != null)
        assertTrue(File(writable, "new.bin").exists())

        // setWritable(false, false) removes write permission for every user, so the same "rw"
        // request on this folder gives FAILED.
        val readOnly = folder.newFolder("ro").apply { setWritable(false, false) }
        result = null
        Utils.requestDocuments("rw") { result = it }
        answerPicker(Intent().setData(HostDocumentsProvider.treeUri(readOnly)))
        assertEquals(BravaLor.BravaLorStatus.FAILED, result!!.status)
    }

    @Test
    fun progressDialogShowsUpdatesAndItsCancelReachesTheCaller() {
        var cancelled = false
        val progress = ProgressDialog.newInstance()
        // The values are set before the dialog is attached; they must appear once it is shown. The
        // cancelled lambda records a tap on the dialog's cancel button.
        progress.update("Exporting", "a.txt", 1f, 4f, cancelled = { cancelled = true })
        progress.attach(activity.supportFragmentManager, null)
        idle()
        val view = progress.dialog!!.window!!.decorView
        val texts = mutableListOf<String>()
        fun collect(v: android.view.View) {
            if (v is TextView) texts.add(v.text.toString())
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(view)
        assertTrue(texts.containsAll(listOf("Exporting", "a.txt")))
        // A partial update changes only the message and progress; the view is collected again
        // after idling.
        progress.update(message = "b.txt", progress = 2f)
        idle()
        texts.clear(); collect(view)
        assertTrue("b.txt" in texts)
        texts.clear()
        // The cancel button is found by its string through findViewsWithText rather than by id.
        val cancel = ArrayList<android.view.View>().also { view.findViewsWithText(it, activity.getString(R.string.cancel), android.view.View.FIND_VIEWS_WITH_TEXT) }
        assertTrue(cancel.isNotEmpty())
        cancel.first().performClick()
        idle()
        assertTrue(cancelled)
        // Dismissing the dialog removes the fragment, so isAdded turns false.
        progress.dismiss()
        idle()
        assertFalse(progress.isAdded)
    }
}
