/*
 * Tests the end-ride flow of RideFragment, opened from the dashboard's rides button, against the
 * rider's rides held by the backend. openRides waits for an exact row count, and endDialog taps a
 * row's end button and waits for the dialog's view. The tests then check which ride requests were
 * sent and how the backend's rides and balance changed. The photo path grants camera and storage
 * permissions, writes the bytes to the file the camera intent named and returns RESULT_OK by hand.
 * The app then uploads that file and ends the ride with its name.
 */
package com.meldalin.ride

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.meldalin.BackendTest
import com.meldalin.R
import com.meldalin.backend.Backend
import com.meldalin.settle
import com.meldalin.ui.DashBoardActivity
import com.meldalin.ui.ride.RideFragment
import com.meldalin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RideFragmentTest : BackendTest() {

    private lateinit var activity: DashBoardActivity
    private lateinit var fragment: RideFragment
    /**
     * These are getters, so each read sees the backend's current rides and requests and the list
     * view currently inflated.
     */
    private val rider get() = backend.user(Backend.RIDER)
    private val rows get() = fragment.requireView().findViewById<LinearLayout>(R.id.ridesList)
    private fun paths() = backend.requests.map { it.path }

    /** Opens the rides screen as the main screen's button does and waits for the live rides. */
    private fun openRides(count: Int) {
        activity = Robolectric.buildActivity(DashBoardActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnRides).performClick()
        waitUntil { activity.navController.currentDestination?.id == R.id.rideFragment }
        val host = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
        fragment = host.childFragmentManager.fragments.filterIsInstance<RideFragment>().single()
        // The wait is on an exact count, which must equal the number of rides the backend holds
        // for the rider.
        waitUntil { rows.childCount == count }
    }

    /** Taps the end button of row [row] and returns the end-ride dialog's view. */
    private fun endDialog(row: Int): View {
        // Rows follow the backend's ride order: row 0 is ride-1, row 1 is ride-2, and an appended
        // ride comes last.
        rows.getChildAt(row).findViewById<View>(R.id.btnEndRide).performClick()
        waitUntil { fragment.endRideDialog?.view != null }
        return fragment.endRideDialog!!.requireView()
    }

    private fun shownMessage(): String {
        // The alert is looked up in the fragment's child manager, not the activity's.
        waitUntil { fragment.childFragmentManager.findFragmentByTag("AlertDialog") != null }
        val alert = fragment.childFragmentManager.findFragmentByTag("AlertDialog") as DialogFragment
        return alert.requireView().findViewById<TextView>(R.id.txtMessage).text.toString()
    }

    @Test
    fun scooterRideEndsAfterTheGeofenceCheck() {
        signIn()
        openRides(2)
        val dialog = endDialog(0)
        // With photo verification on the button reads Take photo, yet ending ride-1 sends no
        // upload, only the geofence check and then the end request.
        assertEquals("Take photo", dialog.findViewById<Button>(R.id.btnYes).text.toString())
        dialog.findViewById<View>(R.id.btnYes).performClick()
        waitUntil { rider.rides.none { it.id == "ride-1" } && rows.childCount == 1 }
        // ride/live-ride is filtered out because loading the list requests it too. The balance
        // drops from 25.00 by the ride's 2.50.
        assertEquals(listOf("ride/check-geo-fence", "ride/end"), paths().filter { it.startsWith("ride/") && it != "ride/live-ride" })
        assertEquals(22.5, rider.balance, 1e-9)
        assertFalse(fragment.endRideDialogShow)
    }

    @Test
    fun scooterOutsideTheZoneShowsTheMessageAndKeepsTheRide() {
        signIn()
        // Moving ride-1 to latitude 53.0 makes the geofence check refuse. The message is shown,
        // ride/end is never sent and both rows stay.
        rider.rides.first { it.id == "ride-1" }.latitude = 53.0
        openRides(2)
        endDialog(0).findViewById<View>(R.id.btnYes).performClick()
        assertEquals("Please park inside the zone", shownMessage())
        assertFalse("ride/end" in paths())
        assertEquals(2, rows.childCount)
    }

    /** Ends ride-2 with a photo: grants the camera, writes [photo] where the camera was told to and hands it back. */
    private fun endWithPhoto(photo: ByteArray) {
        // FileProvider keeps its roots in a static map that outlives an earlier test's cache directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        signIn()
        openRides(2)
        endDialog(1).findViewById<View>(R.id.btnYes).performClick()

        // Robolectric only records the permission request. The test grants both permissions on the
        // application, then calls onRequestPermissionsResult itself with every entry granted.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toSet())
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )

        // The capture intent names its output as a uri in EXTRA_OUTPUT. Only that uri's last path
        // segment is used to place the file.
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera writes where the uri points: file_paths.xml maps "photos" to the cache's photos/.
        File(activity.cacheDir, "photos/${output.lastPathSegment}").writeBytes(photo)
        // An empty result intent is enough, because the app reads the photo from the file it
        // named, not from the returned data.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
    }

    @Test
    fun photoEndAsksPermissionsUploadsThePhotoAndEndsWithItsName() {
        val photo = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
        endWithPhoto(photo)
        // Exactly one upload must exist, with the written bytes. ride/end must name that upload in
        // photoFileName and carry ride-2 as rideId.
        waitUntil { backend.uploads.isNotEmpty() && rider.rides.none { it.id == "ride-2" } }
        val (name, bytes) = backend.uploads.entries.single()
        assertTrue(bytes.contentEquals(photo))
        val end = backend.requests.single { it.path == "ride/end" }
        assertEquals(name, end.body!!["photoFileName"].asString)
        assertEquals("ride-2", end.body!!["rideId"].asString)
    }

    @Test
    fun photoEndWhoseUploadAddressBreaksOffStillEndsTheRide() {
        // Dropping s3/upload breaks off the answer with the upload address. The ride still ends
        // and nothing is uploaded.
        backend.dropped += "s3/upload"
        endWithPhoto(byteArrayOf(1, 2, 3))
        waitUntil { "s3/upload" in paths() && rider.rides.none { it.id == "ride-2" } }
        // settle runs before the check so that queued work has finished, and a late upload would
        // still show up in backend.uploads.
        settle()
        assertTrue(backend.uploads.isEmpty())
    }

    @Test
    fun withoutPhotoVerificationTheDialogAsksYesAndHidesTheNote() {
        // signIn returns the session. Copying its config with imageVerificationParking 0 turns
        // photo verification off before the rides screen opens.
        signIn().apply { config = config!!.copy(imageVerificationParking = 0) }
        openRides(2)
        val dialog = endDialog(0)
        assertEquals("Yes", dialog.findViewById<Button>(R.id.btnYes).text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.txtNote).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.viewDivider).visibility)
    }

    @Test
    fun handClosedLockWithoutLockTypeShowsTheGif() {
        signIn()
        // ride-3 is appended with lock type axa and null as its second argument, so openRides
        // expects three rows and it becomes row 2.
        rider.rides += com.meldalin.backend.Ride("ride-3", null, "axa", "AXA bike", 52.3702, 4.8952, 1.0)
        openRides(3)
        val dialog = endDialog(2)
        // For this ride the dialog hides endRideLayout and shows the wait-for-close layout and the
        // GIF. Pressing OK ends the ride.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.endRideLayout).visibility)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.endRideWithWaitForCloseLayout).visibility)
        val gif = dialog.findViewById<ImageView>(R.id.ivGIF)
        assertEquals(View.VISIBLE, gif.visibility)
        waitUntil { gif.drawable != null }
        dialog.findViewById<View>(R.id.btnOk).performClick()
        waitUntil { rider.rides.none { it.id == "ride-3" } }
    }
}
