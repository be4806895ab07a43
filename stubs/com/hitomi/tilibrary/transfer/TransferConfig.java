// Stand-in for com.hitomi.tilibrary.transfer.TransferConfig (image viewer library, not served):
// what the viewer shows; build() starts a chain of setters on the config itself.
package com.hitomi.tilibrary.transfer;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.hitomi.tilibrary.style.index.NumberIndexIndicator;
import com.hitomi.tilibrary.style.progress.ProgressBarIndicator;

import java.util.List;

public class TransferConfig {
    List<?> sourceImageList;
    List<?> thumbnailImageList;
    List<String> imageInfoList;
    List<Integer> sourceImageDrawableIdList;
    boolean isImageDrawableId;
    boolean justLoadHitImage;
    int missPlaceHolder;
    int errorPlaceHolder;
    int nowThumbnailIndex;
    ProgressBarIndicator progressIndicator;
    NumberIndexIndicator indexIndicator;
    private RecyclerView recyclerView;
    private AbsListView listView;
    private int imageId;

    public static TransferConfig build() {
        return new TransferConfig();
    }

    public TransferConfig setSourceImageList(List<?> list) {
        sourceImageList = list;
        return this;
    }

    public TransferConfig setThumbnailImageList(List<?> list) {
        thumbnailImageList = list;
        return this;
    }

    public TransferConfig setImageInfoList(List<String> list) {
        imageInfoList = list;
        return this;
    }

    public TransferConfig setSourceImageDrawableIdList(List<Integer> list) {
        sourceImageDrawableIdList = list;
        return this;
    }

    public TransferConfig setIsImageDrawableId(boolean drawableIds) {
        isImageDrawableId = drawableIds;
        return this;
    }

    /** true: a page's image is loaded only once that page is shown, not ahead of time. */
    public TransferConfig setJustLoadHitImage(boolean justLoadHit) {
        justLoadHitImage = justLoadHit;
        return this;
    }

    public TransferConfig setMissPlaceHolder(int resId) {
        missPlaceHolder = resId;
        return this;
    }

    public TransferConfig setErrorPlaceHolder(int resId) {
        errorPlaceHolder = resId;
        return this;
    }

    public TransferConfig setProgressIndicator(ProgressBarIndicator indicator) {
        progressIndicator = indicator;
        return this;
    }

    public TransferConfig setIndexIndicator(NumberIndexIndicator indicator) {
        indexIndicator = indicator;
        return this;
    }

    public void setNowThumbnailIndex(int index) {
        nowThumbnailIndex = index;
    }

    /** The list whose items show the thumbnails; imageId is the item's ImageView. */
    public TransferConfig bindRecyclerView(RecyclerView view, int imageId) {
        recyclerView = view;
        this.imageId = imageId;
        return this;
    }

    public TransferConfig bindListView(AbsListView view, int imageId) {
        listView = view;
        this.imageId = imageId;
        return this;
    }

    int count() {
        List<?> list = isImageDrawableId ? sourceImageDrawableIdList : sourceImageList;
        return list == null ? 0 : list.size();
    }

    /** The source image, or the thumbnail where the source list has none. */
    Object source(int index) {
        Object s = index < sourceImageList.size() ? sourceImageList.get(index) : null;
        return s == null && thumbnailImageList != null && index < thumbnailImageList.size() ? thumbnailImageList.get(index) : s;
    }

    /** The picture the bound list shows for this index, if its item is on screen. */
    Drawable boundThumbnail(int index) {
        View item = null;
        if (recyclerView != null) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
            item = holder == null ? null : holder.itemView;
        } else if (listView != null) {
            item = listView.getChildAt(index - listView.getFirstVisiblePosition());
        }
        View image = item == null ? null : item.findViewById(imageId);
        return image instanceof ImageView ? ((ImageView) image).getDrawable() : null;
    }

    /** After viewing, the bound list scrolls to the image last shown. */
    void scrollBoundList(int index) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(index);
        } else if (listView != null) {
            listView.setSelection(index);
        }
    }
}
