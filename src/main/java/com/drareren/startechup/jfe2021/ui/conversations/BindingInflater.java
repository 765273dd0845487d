package com.drareren.startechup.jfe2021.ui.conversations;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.drareren.startechup.jfe2021.databinding.FragmentListWithSearchBinding;

import kotlin.jvm.functions.Function3;

/**
 * Reference to [FragmentListWithSearchBinding.inflate] handed to the base fragment.
 */
final class BindingInflater implements Function3<LayoutInflater, ViewGroup, Boolean, FragmentListWithSearchBinding> {

    /**
     * One shared instance serves every fragment because the reference holds no state.
     */
    public static final BindingInflater INSTANCE = new BindingInflater();

    BindingInflater() {
    }

    @Override
    public FragmentListWithSearchBinding invoke(LayoutInflater inflater, ViewGroup parent, Boolean attachToParent) {
        // attachToParent is unboxed for inflate, so a null flag throws; the base fragment always passes false.
        return FragmentListWithSearchBinding.inflate(inflater, parent, attachToParent);
    }
}
