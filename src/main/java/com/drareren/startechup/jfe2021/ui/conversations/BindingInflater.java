package com.drareren.startechup.jfe2021.ui.conversations;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.drareren.startechup.jfe2021.databinding.FragmentListWithSearchBinding;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Reference to [FragmentListWithSearchBinding.inflate] handed to the base fragment.
 */
final class BindingInflater extends FunctionReferenceImpl
        implements Function3<LayoutInflater, ViewGroup, Boolean, FragmentListWithSearchBinding> {

    /**
     * One shared instance serves every fragment because the reference holds no state.
     */
    public static final BindingInflater INSTANCE = new BindingInflater();

    BindingInflater() {
        // The arity 3 and the JVM signature describe the referenced inflate method and must match
        // its parameters and return type.
        super(3, FragmentListWithSearchBinding.class, "inflate",
                "inflate(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Z)Lcom/drareren/startechup/jfe2021/databinding/FragmentListWithSearchBinding;",
                0);
    }

    @Override
    public FragmentListWithSearchBinding invoke(LayoutInflater p1, ViewGroup p2, Boolean p3) {
        // p3 is unboxed for inflate, so a null flag throws; the base fragment always passes false.
        return FragmentListWithSearchBinding.inflate(p1, p2, p3);
    }
}
