/*
 * Checks the floor plan screen reached from an exhibitor's stand, from a session's room and from
 * the exhibition map tile. The plan is a SubsamplingScaleImageView with a separate pin view placed
 * over it. awaitPinOn maps a point of the plan to the screen with sourceToViewCoord and waits
 * until the pin's tip is within a pixel of it. animate runs a zoom or pan to its end by drawing
 * frames, and the first test uses it to show that the pin moves with its point.
 */
package com.drareren.startechup.jfe2021.activities

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.drareren.startechup.jfe2021.settle
import com.drareren.startechup.jfe2021.snapshot
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.details.ExhibitorDetailsActivity
import com.drareren.startechup.jfe2021.activities.details.FacultyDetailsActivity
import com.drareren.startechup.jfe2021.repository.local.model.Session
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FloorPlanTest : TileScreenTest() {

    private fun map(plan: Activity) = plan.findViewById<SubsamplingScaleImageView>(R.id.imageViewMap)!!

    private fun pin(plan: Activity) = plan.findViewById<View>(R.id.imageViewExhibitorLocation)!!

    /** The pin's tip (its bottom centre, 2 dp up at the plan's scale) on screen. */
    private fun pinTip(plan: Activity): PointF {
        val pin = pin(plan)
        // The tip is the pin's bottom centre raised by 2 dp times the density and the map scale;
        // on xhdpi (density 2) at scale 0.5 that is 2 px.
        return PointF(pin.x + pin.width / 2f, pin.y + pin.height - 2 * plan.resources.displayMetrics.density * map(plan).scale)
    }

    /** Waits until the plan is shown with the pin's tip on the point ([x], [y]) of the plan. */
    private fun awaitPinOn(plan: Activity, x: Float, y: Float): PointF = await {
        // Null until the map is ready and the pin is shown, which keeps await waiting.
        val point = map(plan).takeIf { it.isReady && pin(plan).isShown }?.sourceToViewCoord(x, y)
        // Accepted only within one pixel on each axis; otherwise null, and the wait goes on.
        pinTip(plan).takeIf { point != null && abs(it.x - point.x) < 1 && abs(it.y - point.y) < 1 }
    }

    /** Runs the zoom or pan animation [zoomOrPan] starts on [map] to its end, drawing its frames as the screen would. */
    private fun animate(map: SubsamplingScaleImageView, zoomOrPan: () -> SubsamplingScaleImageView.AnimationBuilder?) {
        var ended = false
        // A 100 ms duration lets the animation end within a few rounds of the advancing looper
        // clock.
        zoomOrPan()!!.withDuration(100).withOnAnimationEventListener(object : SubsamplingScaleImageView.DefaultOnAnimationEventListener() {
            override fun onComplete() { ended = true }
        }).start()
        // An offscreen canvas the size of the map.
        val frame = Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888))
        // A frame is drawn on each round to move the animation on; the wait ends once onComplete
        // has set ended.
        await { map.draw(frame); ended.takeIf { it } }
    }

    @Test
    fun theStandOpensThePlanWithAPinThatStaysOnItsPointAsThePlanIsZoomedAndPanned() {
        val exhibitors = openFromHome("Exhibitors") as ExhibitorActivity
        val list = exhibitors.findViewById<RecyclerView>(R.id.recyclerViewExhibitor)!!
        val names = await { texts(list, R.id.textViewPartnerName).takeIf { it.size == 3 } }
        rows(list)[names.indexOf("Medivue Optics")].performClick()
        val details = nextScreen(exhibitors) as ExhibitorDetailsActivity
        details.findViewById<View>(R.id.textViewStand)!!.performClick()
        val plan = nextScreen(details) as FloorPlanActivity
        // The stand opens the plan with the pin on the point (260, 640) in the plan's own
        // coordinates.
        val first = awaitPinOn(plan, 260f, 640f)
        snapshot(plan, "floor-plan")

        val map = map(plan)
        // Zooms to the maximum scale around another centre; the pin must follow its point.
        animate(map) { map.animateScaleAndCenter(map.maxScale, PointF(400f, 500f)) }
        val zoomed = awaitPinOn(plan, 260f, 640f)
        // A new screen position shows the pin moved with the plan rather than staying fixed.
        assertNotEquals(first, zoomed)
        animate(map) { map.animateCenter(PointF(300f, 700f)) }
        assertNotEquals(zoomed, awaitPinOn(plan, 260f, 640f))
    }

    @Test
    fun aSessionsRoomOpensThePlanAtTheRoom() {
        // the programme, as the app's start-up sync stores it
        repo.syncAll()
        await { Realm.getDefaultInstance().where(Session::class.java).findAll().size.takeIf { it == 6 } }
        val speakers = openFromHome("Speakers") as FacultyActivity
        val list = speakers.findViewById<RecyclerView>(R.id.recyclerViewFaculty)!!
        val names = await { texts(list, R.id.textViewFacultyFullName).takeIf { it.size == 4 } }
        rows(list)[names.indexOf("Vannier, Éloïse")].performClick()
        val speaker = nextScreen(speakers) as FacultyDetailsActivity
        // The speaker has exactly one session; single() fails otherwise.
        rows(speaker.findViewById(R.id.recyclerViewProgram)!!).single().performClick()
        val session = nextScreen(speaker)
        val room = session.findViewById<TextView>(R.id.textViewRoom)!!
        assertEquals("Auditorium Rhône", room.text.toString())
        room.performClick()
        val plan = nextScreen(session) as FloorPlanActivity
        // The room's point on the plan.
        awaitPinOn(plan, 320f, 190f)
        // The plan's title is the room's level.
        assertEquals("Level 1", plan.intent.getStringExtra("key-title"))
    }

    @Test
    fun theExhibitionMapTileOpensThePlanWithoutAPin() {
        val plan = openFromHome("Exhibition map") as FloorPlanActivity
        await { map(plan).takeIf { it.isReady } }
        // Gives a pin time to appear before checking that none is shown.
        settle(300)
        assertFalse(pin(plan).isShown)
    }
}
