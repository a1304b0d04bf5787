/*
 * Feeds a RecyclerView with banner rows built from three parallel resource arrays, read once in
 * the constructor: titles, links and image resource ids. Each bound row shows the title and image
 * at its position. A tap passes that position's link to the listener the caller supplied.
 */
package com.pririrex.dashboard.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pririrex.dashboard.R;

/**
 * The Home page's banners: titles, images and links from the arrays in res/values/home_strings.xml.
 */
public class BannersAdapter extends RecyclerView.Adapter<BannersAdapter.ViewHolder> {

    public interface BannersClickListener {
        void onBannerClick(String url);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView image;
        final TextView title;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
        }
    }

    private final Activity mActivity;
    private final BannersClickListener mListener;
    /**
     * Parallel arrays indexed by adapter position; the title count sets the item count, so links
     * and images need at least as many entries.
     */
    private final String[] mTitles;
    private final String[] mLinks;
    private final int[] mImages;

    public BannersAdapter(Activity activity, BannersClickListener listener) {
        mActivity = activity;
        mListener = listener;
        Resources res = activity.getResources();
        mTitles = res.getStringArray(R.array.banner_titles);
        mLinks = res.getStringArray(R.array.banner_links);
        // A TypedArray is needed to read drawable references; an entry that isn't a resource gives
        // 0. It is recycled once the ids are copied out.
        TypedArray images = res.obtainTypedArray(R.array.banner_images);
        mImages = new int[images.length()];
        for (int i = 0; i < mImages.length; i++)
            mImages[i] = images.getResourceId(i, 0);
        images.recycle();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        return new ViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_banner, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Captured on each bind, so a recycled holder's click reports the link of the position it
        // now shows.
        final String link = mLinks[position];
        holder.title.setText(mTitles[position]);
        holder.image.setImageResource(mImages[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onBannerClick(link);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mTitles.length;
    }
}
