package com.weldario.app.story.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.JsonDataInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter positions are laid out as an optional header at 0, then the list items, then an optional
 * footer after the last item. Every position calculation below shifts by one when hasHeader is
 * true.
 */
public abstract class RecycleViewBasicAdapter extends RecyclerView.Adapter<StoryMainPageListAdapter.BaseHolder> {
  protected List<BaseDataInfo> list = null;
  protected int headerViewRes;
  protected int footerViewRes;
  protected View footerView;
  protected boolean hasHeader = false;
  protected boolean hasFooter = false;

  public RecycleViewBasicAdapter(Context context) {
  }

  /**
   * get item data list
   */
  public List<BaseDataInfo> getList() {
    return list;
  }

  /**
   * set item data list
   */
  public void setList(List<BaseDataInfo> list) {
    this.list = list;
  }

  /**
   * Whether it is header view
   */
  public boolean isHeader(int position) {
    return hasHeader() && position == 0;
  }

  /**
   * Whether it is footer view
   */
  public boolean isFooter(int position) {
    if (hasHeader()) {
      // With a header and 3 items, positions run 0 (header), 1..3 (items), 4 (footer), so the
      // footer sits at list.size() + 1.
      return hasFooter() && position == list.size() + 1;
    }
    else {
      return hasFooter() && position == list.size();
    }
  }

  /**
   * Item data view type
   */
  public interface Item {
    /**
     * Item header data view type
     */
    int TYPE_HEADER = 10;

    /**
     * Item footer data view type
     */
    int TYPE_FOOTER = 11;
  }

  /**
   * Get header view layout id
   */
  public int getHeaderView() {
    return headerViewRes;
  }

  /**
   * Get footer view layout id
   */
  public int getFooterView() {
    return footerViewRes;
  }

  /**
   *  Get footer view object
   */
  public View getFooterView2() {
    return footerView;
  }

  /**
   * set header view layout id
   */
  public void setHeaderView(int headerView) {
    if (headerView != 0) {
      if (hasHeader() == false) {
        headerViewRes = headerView;
        hasHeader = true;
        // The flag is set before notifying so that getItemCount already counts the header when the
        // RecyclerView asks for it.
        notifyItemInserted(0);  //new item is position 0
      } else {
        headerViewRes = headerView;
        notifyDataSetChanged();
      }
    } else {
      if (hasHeader()) {
        hasHeader = false;
        // Clearing the flag first makes getItemCount one smaller when the removal is dispatched,
        // which is what RecyclerView expects.
        notifyItemRemoved(0);
      }
    }
  }

  /**
   * set footer view layout id
   */
  public void setFooterView(int footerView) {
    if (footerView != 0) {
      if (hasFooter() == false) {
        footerViewRes = footerView;
        hasFooter = true;

        if (list == null) {
          // Nothing is shown while the list is null, so there is no row to insert.
        } else if (hasHeader()) {
          // The footer slot comes after every item, so its index depends on whether a header
          // occupies position 0.
          notifyItemInserted(list.size() + 1);
        } else {
          notifyItemInserted(list.size());
        }
      } else {
        footerViewRes = footerView;
        notifyDataSetChanged();
      }
    } else {
      if (hasFooter()) {
        hasFooter = false;

        if (hasHeader()) {
          notifyItemRemoved(list.size() + 1);
        } else {
          notifyItemRemoved(list.size());
        }
      }
    }
  }

  /**
   * set footer view
   */
  public void setFooterView2(View footerView) {
    if (footerView != null) {
      if (hasFooter() == false) {
        this.footerView = footerView;
        hasFooter = true;

        if (hasHeader()) {
          notifyItemInserted(list.size() + 1);
        } else {
          notifyItemInserted(list.size());
        }
      } else {
        // Swapping the footer View sends no notification, so an already-bound footer keeps showing
        // the old view until the list is refreshed.
        this.footerView = footerView;
      }
    } else {
      if (hasFooter()) {
        hasFooter = false;

        if (hasHeader()) {
          notifyItemRemoved(list.size() + 1);
        } else {
          notifyItemRemoved(list.size());
        }
      }
    }
  }

  /**
   * Whether to include header view
   */
  public boolean hasHeader() {
    return hasHeader;
  }

  /**
   * Whether to include footer view
   */
  public boolean hasFooter() {
    return hasFooter;
  }

  /**
   * Refresh item data, and refresh items starting at position list.size() - lastPos.
   */
  public void setDataInfos(ArrayList<BaseDataInfo> list, int lastPos) {
    this.list = list;
    // The first argument is the start position and the second is the item count. With 10 items and
    // lastPos 4, positions 6 onward are refreshed, one further on when a header is shown.
    notifyItemRangeChanged(list.size() - lastPos + (hasHeader() ? 1 : 0), lastPos);
  }

  /**
   * Refresh item data
   */
  public void setDataInfos(ArrayList<BaseDataInfo> list) {
    this.list = list;
    notifyDataSetChanged();
  }

  /**
   * Call super methods, create item view holder and header and footer view holder
   */
  @Override
  public StoryMainPageListAdapter.BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    StoryMainPageListAdapter.BaseHolder holder;
    //Header view layout is xml, footer view is a view object, item view holder is created by the child class
    int type = viewType;

    // View types are checked together with the flags, so a value of 10 or 11 coming from a
    // subclass falls through to onCreateHolder when no header or footer is set.
    if (hasHeader() && type == Item.TYPE_HEADER) {
      View headerView = LayoutInflater.from(parent.getContext()).inflate(getHeaderView(), parent, false);
      holder = new HeaderViewHolder(headerView);
    } else if (hasFooter() && type == Item.TYPE_FOOTER) {
      View footerView = getFooterView2();
      if (footerView == null) {
        footerView = LayoutInflater.from(parent.getContext()).inflate(getFooterView(), parent, false);
      }
      // The same footer View instance is wrapped each time, so it must not already have a parent
      // when a holder is created.
      holder = new FooterViewHolder(footerView);
    } else {
      holder = onCreateHolder(parent, viewType);
    }
    return holder;
  }

  //For item holder create,need to child override this method
  public abstract StoryMainPageListAdapter.BaseHolder onCreateHolder(ViewGroup parent, int viewType);

  //header holder
  static class HeaderViewHolder extends StoryMainPageListAdapter.BaseHolder {
    public HeaderViewHolder(View headerView) {
      super(headerView);
    }
  }

  //footer holder
  static class FooterViewHolder extends StoryMainPageListAdapter.BaseHolder {
    public FooterViewHolder(View footerView) {
      super(footerView);
    }
  }

  /**
   * Call super methods, bind view object, and call onBindItemView, onBindHeaderView, onBindFooterView
   */
  @Override
  public void onBindViewHolder(StoryMainPageListAdapter.BaseHolder holder, int position) {
    //header view and footer view can override onBindHeaderView() and onBindFooterView() to modify data
    switch (getItemViewType(position)) {
      case Item.TYPE_HEADER:
        // This cast holds only because TYPE_HEADER holders are always created as HeaderViewHolder
        // in onCreateViewHolder.
        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        View headerView = headerHolder.itemView;
        onBindHeaderView(headerView);
        break;

      case Item.TYPE_FOOTER:
        FooterViewHolder footerHolder = (FooterViewHolder) holder;
        View footerView = footerHolder.itemView;
        onBindFooterView(footerView);
        break;

      default:
        //item holder need to child override this method
        BaseDataInfo dataInfo = getItemByPosition(position);
        onBindItemView(holder, dataInfo);
    }
  }

  protected abstract void onBindHeaderView(View headerView);

  protected abstract void onBindFooterView(View footerView);

  protected abstract void onBindItemView(StoryMainPageListAdapter.BaseHolder holder, BaseDataInfo dataInfo);

  protected BaseDataInfo getItemByPosition(int position) {
    if (hasHeader()) {
      // Subtracting one maps the adapter position back to a list index when the header occupies
      // position 0.
      return list.get(position - 1);
    } else {
      return list.get(position);
    }
  }

  @Override
  public int getItemCount() {
    // A null list reports zero rows, even when a header or footer is configured.
    int itemCount = 0;
    if (list != null) {
      itemCount += hasHeader() ? 1 : 0;
      itemCount += hasFooter() ? 1 : 0;
      itemCount += list.size();
    }
    return itemCount;
  }

  /**
   * Get header view ,item type and footer view
   * @return header view ,item type and footer view type
   */
  @Override
  public int getItemViewType(int position) {
    if (list == null) {
      return 0;
    } else {
      int size = list.size();
      BaseDataInfo baseDataInfo;
      if (hasHeader()) {
        if (position == 0) {
          return Item.TYPE_HEADER;
        } else if (position == size + 1) {
          return Item.TYPE_FOOTER;
        } else {
          baseDataInfo = list.get(position - 1);
          if (!(baseDataInfo instanceof JsonDataInfo)) {
            // The returned ordinals, 0 for note and 1 for story, must not collide with TYPE_HEADER
            // (10) or TYPE_FOOTER (11).
            return StoryMainPageListAdapter.ITEM_TYPE.note.ordinal();
          }
          JsonDataInfo jsonDataInfo = (JsonDataInfo) baseDataInfo;
          // This call throws if ntype is null on a JsonDataInfo.
          if (jsonDataInfo.ntype.equals("PictureStoryTheme")) {
            return StoryMainPageListAdapter.ITEM_TYPE.story.ordinal();
          } else {
            return StoryMainPageListAdapter.ITEM_TYPE.note.ordinal();
          }
        }
      } else {
        if (position == size) {
          return Item.TYPE_FOOTER;
        } else {
          baseDataInfo = list.get(position);
          if (!(baseDataInfo instanceof JsonDataInfo)) {
            return StoryMainPageListAdapter.ITEM_TYPE.note.ordinal();
          }
          JsonDataInfo jsonDataInfo = (JsonDataInfo) baseDataInfo;
          if (jsonDataInfo.ntype.equals("PictureStoryTheme")) {
            return StoryMainPageListAdapter.ITEM_TYPE.story.ordinal();
          } else {
            return StoryMainPageListAdapter.ITEM_TYPE.note.ordinal();
          }
        }
      }
    }
  }

  /**
   * Get item object
   */
  public Object getDataInfo(int position) {
    // Indexes the raw list without the header offset.
    return list == null ? null : list.get(position);
  }
}
