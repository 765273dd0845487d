/*
 * Shows a details screen whose toolbar serves as the action bar, with an up arrow that closes the
 * screen.
 */
package com.drareren.startechup.jfe2021.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.drareren.startechup.jfe2021.R;
import com.drareren.startechup.jfe2021.databinding.ActivityConvoDetailsBinding;

import kotlin.jvm.internal.Intrinsics;

public final class ConvoDetailsActivity extends androidx.appcompat.app.AppCompatActivity {
    private ActivityConvoDetailsBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityConvoDetailsBinding.inflate(getLayoutInflater());

        setContentView(binding.getRoot());
        setTitle(getString(R.string.details));

        setSupportActionBar(binding.toolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // Every item is reported as handled, so items other than home are consumed and do nothing.
        if (item.getItemId() == android.R.id.home) finish();
        return true;
    }
}
