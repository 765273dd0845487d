/*
 * Shows one session, taken from the launching intent's extras under "key-session", with its image,
 * title, type line, date and time, room, description, chairmen and presentations. onInitView runs
 * the bind methods in a fixed order. Chairmen and presentations arrive later through repository
 * callbacks that fill RecyclerView adapters, while the room is looked up synchronously. The visit,
 * note and evaluation buttons go through updateSession, whose callback rebinds the session header
 * with the session the repository returns. The share action reads back the texts already shown in
 * the views.
 */
package com.drareren.startechup.jfe2021.activities.details

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.doOnPreDraw
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.device.ActionHelper
import com.drareren.startechup.jfe2021.device.DateFormatter
import com.drareren.startechup.jfe2021.device.DeviceUtils
import com.drareren.startechup.jfe2021.core.device.DialogHelper
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.device.TextFormatter
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.databinding.ActivityProgramDetailsBinding
import com.drareren.startechup.jfe2021.api.Resource
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.local.model.Intervention
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.services.sync.SyncType
import com.drareren.startechup.jfe2021.ui.list.adapters.ChairmenAdapter
import com.drareren.startechup.jfe2021.schedule.adapter.Presentation
import com.drareren.startechup.jfe2021.schedule.adapter.PresentationAdapter
import com.drareren.startechup.jfe2021.ui.list.adapters.spacing.GridSpacing
import com.drareren.startechup.jfe2021.ui.adapters.list.decoration.ItemSpacing

class ProgramDetailsActivity : BaseShellActivity()
{
    /**
     * Late-initialised in onCreate; any bind method that runs before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityProgramDetailsBinding
    // the session image's load, cleared when the screen is destroyed
    private var imageTarget: CustomTarget<Bitmap>? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        binding = ActivityProgramDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The activity title is cast to String, so the title must be a non-null String at this
        // point or the cast throws.
        repo.submitTitle(title as String)

        binding.scrollViewContent.scrollTo(0, 0)
        val itemMargin = resources.getDimensionPixelSize(R.dimen.margin_8dp)
        // Two columns, matching the two-span GridLayoutManager that bindChairmen sets on the same
        // list.
        ViewHelper.addSpacing(binding.recyclerViewChairmen, GridSpacing(2, itemMargin, false))
        ViewHelper.addSpacing(binding.recyclerViewPresentation, ItemSpacing())
    }

    override fun onDestroy()
    {
        super.onDestroy()
        // an image still loading then no longer writes into this screen's views
        imageTarget?.let { Glide.with(applicationContext).clear(it) }
    }

    // Runs on create and on each sync of the sessions.
    override fun onInitView(savedInstanceState: Bundle?, intent: Intent)
    {
        // Without a session extra none of the bind methods run, so the views keep their layout
        // defaults.
        val session = intent.extras?.getParcelable<Session>("key-session")
        session?.let { bindSessionInfo(it) }
        session?.let { bindDateTime(it) }
        session?.let { bindRoom(it) }
        session?.let { bindDescription(it) }
        session?.let { bindChairmen(it) }
        session?.let { bindPresentations(it) }
    }

    /**
     * Sessions are the only data this screen asks the base activity to keep in sync.
     */
    override fun getSyncTasks(): Array<SyncType>
    {
        return arrayOf(SyncType.SESSIONS)
    }

    override val screenType: ViewMode get() = ViewMode.DETAIL
    
    override fun onActionSelected(view: View)
    {
        when (view.id)
        {
            R.id.imageViewActionBarAction ->
            {
                // Joins five view texts with newlines, so the shared message matches what is
                // displayed, including the date and the time with "h", e.g. a title, a type line,
                // a date, "09h30 - 10h15" and a room name.
                val text = String.format(
                    "%s\n%s\n%s\n%s\n%s",
                    binding.textViewTitle.text.toString(),
                    binding.textViewSessionDescription.text.toString(),
                    binding.textViewDate.text.toString(),
                    binding.textViewTime.text.toString(),
                    binding.textViewRoom.text.toString()
                )

                DeviceUtils.shareText(this, text)
            }
        }
    }

    private fun bindSessionInfo(session: Session)
    {
        // Glide is given the application context, so the load is tied to the application lifecycle
        // rather than to this activity.
        // The screen clears the load when it is destroyed.
        imageTarget =
            Glide.with(applicationContext)
            .asBitmap()
            .load(session.imageUrl)
            .into(object : CustomTarget<Bitmap>()
            {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?)
                {
                    if (resource.height > 0)
                    {
                        resource.height
                    }
                    else
                    {
                        resource.height = 0
                    }
    
                    binding.imageViewSession.setImageBitmap(resource)
                }
    
                // Nothing in the view is reset when the load is cleared.
                override fun onLoadCleared(placeholder: Drawable?)
                {}
            })
        
        binding.textViewTitle.text = session.title
        
        // Session type, theme and language are combined into one line by TextFormatter.
        binding.textViewSessionDescription.text = TextFormatter.INSTANCE.joinNonEmpty(session.sessionType, session.theme, session.language)
        
        val color = session.color
        // Only null or empty colours are skipped; any other text goes to Color.parseColor, which
        // throws IllegalArgumentException if it cannot parse it, e.g. "#1E88E5" parses but
        // "blue-ish" does not.
        if (!color.isNullOrEmpty())
        {
            binding.textViewSessionDescription.setTextColor(Color.parseColor(color))
        }
        
        binding.buttonMyVisits.isActivated = session.isInMyVisits
        // The new value is the opposite of the button's state at click time, e.g. an activated
        // button sends false. The button itself only changes when the repository callback rebinds
        // this section.
        binding.buttonMyVisits.setOnClickListener {
            updateSession(session.id, !binding.buttonMyVisits.isActivated)
        }
        
        binding.buttonNotes.isActivated = session.hasNotes
        binding.buttonNotes.setOnClickListener {
            // Only the note is sent; the visit flag is passed as null and rating and comment keep
            // their null defaults.
            val onNote = { note: String ->
                updateSession(session.id, isMyVisit = null, note = note)
            }
    
            ActionHelper.NoteEditor.editNote(this, session.title, session.note, onNote)
        }
        
        binding.buttonEvaluate.isActivated = session.isEvaluated
        binding.buttonEvaluate.setOnClickListener {
            // Sends the rating and comment from the evaluation editor, leaving the visit flag and
            // note null.
            val onRating = { rate: Int, comment: String ->
                updateSession(session.id, rating = rate, comment = comment)
            }
    
            ActionHelper.NoteEditor.editEvaluation(this, session.title, session.rating, session.comment, onRating)
        }
        
        // Waits until the visits button has been measured so its width is known, then gives the
        // moderator and interact buttons that same width.
        binding.buttonMyVisits.doOnPreDraw {
            val width = it.width
            binding.buttonModerator.setWidth(width)
            binding.buttonInteract.setWidth(width)
        }
        
        binding.buttonInteract.setOnClickListener {
            // A missing sign hash becomes the text "null" in the Kotlin string template, giving
            // "null&session=<id>".
            val signHash: String? = pref.get<String>(PreferenceStore.UserField.SIGNHASH)
            Navigator.openWebViewer(this, null, session.interactUrl, "$signHash&session=${session.id}")
        }
        
        binding.buttonModerator.setOnClickListener {
            val signHash = pref.get<String>(PreferenceStore.UserField.SIGNHASH)
            // Unlike interact and poll, the page address here is fixed rather than taken from the
            // session; only the session id in the extra part changes.
            Navigator.openWebViewer(this, "Moderator", "https://portal.example/register/chairman.aspx?e=1287&top=0&menu=0", "$signHash&session=${session.id}")
        }
        
        binding.buttonPoll.setOnClickListener {
            val signHash = pref.get<String>(PreferenceStore.UserField.SIGNHASH)
            Navigator.openWebViewer(this, "Sondage", session.pollUrl, "$signHash&session=${session.id}")
        }

        ViewHelper.selectForMarquee(arrayOf<TextView>(binding.textViewSessionDescription, binding.textViewTitle))

        // Show Interact if available else hide the section
        ViewHelper.setVisible(binding.frameNotes, !session.interactUrl.isNullOrEmpty())

        // Show Poll if available else hide the section
        ViewHelper.setVisible(binding.framePoll, !session.pollUrl.isNullOrEmpty())
    }

    private fun bindDateTime(session: Session)
    {
        // The stored date is read with the pattern named YYYY_MM_DD and shown with the one named
        // dd_MMMM_YYYY.
        binding.textViewDate.text = DateFormatter.format(
            session.date,
            DateFormatter.DatePattern.YYYY_MM_DD,
            DateFormatter.DatePattern.dd_MMMM_YYYY
        )
        
        // Start and end are formatted with the same kk_mm pattern on both sides, and each ":" is
        // then replaced, so "09:30 - 10:15" becomes "09h30 - 10h15".
        binding.textViewTime.text = String.format(
            "%s - %s",
            DateFormatter.format(
                session.startTime,
                DateFormatter.DatePattern.kk_mm,
                DateFormatter.DatePattern.kk_mm
            ),
            DateFormatter.format(
                session.endTime,
                DateFormatter.DatePattern.kk_mm,
                DateFormatter.DatePattern.kk_mm
            )
        ).replace(":", "h")
        
        ViewHelper.setVisible(binding.layoutTime, true)
    }

    private fun bindChairmen(session: Session)
    {
        // A session without an id throws here, before the adapter is made.
        val sessionId: String = session.id!!
        val adapter = ChairmenAdapter(sessionId).apply {
            setOnItemClick { item, _, _ ->
                Navigator.openFacultyDetails(this@ProgramDetailsActivity, item)
            }
        }

        binding.recyclerViewChairmen.apply {
            ViewCompat.setNestedScrollingEnabled(this, false)
            setAdapter(adapter)
            layoutManager = GridLayoutManager(this@ProgramDetailsActivity, 2)
        }
        
        // Faculties are sorted by the order of their intervention in this session; compareValues
        // puts a missing order first, so orders 2, null, 1 come out as null, 1, 2.
        repo.fetchFacultiesBySessionId(session.id) { facultyRes: Resource<List<Faculty>> ->
            facultyRes.data?.also { faculties ->
                
                val items: List<Faculty> = faculties.sortedWith { o1: Faculty, o2: Faculty ->
                    val firstOrder = o1.interventions?.find { it.sessionId == session.id }?.order
                    val secondOrder = o2.interventions?.find { it.sessionId == session.id }?.order
                    compareValues(firstOrder, secondOrder)
                }
    
                adapter.setItems(items)
                
                // Keynotes get an empty header, a single faculty the singular label, and any other
                // count the plural; with zero faculties the layout is hidden anyway.
                val moderatorText = when
                {
                    session.sessionType == "KEYNOTE" -> ""
                    faculties.size == 1 -> "Modérateur"
                    else -> "Modérateurs"
                }
    
                binding.textViewChairmenHeader.text = moderatorText
                ViewHelper.setVisible(binding.layoutChairmen, faculties.isNotEmpty())
                
                // The user moderates this session when their stored number matches one of the chairmen
                val isSessionModerator = faculties.any {
                    // The stored number is turned into a string and compared case-insensitively
                    // with each chairman's phone number.
                    it.phoneNumber.equals(pref.get<Any>(PreferenceStore.UserField.NUMBER)?.toString(), ignoreCase = true)
                }
                
                ViewHelper.setVisible(binding.frameChairmen, isSessionModerator)
            }
        }
    }

    private fun bindPresentations(session: Session)
    {
        val adapter = PresentationAdapter(repo)

        // Tapping a speaker asks a question only for sessions with presentations, and only when
        // the intervention has an id.
        if (session.hasPresentations)
        {
            adapter.setSpeakerListener { presentation ->
                presentation.intervention.id?.also { DialogHelper.askQuestion(this, it, repo) }
            }
        }

        adapter.setInterventionListener { intervention ->
            val summary = repo.getAbstractById(intervention.abstractId!!.toInt())!!
            Navigator.openAbstractDetails(this, summary)
        }

        binding.recyclerViewPresentation.apply {
            ViewCompat.setNestedScrollingEnabled(this, false)
            setAdapter(adapter)
        }
        
        // Presentations load in two steps: first the session's interventions, then the faculties
        // linked to their ids.
        repo.fetchSessionItems(session.id) { interventionRes: Resource<List<Intervention>> ->

            interventionRes.data?.also { interventions ->

                ViewHelper.setVisible(binding.layoutPresentations, interventions.isNotEmpty())

                if (interventions.isNotEmpty()) {
                    // Interventions without an id are left out of the lookup but still get a
                    // presentation below.
                    val ids: Array<String> = interventions.mapNotNull { it.id }.toTypedArray()

                    repo.fetchFacultiesByInterventionIds(ids) { result ->

                        val presentations: MutableList<Presentation> = ArrayList(10)

                        // Each intervention becomes exactly one presentation in repository order,
                        // even with no speakers; speakers are null when the faculty lookup returns
                        // no data.
                        interventions.forEachIndexed { _, intervention ->

                            val speakers = result.data?.filter {
                                // A faculty counts as a speaker when any of its intervention links
                                // has an interventionId that contains this intervention's id.
                                it.interventions?.any { link ->
                                    link.interventionId.contains(intervention.id)
                                } == true
                            }

                            presentations.add(Presentation(speakers, intervention))
                        }


                        // Presentations always match the intervention count here, so this repeats
                        // the visibility set above once the speakers are known.
                        ViewHelper.setVisible(binding.layoutPresentations, presentations.isNotEmpty())
                        adapter.setItems(presentations)
                    }
                }
            }
        }
    }

    private fun bindRoom(session: Session)
    {
        binding.textViewRoom.text = session.roomName

        // If the room is not found, the text gets neither the location icon nor a click listener.
        val room = repo.getRoom(session.roomId)
        room?.also {
            // A room with neither a map URL nor a map title only gets the location icon; otherwise
            // tapping the room name opens the floor plan.
            if (room.mapUrl.isNullOrEmpty() && room.mapTitle.isNullOrEmpty())
            {
                binding.textViewRoom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_on_black_24dp, 0, 0, 0)
            }
            else
            {
                binding.textViewRoom.setOnClickListener {
                    Navigator.openFloorPlan(this, room.mapUrl, room.mapTitle, room.mapToken)
                }
            }
        }
        
        ViewHelper.selectForMarquee(arrayOf<TextView>(binding.textViewRoom))
        // The room section is hidden whenever the session has no room name, whatever the room
        // lookup returned.
        ViewHelper.setVisible(binding.layoutRoom, !binding.textViewRoom.text.isNullOrEmpty())
    }

    private fun bindDescription(session: Session)
    {
        // Bind Description
        binding.textViewDetails.text = session.description
        ViewHelper.selectForMarquee(arrayOf<TextView>(binding.textViewDetails))
        // The details section is hidden when the session has no description.
        ViewHelper.setVisible(binding.layoutDetails, !binding.textViewDetails.text.isNullOrEmpty())
    }
    
    /**
     * Callers pass only the field they change and leave the rest null.
     */
    private fun updateSession(sessionId: String?, isMyVisit: Boolean? = null, note: String? = null, rating: Int? = null, comment: String? = null)
    {
        repo.updateSession(sessionId, isMyVisit, note, rating, comment) {
            // Rebinding with the returned session refreshes the button states, replaces every
            // click listener so they capture the new session, and starts a new image load; a null
            // session throws here.
            bindSessionInfo(it!!)
        }
    }
}
