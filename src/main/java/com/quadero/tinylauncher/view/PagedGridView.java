/*
 * Splits a BaseAdapter's items into fixed-size pages and shows each page as its own AbsListView
 * inside a ViewPager. The page size comes from a PageFactory given the padded content size. Pages
 * are rebuilt on setAdapter, on adapter data changes and on size changes. PageAdapter supplies the
 * list views, reusing ones the pager removed, and binds each to a SliceAdapter that shifts
 * page-local positions by the page offset into the shared adapter. Click listeners map indexes
 * back to full-adapter positions the same way.
 */
package com.quadero.tinylauncher.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quadero.tinylauncher.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import com.quadero.tinylauncher.view.thirdparty.CirclePageIndicator;

public class PagedGridView extends FrameLayout {

    private final ViewPager pager;
    private final PageAdapter pageAdapter;
    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;
    private BaseAdapter adapter;
    private View emptyView;
    private PageFactory pageFactory;
    /**
     * Starts empty, so the pager reports zero pages until an adapter, a factory and a size are all
     * known.
     */
    private List<PageSlice> pages = Collections.emptyList();

    /**
     * Any change or invalidation of the wrapped adapter rebuilds every page from scratch.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onInvalidated() {
            refresh();
        }
    };

    public PagedGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagedGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_paged_grid, this);
        pager = findViewById(R.id.pager);
        pageAdapter = new PageAdapter();
        pager.setAdapter(pageAdapter);
    }

    private void refresh() {
        // Content size inside the padding; it is zero before the first layout, which yields no
        // pages.
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        rebuildPages(w, h);
    }

    private void rebuildPages(int w, int h) {
        final List<PageSlice> newPages;
        final int pageSize;
        // Short-circuit evaluation means pageSize is assigned only after the size, factory and
        // adapter checks pass; any failing check, or a non-positive page size, gives zero pages.
        if (w <= 0 || h <= 0 || pageFactory == null || adapter == null || (pageSize = pageFactory.getPageSize(w, h)) <= 0) {
            newPages = Collections.emptyList();
        } else {
            newPages = new ArrayList<>();
            int count = adapter.getCount();
            // Example: count 10 and pageSize 4 give slices at offsets 0, 4 and 8 with counts 4, 4
            // and 2, so the last slice holds the remainder.
            for (int i = 0; i < count; i += pageSize) {
                newPages.add(new PageSlice(adapter, i, Math.min(pageSize, count - i)));
            }
        } 
        pages = newPages;
        // Because getItemPosition returns POSITION_NONE, this makes the pager drop and
        // re-instantiate its live pages against the new slices.
        pageAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView == null) return;
        // Shown exactly when there are no pages, which includes the time before the view is
        // measured.
        emptyView.setVisibility(this.pages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void highlightItems(final Set<Long> itemIds) {
        int page = -1;
        int size = pages.size();
        for (int i = 0; i < size; i++) {
            PageSlice ps = pages.get(i);
            int count = 0;
            for (int j = 0; j < ps.count; j++) {
                long itemId = ps.getItemId(j);
                if (itemIds.contains(itemId)) {
                    count++;
                }
            }
            // Later matches overwrite earlier ones, so the highest-index page containing any id is
            // chosen; with no match the method returns without scrolling.
            if (count > 0) {
                page = i;
            }
        }
        if (page < 0 || page >= pages.size()) return;

        pager.setCurrentItem(page);
        final int position = page;
        // Posted so the page has been instantiated and laid out after setCurrentItem; getPageView
        // returns null if it has not.
        post(new Runnable() {
            @Override
            public void run() {
                AbsListView v = pageAdapter.getPageView(position);
                if (v == null) return;

                int first = v.getFirstVisiblePosition();
                // Clamped to the last adapter index; the child index below is the position minus
                // the first visible position.
                int last = Math.min(v.getCount() - 1, v.getLastVisiblePosition());
                for (int i = first; i <= last; i++) {
                    long id = v.getItemIdAtPosition(i);
                    if (itemIds.contains(id)) {
                        View view = v.getChildAt(i - v.getFirstVisiblePosition());
                        AnimationSet set = new AnimationSet(true);
                        set.addAnimation(
                                new ScaleAnimation(1.5f, 1.f, 1.5f, 1.f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                        set.addAnimation(new AlphaAnimation(0.2f, 1.f));
                        set.setDuration(300);
                        view.startAnimation(set);
                    }
                }
            }
        });
    }

    public void setAdapter(BaseAdapter adapter, PageFactory factory) {
        if (this.adapter != null) {
            // Detaching the old adapter keeps rebuilds tied only to the current one; the new
            // adapter must be non-null because the observer is registered on it.
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        this.pageFactory = factory;
        refresh();
        adapter.registerDataSetObserver(dataObserver);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuild pages after the new size has been applied
        postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }, 1);
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    public void setIndicator(CirclePageIndicator indicator) {
        // The indicator follows the internal pager directly.
        indicator.setViewPager(pager);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
        // Re-instantiating the pages gives each list view a wrapper around the new listener.
        this.pageAdapter.notifyDataSetChanged();
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
        this.pageAdapter.notifyDataSetChanged();
    }

    class PageAdapter extends PagerAdapter {

        /**
         * recycledViews holds list views removed from the pager for reuse; activeViews maps page
         * positions to attached views so highlightItems can reach them.
         */
        private final Deque<AbsListView> recycledViews = new ArrayDeque<>();
        private final SparseArray<AbsListView> activeViews = new SparseArray<>();

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            AbsListView listView = (AbsListView) object;
            container.removeView(listView);
            activeViews.remove(position);
            recycledViews.offer(listView);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Every existing page counts as stale on each notifyDataSetChanged, so pages are
            // always recreated from the current slices.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (pageFactory == null) {
                throw new IllegalStateException("Not initialized");
            }
            final PageSlice slice = pages.get(position);
            // A removed view is reused first; the factory builds a new one only when the pool is
            // empty.
            AbsListView listView = recycledViews.poll();
            if (listView == null) {
                listView = pageFactory.createPageView(container);
            }
            ListAdapter adaptor = listView.getAdapter();
            // A recycled view already carries a SliceAdapter, which is repointed to the new slice
            // rather than replaced.
            if (adaptor instanceof SliceAdapter) {
                ((SliceAdapter) adaptor).setSlice(slice);
            } else {
                listView.setAdapter(new SliceAdapter(slice));
            }
            if (onItemClickListener != null) {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                        // Converts the page-local index to a full-adapter position, e.g. index 2
                        // on the slice at offset 8 reports 10.
                        onItemClickListener.onItemClick(parent, view, slice.offset + index, id);
                    }
                });
            }
            if (onItemLongClickListener != null) {
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
                        return onItemLongClickListener.onItemLongClick(parent, view, slice.offset + index, id);
                    }
                });
            }
            container.addView(listView);
            // Recorded for getPageView; destroyItem removes the entry when the page leaves.
            activeViews.put(position, listView);
            return listView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the list view itself.
            return view == object;
        }

        public AbsListView getPageView(int page) {
            return activeViews.get(page);
        }
    }

    /**
     * A window of count items starting at offset in the shared adapter; positions passed in are
     * page-local.
     */
    static class PageSlice {
        final BaseAdapter adapter;
        final int offset;
        final int count;

        public PageSlice(BaseAdapter adapter, int offset, int count) {
            this.adapter = adapter;
            this.offset = offset;
            this.count = count;
        }

        public Object getItem(int position) {
            return adapter.getItem(position + offset);
        }

        public long getItemId(int position) {
            return adapter.getItemId(position + offset);
        }
    }

    /**
     * Presents one slice as a standalone adapter: each call shifts the position by the slice
     * offset and delegates to the full adapter.
     */
    static class SliceAdapter extends BaseAdapter {

        PageSlice slice;

        public SliceAdapter(PageSlice slice) {
            this.slice = slice;
        }

        void setSlice(PageSlice slice) {
            this.slice = slice;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return slice.count;
        }

        @Override
        public Object getItem(int position) {
            return slice.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return slice.adapter.getItemId(position + slice.offset);
        }

        @Override
        public int getItemViewType(int position) {
            return slice.adapter.getItemViewType(position + slice.offset);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return slice.adapter.getView(position + slice.offset, convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            // Uses the full adapter's type count so the view types it returns for any slice stay
            // within range.
            return slice.adapter.getViewTypeCount();
        }
    }

    /**
     * Gives the number of items per page for a content size, where a non-positive value yields no
     * pages, and builds the list view used for each page.
     */
    public interface PageFactory {
        int getPageSize(int width, int height);

        AbsListView createPageView(ViewGroup parent);
    }
}
