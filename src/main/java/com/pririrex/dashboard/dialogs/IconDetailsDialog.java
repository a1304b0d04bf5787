/*
 * Shows a dialog with an icon's bitmap, its name and a favorite toggle, or an error message when
 * no bitmap was passed. The static factory packs the arguments into a Bundle, and onCreateDialog
 * reads them back to build the view. The host that implements IconDetailsDialogContainer hears
 * about each toggle right away. On dismiss it is asked to reload only if the favorite state ends
 * up different from where it started. A Palette pass over the bitmap later tints the dismiss
 * button.
 */
package com.pririrex.dashboard.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.util.DialogUtils;
import com.pririrex.dashboard.R;
import com.pririrex.dashboard.util.DrawableXmlParser;

public class IconDetailsDialog extends DialogFragment {

    /**
     * The bitmap is stored only when non-null, so whether the "icon" key exists is what later
     * picks the detail layout over the error message.
     */
    public static IconDetailsDialog create(Bitmap icon, DrawableXmlParser.Icon iconObj, boolean favorite) {
        final IconDetailsDialog dialog = new IconDetailsDialog();
        final Bundle args = new Bundle();
        if (icon != null) {
            args.putParcelable("icon", icon);
        }
        args.putSerializable("iconobj", iconObj);
        args.putBoolean("favorite", favorite);
        dialog.setArguments(args);
        return dialog;
    }

    private boolean mIsFavorite;
    /**
     * Holds the starting favorite state; toggling twice brings mIsFavorite back level with it, and
     * onDismiss then skips the reload.
     */
    private boolean mOldIsFavorite;
    private ImageView mFavoriteView;
    /**
     * Resolved once in onCreateDialog; stays null when no host implements the interface, and every
     * callback is then skipped.
     */
    private IconDetailsDialogContainer mContainer;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DrawableXmlParser.Icon icon = (DrawableXmlParser.Icon) getArguments().getSerializable("iconobj");

        //noinspection ConstantConditions
        if (getTargetFragment() instanceof IconDetailsDialogContainer) {
            // The target fragment wins over the parent fragment, which wins over the activity; the
            // parent check is gated to API 17 and up, where getParentFragment exists.
            mContainer = (IconDetailsDialogContainer) getTargetFragment();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getParentFragment() instanceof IconDetailsDialogContainer) {
            mContainer = (IconDetailsDialogContainer) getParentFragment();
        } else if (getActivity() instanceof IconDetailsDialogContainer) {
            mContainer = (IconDetailsDialogContainer) getActivity();
        }

        MaterialDialog dialog;
        MaterialDialog.Builder b = new MaterialDialog.Builder(getActivity()).negativeText(R.string.dismiss);
        if (getArguments().containsKey("icon")) {
            dialog = b.customView(R.layout.dialog_icon_view, false).build();
            // Both flags start from the same argument, defaulting to false when it is absent.
            mIsFavorite = mOldIsFavorite = getArguments().getBoolean("favorite", false);
            ((TextView) dialog.getCustomView().findViewById(R.id.title)).setText(icon.getName());
            mFavoriteView = (ImageView) dialog.getCustomView().findViewById(R.id.favorite);
            mFavoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the state and reports it to the host at once with the
                    // drawable name; the list reload is deferred to onDismiss.
                    mIsFavorite = !mIsFavorite;
                    updateFavoriteView();
                    if (mContainer != null) {
                        mContainer.setFavoriteIcon(icon.getDrawable(), mIsFavorite);
                    }
                }
            });
            updateFavoriteView();
            final Bitmap iconBmp = getArguments().getParcelable("icon");
            ((ImageView) dialog.getCustomView().findViewById(R.id.icon)).setImageBitmap(iconBmp);
            final TextView negative = dialog.getActionButton(DialogAction.NEGATIVE);
            // The dismiss button starts invisible and fades in over 500 ms.
            negative.setAlpha(0f);
            negative.animate().setDuration(500).alpha(1f).start();

            if (iconBmp != null) {
                Palette.from(iconBmp).generate(new Palette.PaletteAsyncListener() {

                    @Override
                    public void onGenerated(Palette palette) {
                        // Palette generation runs asynchronously, so by now the dialog may be gone
                        // or the fragment detached; getActivity is also needed for the accent
                        // fallback below.
                        if (getDialog() == null || !isAdded() || getActivity() == null)
                            return;
                        MaterialDialog dialog = (MaterialDialog) getDialog();
                        // Colors fall back from vibrant to muted to the theme accent; 0 is the "no
                        // swatch" value, so a result of 0 moves on to the next source.
                        int defaultColor = palette.getVibrantColor(0);
                        if (defaultColor == 0)
                            defaultColor = palette.getMutedColor(0);
                        if (defaultColor == 0)
                            defaultColor = DialogUtils.resolveColor(getActivity(), R.attr.colorAccent);
                        dialog.getActionButton(DialogAction.NEGATIVE).setTextColor(defaultColor);
                    }

                });
            }
        } else {
            // In this branch mFavoriteView stays null, so updateFavoriteView must only be called
            // from the branch above.
            dialog = b.content(Html.fromHtml(getString(R.string.invalid_drawable_error,
                    //noinspection ConstantConditions
                    icon.getDrawable()))).contentLineSpacing(1.4f).build();
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Compares net change only: on then off again leaves the flags equal and no reload
        // happens.
        if (mContainer != null && mOldIsFavorite != mIsFavorite) {
            mContainer.reloadIcons();
        }
    }

    /**
     * Requires mFavoriteView to be set, which only happens when a bitmap was supplied.
     */
    private void updateFavoriteView() {
        mFavoriteView.setImageResource(mIsFavorite ? R.drawable.ic_action_favorite_on
                : R.drawable.ic_action_favorite_off);
    }

    /**
     * Implemented by whichever host should hear about favorite changes; setFavoriteIcon receives
     * the icon's drawable name.
     */
    public interface IconDetailsDialogContainer {

        public void reloadIcons();

        public void setFavoriteIcon(String drawable, boolean isFavorite);
    }
}
