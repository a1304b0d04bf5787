package com.pririrex.libs.commons.fragments;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.pririrex.libs.commons.R;

import bratania.android.fad7.Fad7;

/**
 * Dialog to pick one of the colours of a style (attr {@code nw_commons__color_picker_dialog__colors},
 * an array of colours) or of a default palette. OK sends {@link #WHAT_COLOR_CONFIRMED}, the colour
 * is {@code getIntValue(0)}.
 */
public class ColorPickerDialog extends Fad7 {

    public static final int WHAT_COLOR_CONFIRMED = -3;

    private static final String KEY_MATERIAL_COLOR_STYLE_RES = "material_color_style_res";

    public ColorPickerDialog setMaterialColorStyleRes(int styleRes) {
        getArguments().putInt(KEY_MATERIAL_COLOR_STYLE_RES, styleRes);
        return this;
    }

    public ColorPickerDialog setInitialColor(int color) {
        setIntValue(0, color);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int arrayId = R.array.nw_commons__color_picker_dialog__default_colors;
        int styleRes = getArguments().getInt(KEY_MATERIAL_COLOR_STYLE_RES);
        if (styleRes != 0) {
            TypedArray style = requireContext().obtainStyledAttributes(styleRes,
                    new int[]{R.attr.nw_commons__color_picker_dialog__colors});
            arrayId = style.getResourceId(0, arrayId);
            style.recycle();
        }
        TypedArray array = getResources().obtainTypedArray(arrayId);
        final int[] colors = new int[array.length()];
        for (int i = 0; i < colors.length; i++)
            colors[i] = array.getColor(i, 0);
        array.recycle();

        final int size = getResources().getDimensionPixelSize(R.dimen.nw_commons__color_picker_dialog__swatch_size);
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        final View preview = new View(requireContext());
        preview.setBackgroundColor(getIntValue(0));
        content.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        GridView grid = new GridView(requireContext());
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(size);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return colors.length;
            }

            @Override
            public Object getItem(int position) {
                return colors[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView : new View(parent.getContext());
                view.setLayoutParams(new GridView.LayoutParams(size, size));
                view.setBackgroundColor(colors[position]);
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setIntValue(0, colors[position]);
                preview.setBackgroundColor(colors[position]);
            }
        });
        content.addView(grid);
        return newAlertDialogBuilder(WHAT_COLOR_CONFIRMED).setView(content).create();
    }
}
