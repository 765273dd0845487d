/*
 * Builds the home screen of tiles and the search box over one `ActivityMainBinding`, which
 * `onCreate` assigns and every view method then reads. `onCreate` inflates the layout, runs
 * `HomeLoader`, wires the search suggestions and compares remote data-set versions with the ones
 * stored in preferences. When the home content has a width, `onInitView` fetches the settings and
 * runs four steps in order. It computes `rowCount` from the summed item spans, sets the table
 * height to `rowCount` times a column width, fills one row per count with tiles, and binds both
 * buttons to the web viewer. Tiles and buttons both leave the screen through `Navigator`.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.view.doOnLayout
import com.bumptech.glide.Glide
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.device.Checks
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.device.Units
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.databinding.ActivityMainBinding
import com.drareren.startechup.jfe2021.ui.adapters.list.decoration.ItemSpacing
import com.drareren.startechup.jfe2021.repository.local.model.ContentItem
import com.drareren.startechup.jfe2021.repository.local.model.Settings
import com.drareren.startechup.jfe2021.repository.status.ResultStatus
import com.drareren.startechup.jfe2021.services.sync.DocumentSyncService
import com.drareren.startechup.jfe2021.services.sync.SyncType
import com.drareren.startechup.jfe2021.ui.widgets.SearchView

class MainActivity : BaseShellActivity() {
    /**
     * Holds the value last computed by `computeRowCount`, set inside the settings callback just
     * before the table is sized and filled.
     */
    var rowCount: Int = 0

    /**
     * Assigned in `onCreate`, so reading it before then throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var binding: ActivityMainBinding

    /**
     * Every tile's click listener calls this with its own entry, so all tile navigation goes
     * through this single lambda.
     */
    private val tileClickHandler: (ContentItem) -> Unit = { item ->
        Navigator.openContentItem(this, item)
    }

    override fun onInitView(savedInstanceState: Bundle?, intent: Intent) {
        val contentHome = binding.contentHome.rootViewHome

        // Runs when the width is known: at once if the content is laid out (a settings sync), else
        // after its first layout. contentHome.width is 0 before layout, which would size the table
        // to 0.
        contentHome.doOnLayout {
            // A result with null data does nothing, leaving the table as it was. `rowCount` is set
            // first because `resizeTable` and `populateSection` both take it.
            repo.fetchSettings { it.data?.let { settings ->
                rowCount = computeRowCount(settings)
                resizeTable(rowCount, contentHome.width, settings.itemsPerRow)
                populateSection(settings, rowCount)
                bindPrimaryButton(settings.primaryButtonUrl)
                bindSecondaryButton(settings.secondaryButtonUrl)
            } }
        }
    }

    /**
     * Only the settings sync is requested for this screen.
     */
    override fun getSyncTasks() = arrayOf(
        SyncType.SETTINGS
    )

    private fun bindPrimaryButton(primaryButtonUrl: String?) {
        // The listener is set only for a non-null URL. A later null leaves no earlier listener in
        // place.
        if (primaryButtonUrl != null) {
            // The URL is captured when the button is bound, but the sign hash is read from
            // preferences on each click, so a later sign-in is picked up without rebinding.
            binding.contentHome.primaryButton.setOnClickListener {
                Navigator.openWebViewer(
                        this@MainActivity, null, primaryButtonUrl,
                        pref[PreferenceStore.HashField.SIGNHASH])
            }
        } else {
            binding.contentHome.primaryButton.setOnClickListener(null)
        }
    }

    private fun bindSecondaryButton(secondaryButtonUrl: String?) {
        // Same rules as the primary button: a null URL clears the listener.
        if (secondaryButtonUrl != null) {
            binding.contentHome.secondaryButton.setOnClickListener {
                Navigator.openWebViewer(
                        this@MainActivity, null, secondaryButtonUrl,
                        pref[PreferenceStore.HashField.SIGNHASH])
            }
        } else {
            binding.contentHome.secondaryButton.setOnClickListener(null)
        }
    }

    /**
     * Ceiling division of the summed spans by `itemsPerRow`, returning 0 when there is no item
     * list. Example: spans 2, 2, 1 sum to 5, and with 3 per row 5 / 3 = 2 remainder 2, so 3 rows
     * are returned.
     */
    fun computeRowCount(settings: Settings): Int {
        val cols = settings.itemsPerRow
        val items = settings.items ?: return 0
        val itemSpans = items.sumOf { it.span }
        val rows = itemSpans / cols

        return if (itemSpans % cols == 0) {
            rows
        } else {
            rows + 1
        }
    }

    /**
     * Identifies this activity to the base shell as the main screen.
     */
    override val screenType: ViewMode get() = ViewMode.MAIN

    override fun onActionSelected(view: View) {
        // Do nothing.
    }

    /**
     * Builds one tile from four optional layers: image, tinted colour, title and icon. It adds a
     * press ripple and a click handler, and may start the document sync for login-only entries.
     */
    private fun createTile(entry: ContentItem, context: Context = this): RelativeLayout {
        val tileLayout = RelativeLayout(context)

        // Added first, so the colour layer, title and icon added later draw on top of the image.
        entry.imageUrl?.let {
            val imgView = ImageView(context)
            Glide.with(context).load(it).into(imgView)
            tileLayout.addView(imgView)
        }

        // Width 0 with the span as weight gives each tile the share of the row that matches its
        // span.
        val tileLayoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, entry.span.toFloat())

        with(tileLayout) {
            setPadding(2, 2, 2, 2)
            layoutParams = tileLayoutParams
        }

        if (!entry.backgroundColor.isNullOrEmpty()) {
            val backgroundView = View(context)
            // `Color.parseColor` throws `IllegalArgumentException` for a string it cannot parse.
            // Alpha 76 of 255 leaves the colour at about 30% opacity over the image.
            backgroundView.background = ColorDrawable(Color.parseColor(entry.backgroundColor)).apply {
                alpha = 76
            }
            tileLayout.addView(backgroundView)
        }

        val textViewLayoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val margin = context.resources.getDimensionPixelOffset(R.dimen.margin_4dp)
        textViewLayoutParams.setMargins(margin, 0, margin, 0)

        val hasIcon = !entry.iconUrl.isNullOrEmpty()

        // With an icon, the title is pinned to the bottom and stretched across the tile so the
        // icon can sit above it. Without one, the title is centred.
        if (hasIcon) {
            with(textViewLayoutParams) {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
        } else {
            textViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        }


        val textView = TextView(context)
        // A null id throws here. The icon's `ABOVE` rule refers to this id, so it must be set
        // before the icon params are built.
        textView.id = entry.id!!
        textView.text = entry.title
        textView.gravity = Gravity.CENTER
        // Two minimum lines keep the title block the same height whether a title wraps or not.
        textView.minLines = 2

        // `getDimension` already returns pixels, so the size is given in px to avoid scaling it a
        // second time.
        textView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            textView.resources.getDimension(R.dimen.home_text_size_11)
        )

        if (!entry.textColor.isNullOrEmpty()) {
            textView.setTextColor(Color.parseColor(entry.textColor))
        }

        tileLayout.addView(textView, textViewLayoutParams)

        if (hasIcon) {
            // Place icon

            val iconSize = context.resources.getDimensionPixelSize(R.dimen.home_icon_size)

            val iconParams = RelativeLayout.LayoutParams(iconSize, iconSize)

            val gap = context.resources.getDimensionPixelSize(R.dimen.margin_8dp)
            iconParams.setMargins(gap, gap, gap, 0)

            with(iconParams) {
                // The icon is anchored above the title by its id. The text view was added before
                // the icon, so the rule resolves within this parent.
                addRule(RelativeLayout.ABOVE, textView.id)
                addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
            }

            val iconView = ImageView(context)

            // Loaded with the application context, so this Glide request follows the application's
            // lifecycle rather than the activity's.
            Glide.with(applicationContext).load(entry.iconUrl).into(iconView)

            tileLayout.addView(iconView, iconParams)
        }

        // Resolves the theme's selectable background for press feedback. The colour layer is a
        // child view, so it does not replace this background.
        with(TypedValue()) {
            theme.resolveAttribute(android.R.attr.selectableItemBackground, this, true)
            tileLayout.setBackgroundResource(resourceId)
        }

        tileLayout.setOnClickListener {
            tileClickHandler(entry)
        }

        // Runs once for each login-required tile while a sign hash is stored. A settings sync that
        // refills the table starts the service again for each such tile.
        if (entry.isLoginRequired &&
            !pref.get<String>(PreferenceStore.HashField.SIGNHASH).isNullOrEmpty()
        ) {
            DocumentSyncService.start(this@MainActivity)
        }

        return tileLayout
    }

    /**
     * Height 0 with weight 1 makes every row take an equal share of the height that `resizeTable`
     * gives the table.
     */
    private fun createRowLayout(): LinearLayout {
        val rowLayout = LinearLayout(this)

        rowLayout.orientation = LinearLayout.HORIZONTAL

        val rowLayoutParams = TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                       0, 1f)
        rowLayout.layoutParams = rowLayoutParams

        return rowLayout
    }

    // Shrinks the number of columns until a cell is at least 77dp wide, down to one column.
    private fun computeColumnWidth(cols: Int, totalWidth: Int, maxCols: Int = 5): Int {
        // Example: 1080 px wide with 6 columns is first capped at 5, giving 216 px. If that
        // converts to under 77 dp, the call repeats with 4, giving 270 px. With 3 columns the
        // width is 360 px straight away, because `cols` is below the cap.
        val columnWidth: Int = if (cols > maxCols) {
            totalWidth / maxCols
        } else {
            totalWidth / cols
        }

        return if (Units.toDp(columnWidth) < 77 && maxCols > 1) {
            computeColumnWidth(cols, totalWidth, maxCols - 1)
        } else { columnWidth }
    }

    fun resizeTable(rowCount: Int, totalWidth: Int, cols: Int) {
        // Each row is as tall as one column is wide, so cells come out roughly square. For
        // example, 3 rows at 270 px give an 810 px table.
        val size = rowCount * computeColumnWidth(cols, totalWidth)

        val tableLayoutParams = binding.contentHome.tableLayoutHome.layoutParams

        tableLayoutParams.height = size

        // The params are assigned back so that the view applies the changed height and lays out
        // again.
        binding.contentHome.tableLayoutHome.layoutParams = tableLayoutParams
    }

    fun populateSection(section: Settings, rows: Int) {
        val items = section.items ?: return
        // Clears old rows so that a repeated call, such as after a settings sync, replaces the
        // tiles rather than adding to them.
        binding.contentHome.tableLayoutHome.removeAllViews()

        val itemsSize = items.size
        var rowStart = 0

        // Example with 3 per row and spans 2, 2, 1: the first row takes two tiles with spans 2 and
        // 2, reaching 4, which is at least 3, so it closes. The second row takes the span-1 tile.
        // If the items run out early, the remaining rows are still added empty.
        for (i in 0 until rows) {
            // this creates rows
            val rowLayout = createRowLayout()

            var index = rowStart
            var cellCount = 0
            // A row closes once the summed spans reach itemsPerRow. The next row then
            // starts after the closing item. Null entries are skipped without adding to the count.
            while (index < itemsSize) {
                val entry = items[index]

                if (entry == null) {
                    index++
                    continue
                }

                cellCount += entry.span

                val tile = createTile(entry)

                rowLayout.addView(tile)
                // The next row resumes after the last tile placed here, so an entry is never drawn
                // twice.
                rowStart = index + 1

                if (cellCount < section.itemsPerRow) {
                    index++
                    continue
                }
                break
            }

            binding.contentHome.tableLayoutHome.addView(rowLayout)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding must exist before `setContentView` and before `HomeLoader` reads its views.
        binding = ActivityMainBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // Images, colours, button texts, the FCM token and the sync services; the tiles are built
        // in onInitView.
        HomeLoader(binding.contentHome.rootViewHome, this).run()

        // Search
        val suggestionAdapter = SuggestionAdapter()
        binding.recyclerViewSearchSuggestions.addItemDecoration(ItemSpacing())
        binding.recyclerViewSearchSuggestions.adapter = suggestionAdapter

        binding.searchView.listener = object : SearchView.SearchListener {
            override fun onSearchCleared() {
                binding.searchLoader.hide()
            }

            override fun onQueryChanged(query: String?) {
                // A null query leaves the suggestions untouched.
                if (query != null) {
                    val results = mutableListOf<Any>()
                    // Queries shorter than 3 characters submit an empty list, which clears the
                    // suggestions.
                    if (query.length >= 3) {
                        binding.searchLoader.show()
                        // The repository searches return their results directly, so all four run
                        // within this callback before the list is submitted.
                        val sessions = repo.searchSessions(query)
                        if (sessions.isNotEmpty()) {
                            results.add(SectionHeader(getString(R.string.program)))
                            // Each section is a header followed by at most its first three
                            // matches, in the order programme, faculty, exhibitors, abstracts.
                            results.addAll(if (sessions.size > 3) sessions.slice(0..2) else sessions.toList())
                        }
                        val faculty = repo.searchFaculties(query)
                        if (faculty?.isNotEmpty() == true) {
                            results.add(SectionHeader(getString(R.string.faculty)))
                            results.addAll(if (faculty.size > 3) faculty.slice(0..2) else faculty.toList())
                        }
                        val exhibitors = repo.searchExhibitors(query)
                        if (exhibitors?.isNotEmpty() == true) {
                            results.add(SectionHeader(getString(R.string.exhibitor)))
                            results.addAll(if (exhibitors.size > 3) exhibitors.slice(0..2) else exhibitors.toList())
                        }
                        val abstracts = repo.searchAbstractEntries(query)
                        if (abstracts?.isNotEmpty() == true) {
                            results.add(SectionHeader(getString(R.string.abstracts)))
                            results.addAll(if (abstracts.size > 3) abstracts.slice(0..2) else abstracts.toList())
                        }
                        // The loader shows while the four searches run.
                        binding.searchLoader.hide()
                    } else {
                        binding.searchLoader.hide()
                    }

                    suggestionAdapter.submitItems(results)
                }
            }

            override fun onQuerySubmitted(query: String?) {
                if (query != null) {
                    // Submitting opens the full search results screen for the query.
                    Navigator.openSearchResults(this@MainActivity, query)
                }
            }
        }

        // Collect the data sets whose remote version differs from the stored one
        repo.getVersions { data ->
            if (data.status == ResultStatus.SUCCESS) {
                val snapshotChanges: MutableList<SearchResultItem> = mutableListOf()

                // Each data set whose remote version differs from the stored preference adds one
                // item, made of a label and that remote version.
                if (!Checks.INSTANCE.equalStrings(
                        data.data?.programme(), pref[PreferenceStore.StringField.SESSIONS])
                ) {
                    snapshotChanges += SearchResultItem(
                        "programme", data.data?.programme())
                }
                if (!Checks.INSTANCE.equalStrings(
                        data.data?.partners(), pref[PreferenceStore.StringField.EXHIBITORS])
                ) {
                    snapshotChanges += SearchResultItem(
                        "partenaires", data.data?.partners())
                }
                if (!Checks.INSTANCE.equalStrings(
                        data.data?.interventions(),
                        pref[PreferenceStore.StringField.INTERVENTIONS])
                ) {
                    snapshotChanges += SearchResultItem(
                        "intervenants", data.data?.interventions())
                }
                if (!Checks.INSTANCE.equalStrings(
                        data.data?.moderators(), pref[PreferenceStore.StringField.FACULTY])
                ) {
                    snapshotChanges += SearchResultItem(
                        "mod\u00e9rateurs", data.data?.moderators())
                }
                if (!Checks.INSTANCE.equalStrings(
                        data.data?.abstracts(), pref[PreferenceStore.StringField.ABSTRACTS])
                ) {
                    snapshotChanges += SearchResultItem(
                        "abstracts", data.data?.abstracts())
                }

                // Drops every collected item that `IsEmptyTextPredicate` matches.
                snapshotChanges.removeAll(IsEmptyTextPredicate)
            }
        }
    }
}
