/*
 * Fills one presentation row: a two-line time block, the intervention title, and a line of speaker
 * names in which each name is a clickable span. Clicking a name opens that faculty's details
 * through Navigator, using the row's context. The binding is kept so PresentationAdapter can wire
 * the row's buttons through getBinding().
 */
package com.drareren.startechup.jfe2021.schedule.adapter;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.drareren.startechup.jfe2021.device.DateFormatter;
import com.drareren.startechup.jfe2021.device.Navigator;
import com.drareren.startechup.jfe2021.device.ViewHelper;
import com.drareren.startechup.jfe2021.databinding.ItemPresentationBinding;
import com.drareren.startechup.jfe2021.repository.local.model.Faculty;
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.BaseViewHolder;

public final class PresentationViewHolder extends BaseViewHolder<Presentation> {

    private final ItemPresentationBinding binding;

    public PresentationViewHolder(@NonNull ItemPresentationBinding binding) {
        super(binding);
        this.binding = binding;
    }

    @Override
    public void bind(@NonNull Presentation item) {

        // Start and end are added only when formatting returns a result. A formatted start S and
        // end E give "S\nE"; with no start, only "\nE" remains.
        String timeText = "";

        String start = DateFormatter.INSTANCE.formatDate(item.getIntervention().getStartTime(), DateFormatter.DatePattern.kk_mm, DateFormatter.DatePattern.HH_MM);
        if (start != null) {
            timeText += start;
        }

        String end = DateFormatter.INSTANCE.formatDate(item.getIntervention().getEndTime(), DateFormatter.DatePattern.kk_mm, DateFormatter.DatePattern.HH_MM);
        if (end != null) {
            timeText += "\n" + end;
        }

        binding.textViewStartTime.setText(timeText);
        binding.textViewTitle.setText(item.getIntervention().getTitle());

        // comma-separated speaker names, each one a link to the speaker's details
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (item.getSpeakers() != null) {
            int i = 0;
            for (Faculty faculty : item.getSpeakers()) {
                if (i != 0) builder.append(", ");
                // Built like the faculty rows: "Doe, Jane" when both names are set, "Jane" or
                // "Doe" when only one is, and no text or span when neither is.
                String text = faculty.getFirstName() == null || faculty.getFirstName().isEmpty()
                        || faculty.getLastName() == null || faculty.getLastName().isEmpty()
                        ? (faculty.getFirstName() == null || faculty.getFirstName().isEmpty()
                        ? (faculty.getLastName() == null || faculty.getLastName().isEmpty()
                        ? null
                        : faculty.getLastName())
                        : faculty.getFirstName())
                        : String.format("%s, %s", faculty.getLastName(), faculty.getFirstName());
                if (text != null) {
                    builder.append(text);
                    // The span covers only the name just appended, not the separator. After "Doe,
                    // Jane" (9 chars) and ", ", the next name "Roe, Ann" spans 11 to 19.
                    // EXCLUSIVE_EXCLUSIVE keeps later appends out of the span.
                    builder.setSpan(new PresenterLinkSpan(faculty, this, builder), builder.length() - text.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                i++;
            }
        }
        binding.textViewFullNamePresentation.setTextColor(Color.parseColor("#683BA2"));
        binding.textViewFullNamePresentation.setText(builder);
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpans, so
        // the names would not open details.
        binding.textViewFullNamePresentation.setMovementMethod(LinkMovementMethod.getInstance());
        ViewHelper.INSTANCE.animateViews(new TextView[]{binding.textViewTitle, binding.textViewFullNamePresentation});
    }

    public final ItemPresentationBinding getBinding() {
        return binding;
    }

    public static final class PresenterLinkSpan extends ClickableSpan {
        final Faculty faculty;
        final PresentationViewHolder holder;

        PresenterLinkSpan(Faculty faculty, PresentationViewHolder holder, SpannableStringBuilder builder) {
            this.faculty = faculty;
            this.holder = holder;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            // super applies the link colour and an underline; the underline is then turned off so
            // the names show in the link colour without it.
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(@NonNull View widget) {
            // The context is taken from the holder's itemView at click time.
            Navigator.INSTANCE.openFacultyDetails(holder.itemView.getContext(), faculty);
        }
    }
}
